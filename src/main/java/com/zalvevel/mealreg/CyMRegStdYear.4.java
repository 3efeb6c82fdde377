package com.zalvevel.mealreg;

import adapter.student.ClassStats;
import adapter.student.DateSyncActivity;
import adapter.student.YearGroup;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.util.Log;
import android.widget.TextView;
import com.zalvevel.common.GlobalDataStore;
import java.util.ArrayList;
import java.util.HashMap;
import app.util2.Logger;
import app.util2.Row;

/**
 * Activity that lists year groups, key stages or classes with their meal and student counts. When
 * spareFlagJ6 is set it shows their cash and cheque totals instead.
 */
public class CyMRegStdYear extends DateSyncActivity {
    /**
     * One entry per row of the last loadYears query, in query order, replaced on each load.
     */
    public ArrayList yearGroups;
    public static HashMap dietaryFlags;

    TextView statusTextView;

    /**
     * Running totals across all loaded groups. They are reset at the start of a load that returns
     * rows, and summed from class rows in year mode or from group rows otherwise.
     */
    private double cashTotal = 0.0;
    private double chequeTotal = 0.0;
    private int cashCount = 0;
    private int chequeCount = 0;

    private ProgressDialog secondaryProgressDialog = null;
    /**
     * True after a load when any group or class had a cash or cheque amount.
     */
    @SuppressWarnings({"FieldCanBeLocal"})
    private boolean busy = false;

    @SuppressWarnings({"FieldCanBeLocal"})
    private BluetoothAdapter bluetoothAdapter = null;
    private String connectedDeviceName = null;

    public static HashMap cache = new HashMap<>();

    /**
     * Rebuilds yearGroups for the current register date, location, meal category and grouping
     * mode, then sends message 0 to refreshHandler. GlobalDataStore.closePeriod is matched against
     * LocationGuid throughout. A groupingMode of 0 groups by year, 3 groups by key stage, and any
     * other value groups by class. spareFlagJ6 replaces the meal counts with payment totals. All
     * queries run on the calling thread.
     */
    private void loadYears() {
        Logger.log("CyMRegStdYear LoadYears " + GlobalDataStore.groupingMode + " / " + GlobalDataStore.mealCategoryId + " / " + GlobalDataStore.spareFlagJ6);
        Log.d("ddddddddddddddd", "LoadYears");

        loadFsmAllowance();

        // The staff label is updated on the UI thread. When a payroll number is required and no
        // staff member is signed in, the login dialog (mode 2) is shown instead of the name.
        // CyMRegMain.currentStaffGuid must be non-null here.
        runOnUiThread(new Runnable() {
           @Override
           public void run() {
              if (GlobalDataStore.requirePayrollNoMealRegister) {
                  if (CyMRegMain.currentStaffGuid.isEmpty()) {
                      CyMRegMain.showStaffLoginDialog(CyMRegStdYear.this, statusTextView, 2);
                  }
                  else {
                      CyMRegMain.showStaffName(statusTextView);
                  }
              }
              else {
                  CyMRegMain.showStaffName(statusTextView);
              }
           }
        });

        // Cleared before every load, and set again only when some group or class carries a cash or
        // cheque amount.
        busy = false;

        String sql = null;
        if (GlobalDataStore.groupingMode == 0) {
            // MealCount counts distinct students with a meal transaction (type 10) for the
            // register date. The transaction must not be void, must not be tied to a meal order,
            // and must have a Rec_Status other than 5. Under SQLite rules SUBSTR with a start of 0
            // returns one character fewer than the length asked for. This therefore compares the
            // first 10 characters of TransactionDate with GlobalDataStore.registerDate, which must
            // use that same 10-character form.
            sql = "SELECT '' AS KeyStageId, Ref_StudentYear.YearGuid, Ref_StudentYear.Description AS Year, (SELECT COUNT(DISTINCT(StudentGuid)) FROM MealsAndPayments WHERE LocationGuid = '" + GlobalDataStore.closePeriod + "'  AND Rec_Status <> 5 AND Void='false' AND (MealOrderGuid IS NULL OR MealOrderGuid == '') AND SUBSTR(TransactionDate, 0, 11) = '" + GlobalDataStore.registerDate + "' AND TransactionTypeId = 10 ";
            // Any category value of 1 or lower matches items in category 1 or -1. Higher values
            // match that category exactly.
            if (GlobalDataStore.mealCategoryId <= 1) {
               sql += "AND MenuItemCategoryId IN (1, -1) ";
            }
            else {
               sql += "AND MenuItemCategoryId = " + GlobalDataStore.mealCategoryId + " ";
            }
            // StdCount counts active students (status 1) at this location who are neither in
            // StudentsSelected nor marked present. It therefore falls as students are marked
            // present or selected, and is not the size of the year.
            sql += "AND StudentGuid IN (SELECT StudentGuid FROM Students WHERE LocationGuid = '" + GlobalDataStore.closePeriod + "' AND YearGuid = Ref_StudentYear.YearGuid AND StudentStatusId = 1 AND StudentGuid NOT IN (SELECT StudentGuid FROM StudentsSelected) AND Students.Type2Id = 0 )) AS MealCount, (SELECT COUNT(Students.StudentGuid) FROM Students WHERE Students.YearGuid = Ref_StudentYear.YearGuid AND Students.StudentStatusId = 1 AND Students.LocationGuid = '" + GlobalDataStore.closePeriod + "' AND StudentGuid NOT IN (SELECT StudentGuid FROM StudentsSelected) AND MarkPresent = 'false' ";

            // For categories 2 and 3, students with DisableBreakfast or DisableBreak set to 'true'
            // are left out, and NULL counts as not disabled. Only the other categories add Type2Id
            // = 0 to StdCount, so for 2 and 3 that filter applies to MealCount but not to
            // StdCount.
            if (GlobalDataStore.mealCategoryId == 2) {
               sql += "AND (Students.DisableBreakfast IS NULL OR Students.DisableBreakfast != 'true') ";
            }
            else if (GlobalDataStore.mealCategoryId == 3) {
               sql += "AND (Students.DisableBreak IS NULL OR Students.DisableBreak != 'true') ";
            }
            else {
               sql += "AND Students.Type2Id = 0 ";
            }

            // Only years with at least one Type2Id 0 student at this location are listed. They are
            // ordered by SpareInt1 rather than by name.
            sql += " ) AS StdCount FROM Ref_StudentYear WHERE YearGuid IN ";
            sql += "(SELECT DISTINCT YearGuid FROM Students ";
            sql += " WHERE Students.LocationGuid = '" + GlobalDataStore.closePeriod + "' AND Students.Type2Id = 0 ) ";
            sql += "ORDER BY Ref_StudentYear.SpareInt1";

            // With spareFlagJ6 set the register query is replaced entirely and MealCount is fixed
            // at 0. Per-year cash sums and counts (PaymentTypeID 1) and cheque sums and counts
            // (PaymentTypeID 2) are read from PDAMealsAndPayments. CheckedCnt counts rows with
            // Auto = 'true' and TxnCnt counts rows with an amount. These counts use SUM(1), so
            // they come back NULL rather than 0 when nothing matches.
            if (GlobalDataStore.spareFlagJ6) {
               sql = "SELECT '' AS KeyStageId, Ref_StudentYear.YearGuid, Ref_StudentYear.Description AS Year, 0 AS MealCount, ";
               sql += "(SELECT COUNT(Students.StudentGuid) FROM Students WHERE Students.YearGuid = Ref_StudentYear.YearGuid AND Students.StudentStatusId = 1 AND Students.LocationGuid = '" + GlobalDataStore.closePeriod + "') AS StdCount , ";

               sql += " (SELECT SUM(Amount) FROM PDAMealsAndPayments WHERE PaymentTypeID = 1 AND StudentGuid IN (SELECT StudentGuid FROM Students WHERE LocationGuid = '" + GlobalDataStore.closePeriod + "' AND StudentStatusId = 1  AND Students.YearGuid = Ref_StudentYear.YearGuid))  AS CashTotal , ";
               sql += " (SELECT SUM(1) FROM PDAMealsAndPayments WHERE Amount IS NOT NULL AND PaymentTypeID = 1 AND StudentGuid IN (SELECT StudentGuid FROM Students WHERE LocationGuid = '" + GlobalDataStore.closePeriod + "' AND StudentStatusId = 1  AND Students.YearGuid = Ref_StudentYear.YearGuid))  AS CashCount , ";
               sql += "(SELECT SUM(Amount) FROM PDAMealsAndPayments WHERE PaymentTypeID = 2 AND StudentGuid IN (SELECT StudentGuid FROM Students WHERE LocationGuid = '" + GlobalDataStore.closePeriod + "'  AND StudentStatusId = 1  AND Students.YearGuid = Ref_StudentYear.YearGuid)) AS ChequeTotal , ";
               sql += "(SELECT SUM(1) FROM PDAMealsAndPayments WHERE Amount IS NOT NULL AND PaymentTypeID = 2 AND StudentGuid IN (SELECT StudentGuid FROM Students WHERE LocationGuid = '" + GlobalDataStore.closePeriod + "'  AND StudentStatusId = 1  AND Students.YearGuid = Ref_StudentYear.YearGuid)) AS ChequeCount , ";
               sql += "(SELECT SUM(1) FROM PDAMealsAndPayments WHERE Auto = 'true' AND StudentGuid IN (SELECT StudentGuid FROM Students WHERE LocationGuid = '" + GlobalDataStore.closePeriod + "'  AND StudentStatusId = 1  AND Students.YearGuid = Ref_StudentYear.YearGuid)) AS CheckedCnt , ";
               sql += "(SELECT SUM(1) FROM PDAMealsAndPayments WHERE Amount IS NOT NULL AND StudentGuid IN (SELECT StudentGuid FROM Students WHERE LocationGuid = '" + GlobalDataStore.closePeriod + "'  AND StudentStatusId = 1  AND Students.YearGuid = Ref_StudentYear.YearGuid)) AS TxnCnt ";

               sql += "FROM Ref_StudentYear WHERE YearGuid IN ";
               sql += "(SELECT DISTINCT YearGuid FROM Students ";
               sql += " WHERE Students.LocationGuid = '" + GlobalDataStore.closePeriod + "' ) ";
               sql += "ORDER BY Ref_StudentYear.SpareInt1";

               // For category 1 or lower the query is replaced once more, with Type2Id = 0 added
               // to every student filter. This later assignment wins over the one just above.
               if (GlobalDataStore.mealCategoryId <= 1) {
                  sql = "SELECT '' AS KeyStageId, Ref_StudentYear.YearGuid, Ref_StudentYear.Description AS Year, 0 AS MealCount, ";
                  sql += "(SELECT COUNT(Students.StudentGuid) FROM Students WHERE Students.YearGuid = Ref_StudentYear.YearGuid AND Students.StudentStatusId = 1 AND Students.LocationGuid = '" + GlobalDataStore.closePeriod + "' AND Students.Type2Id = 0 ) AS StdCount , ";

                  sql += " (SELECT SUM(Amount) FROM PDAMealsAndPayments WHERE PaymentTypeID = 1 AND StudentGuid IN (SELECT StudentGuid FROM Students WHERE LocationGuid = '" + GlobalDataStore.closePeriod + "' AND StudentStatusId = 1  AND Students.YearGuid = Ref_StudentYear.YearGuid AND Students.Type2Id = 0 ))  AS CashTotal , ";
                  sql += " (SELECT SUM(1) FROM PDAMealsAndPayments WHERE Amount IS NOT NULL AND PaymentTypeID = 1 AND StudentGuid IN (SELECT StudentGuid FROM Students WHERE LocationGuid = '" + GlobalDataStore.closePeriod + "' AND StudentStatusId = 1  AND Students.YearGuid = Ref_StudentYear.YearGuid AND Students.Type2Id = 0 ))  AS CashCount , ";
                  sql += "(SELECT SUM(Amount) FROM PDAMealsAndPayments WHERE PaymentTypeID = 2 AND StudentGuid IN (SELECT StudentGuid FROM Students WHERE LocationGuid = '" + GlobalDataStore.closePeriod + "'  AND StudentStatusId = 1  AND Students.YearGuid = Ref_StudentYear.YearGuid AND Students.Type2Id = 0 )) AS ChequeTotal , ";
                  sql += "(SELECT SUM(1) FROM PDAMealsAndPayments WHERE Amount IS NOT NULL AND PaymentTypeID = 2 AND StudentGuid IN (SELECT StudentGuid FROM Students WHERE LocationGuid = '" + GlobalDataStore.closePeriod + "'  AND StudentStatusId = 1  AND Students.YearGuid = Ref_StudentYear.YearGuid AND Students.Type2Id = 0 )) AS ChequeCount , ";
                  sql += "(SELECT SUM(1) FROM PDAMealsAndPayments WHERE Auto = 'true' AND StudentGuid IN (SELECT StudentGuid FROM Students WHERE LocationGuid = '" + GlobalDataStore.closePeriod + "'  AND StudentStatusId = 1  AND Students.YearGuid = Ref_StudentYear.YearGuid AND Students.Type2Id = 0 )) AS CheckedCnt , ";
                  sql += "(SELECT SUM(1) FROM PDAMealsAndPayments WHERE Amount IS NOT NULL AND StudentGuid IN (SELECT StudentGuid FROM Students WHERE LocationGuid = '" + GlobalDataStore.closePeriod + "'  AND StudentStatusId = 1  AND Students.YearGuid = Ref_StudentYear.YearGuid AND Students.Type2Id = 0 )) AS TxnCnt ";

                  sql += "FROM Ref_StudentYear WHERE YearGuid IN ";
                  sql += "(SELECT DISTINCT YearGuid FROM Students ";
                  sql += " WHERE Students.LocationGuid = '" + GlobalDataStore.closePeriod + "' AND Students.Type2Id = 0 ) ";
                  sql += "ORDER BY Ref_StudentYear.SpareInt1";
               }
            }
        }
        else if (GlobalDataStore.groupingMode == 3) {
            // Key stage mode joins students to key stages through Ref_StudentYear. YearGuid is
            // returned empty and the key stage description fills the Year column.
            sql = "SELECT KeyStageId, '' AS YearGuid, K.Description AS Year, (SELECT COUNT(DISTINCT(StudentGuid)) FROM MealsAndPayments WHERE LocationGuid = '" + GlobalDataStore.closePeriod + "'  AND Rec_Status <> 5 AND Void='false' AND (MealOrderGuid IS NULL OR MealOrderGuid == '') AND SUBSTR(TransactionDate, 0, 11) = '" + GlobalDataStore.registerDate + "' AND TransactionTypeId = 10 ";
            if (GlobalDataStore.mealCategoryId <= 1) {
               sql += "AND MenuItemCategoryId IN (1, -1) ";
            }
            else {
               sql += "AND MenuItemCategoryId = " + GlobalDataStore.mealCategoryId + " ";
            }
            sql += "AND StudentGuid IN (SELECT StudentGuid FROM Students AS S INNER JOIN Ref_StudentYear AS RS ON S.YearGuid = RS.YearGuid INNER JOIN Ref_KeyStages AS RK ON RS.keystageId = RK.keystageId WHERE S.LocationGuid = '" + GlobalDataStore.closePeriod + "' AND RK.KeyStageId = K.KeyStageId AND S.StudentStatusId = 1 AND S.StudentGuid NOT IN (SELECT StudentGuid FROM StudentsSelected) AND S.Type2Id = 0 )) AS MealCount, (SELECT COUNT(1) FROM Students S INNER JOIN Ref_StudentYear AS RS ON S.YearGuid = RS.YearGuid INNER JOIN Ref_KeyStages AS RK ON RS.keystageId = RK.keystageId WHERE S.LocationGuid = '" + GlobalDataStore.closePeriod + "' AND S.StudentStatusId = 1 AND StudentGuid NOT IN (SELECT StudentGuid FROM StudentsSelected) AND RK.KeyStageId = K.KeyStageId AND MarkPresent = 'false' ";

            if (GlobalDataStore.mealCategoryId == 2) {
               sql += "AND (S.DisableBreakfast IS NULL OR S.DisableBreakfast != 'true') ";
            }
            else if (GlobalDataStore.mealCategoryId == 3) {
               sql += "AND (S.DisableBreak IS NULL OR S.DisableBreak != 'true') ";
            }
            else {
               sql += "AND S.Type2Id = 0 ";
            }

            // Key stages whose StdCount is 0 are dropped, and the rest are sorted
            // case-insensitively by description.
            sql += ") AS StdCount FROM Ref_KeyStages AS K WHERE StdCount > 0 ORDER BY LOWER(Description)";

            // With spareFlagJ6 set, key stage mode switches to one row per class, with KeyStageId
            // and YearGuid empty, the same shape as the class mode payment query below. In these
            // class payment queries the cheque sum, ChequeCount and TxnCnt read the ChequeTotal
            // column rather than Amount.
            if (GlobalDataStore.spareFlagJ6) {
               sql = "SELECT '' AS KeyStageId, '' AS YearGuid, stdMain.Class AS Year, 0 AS MealCount, ";
               sql += "(SELECT COUNT(stdCnt.StudentGuid) FROM Students stdCnt WHERE stdCnt.LocationGuid = '" + GlobalDataStore.closePeriod + "' AND stdCnt.StudentStatusId = 1 AND stdCnt.Class = stdMain.Class) AS StdCount , ";

               sql += " (SELECT SUM(Amount) FROM PDAMealsAndPayments WHERE PaymentTypeID = 1 AND StudentGuid IN (SELECT StudentGuid FROM Students WHERE LocationGuid = '" + GlobalDataStore.closePeriod + "' AND StudentStatusId = 1  AND Class = stdMain.Class))  AS CashTotal , ";
               sql += " (SELECT SUM(1) FROM PDAMealsAndPayments WHERE Amount IS NOT NULL AND PaymentTypeID = 1 AND StudentGuid IN (SELECT StudentGuid FROM Students WHERE LocationGuid = '" + GlobalDataStore.closePeriod + "' AND StudentStatusId = 1  AND Class = stdMain.Class))  AS CashCount , ";
               sql += "(SELECT SUM(ChequeTotal) FROM PDAMealsAndPayments WHERE PaymentTypeID = 2 AND StudentGuid IN (SELECT StudentGuid FROM Students WHERE LocationGuid = '" + GlobalDataStore.closePeriod + "'  AND StudentStatusId = 1  AND Class = stdMain.Class)) AS ChequeTotal , ";
               sql += "(SELECT SUM(1) FROM PDAMealsAndPayments WHERE ChequeTotal IS NOT NULL AND PaymentTypeID = 2 AND StudentGuid IN (SELECT StudentGuid FROM Students WHERE LocationGuid = '" + GlobalDataStore.closePeriod + "'  AND StudentStatusId = 1  AND Class = stdMain.Class)) AS ChequeCount , ";
               sql += "(SELECT SUM(1) FROM PDAMealsAndPayments WHERE Auto = 'true' AND StudentGuid IN (SELECT StudentGuid FROM Students WHERE LocationGuid = '" + GlobalDataStore.closePeriod + "'  AND StudentStatusId = 1  AND Class = stdMain.Class)) AS CheckedCnt , ";
               sql += "(SELECT SUM(1) FROM PDAMealsAndPayments WHERE ChequeTotal IS NOT NULL AND StudentGuid IN (SELECT StudentGuid FROM Students WHERE LocationGuid = '" + GlobalDataStore.closePeriod + "'  AND StudentStatusId = 1  AND Class = stdMain.Class)) AS TxnCnt ";

               sql += "FROM Students stdMain WHERE StdMain.LocationGuid = '" + GlobalDataStore.closePeriod + "' AND StdMain.StudentStatusId = 1 ";
               sql += "GROUP BY stdMain.Class ";
               sql += "ORDER BY LOWER(stdMain.Class)";

               if (GlobalDataStore.mealCategoryId <= 1) {
                  sql = "SELECT '' AS KeyStageId, '' AS YearGuid, stdMain.Class AS Year, 0 AS MealCount, ";
                  sql += "(SELECT COUNT(stdCnt.StudentGuid) FROM Students stdCnt WHERE stdCnt.LocationGuid = '" + GlobalDataStore.closePeriod + "' AND stdCnt.StudentStatusId = 1 AND stdCnt.Class = stdMain.Class AND stdCnt.Type2Id = 0 ) AS StdCount , ";

                  sql += " (SELECT SUM(Amount) FROM PDAMealsAndPayments WHERE PaymentTypeID = 1 AND StudentGuid IN (SELECT StudentGuid FROM Students WHERE LocationGuid = '" + GlobalDataStore.closePeriod + "' AND StudentStatusId = 1  AND Class = stdMain.Class))  AS CashTotal , ";
                  sql += " (SELECT SUM(1) FROM PDAMealsAndPayments WHERE Amount IS NOT NULL AND PaymentTypeID = 1 AND StudentGuid IN (SELECT StudentGuid FROM Students WHERE LocationGuid = '" + GlobalDataStore.closePeriod + "' AND StudentStatusId = 1  AND Class = stdMain.Class AND Students.Type2Id = 0 ))  AS CashCount , ";
                  sql += "(SELECT SUM(ChequeTotal) FROM PDAMealsAndPayments WHERE PaymentTypeID = 2 AND StudentGuid IN (SELECT StudentGuid FROM Students WHERE LocationGuid = '" + GlobalDataStore.closePeriod + "'  AND StudentStatusId = 1  AND Class = stdMain.Class AND Students.Type2Id = 0 )) AS ChequeTotal , ";
                  sql += "(SELECT SUM(1) FROM PDAMealsAndPayments WHERE ChequeTotal IS NOT NULL AND PaymentTypeID = 2 AND StudentGuid IN (SELECT StudentGuid FROM Students WHERE LocationGuid = '" + GlobalDataStore.closePeriod + "'  AND StudentStatusId = 1  AND Class = stdMain.Class AND Students.Type2Id = 0 )) AS ChequeCount , ";
                  sql += "(SELECT SUM(1) FROM PDAMealsAndPayments WHERE Auto = 'true' AND StudentGuid IN (SELECT StudentGuid FROM Students WHERE LocationGuid = '" + GlobalDataStore.closePeriod + "'  AND StudentStatusId = 1  AND Class = stdMain.Class AND Students.Type2Id = 0 )) AS CheckedCnt , ";
                  sql += "(SELECT SUM(1) FROM PDAMealsAndPayments WHERE ChequeTotal IS NOT NULL AND StudentGuid IN (SELECT StudentGuid FROM Students WHERE LocationGuid = '" + GlobalDataStore.closePeriod + "'  AND StudentStatusId = 1  AND Class = stdMain.Class AND Students.Type2Id = 0 )) AS TxnCnt ";

                  sql += "FROM Students stdMain WHERE StdMain.LocationGuid = '" + GlobalDataStore.closePeriod + "' AND StdMain.StudentStatusId = 1  AND stdMain.Type2Id = 0 ";
                  sql += "GROUP BY stdMain.Class ";
                  sql += "ORDER BY LOWER(stdMain.Class)";
               }
            }
        }
        else {
            // Any other grouping mode lists one row per class, drawn from active Type2Id 0
            // students at this location and ordered case-insensitively by class name.
            sql = "SELECT '' AS KeyStageId, '' AS YearGuid, stdMain.Class AS Year, (SELECT COUNT(DISTINCT(StudentGuid)) FROM MealsAndPayments WHERE LocationGuid = '" + GlobalDataStore.closePeriod + "' AND Rec_Status <> 5 AND Void='false' AND (MealOrderGuid IS NULL OR MealOrderGuid == '') AND SUBSTR(TransactionDate, 0, 11) = '" + GlobalDataStore.registerDate + "' AND TransactionTypeId = 10 ";
            if (GlobalDataStore.mealCategoryId <= 1) {
               sql += "AND MenuItemCategoryId IN (1, -1) ";
            }
            else {
               sql += "AND MenuItemCategoryId = " + GlobalDataStore.mealCategoryId + " ";
            }
            sql += "AND StudentGuid IN (SELECT StudentGuid FROM Students WHERE LocationGuid = '" + GlobalDataStore.closePeriod + "' AND Class = stdMain.Class AND StudentGuid NOT IN (SELECT StudentGuid FROM StudentsSelected) AND StudentStatusId = 1 AND Students.Type2Id = 0 )) AS MealCount, (SELECT COUNT(stdCnt.StudentGuid) FROM Students stdCnt WHERE stdCnt.LocationGuid = '" + GlobalDataStore.closePeriod + "' AND stdCnt.StudentStatusId = 1 AND StudentGuid NOT IN (SELECT StudentGuid FROM StudentsSelected) AND stdCnt.Class = stdMain.Class AND MarkPresent = 'false' ";

            if (GlobalDataStore.mealCategoryId == 2) {
               sql += "AND (stdCnt.DisableBreakfast IS NULL OR stdCnt.DisableBreakfast != 'true') ";
            }
            else if (GlobalDataStore.mealCategoryId == 3) {
               sql += "AND (stdCnt.DisableBreak IS NULL OR stdCnt.DisableBreak != 'true') ";
            }
            else {
               sql += "AND stdCnt.Type2Id = 0 ";
            }

            // Grouping the main Students rows by Class yields one row per class. The subqueries
            // depend only on stdMain.Class, so every row of a group gives the same values.
            sql += " ) AS StdCount FROM Students stdMain WHERE StdMain.LocationGuid = '" + GlobalDataStore.closePeriod + "' AND StdMain.StudentStatusId = 1  AND stdMain.Type2Id = 0 ";
            sql += "GROUP BY stdMain.Class ";
            sql += "ORDER BY LOWER(stdMain.Class)";

            if (GlobalDataStore.spareFlagJ6) {
               sql = "SELECT '' AS KeyStageId, '' AS YearGuid, stdMain.Class AS Year, 0 AS MealCount, ";
               sql += "(SELECT COUNT(stdCnt.StudentGuid) FROM Students stdCnt WHERE stdCnt.LocationGuid = '" + GlobalDataStore.closePeriod + "' AND stdCnt.StudentStatusId = 1 AND stdCnt.Class = stdMain.Class) AS StdCount , ";

               sql += " (SELECT SUM(Amount) FROM PDAMealsAndPayments WHERE PaymentTypeID = 1 AND StudentGuid IN (SELECT StudentGuid FROM Students WHERE LocationGuid = '" + GlobalDataStore.closePeriod + "' AND StudentStatusId = 1  AND Class = stdMain.Class))  AS CashTotal , ";
               sql += " (SELECT SUM(1) FROM PDAMealsAndPayments WHERE Amount IS NOT NULL AND PaymentTypeID = 1 AND StudentGuid IN (SELECT StudentGuid FROM Students WHERE LocationGuid = '" + GlobalDataStore.closePeriod + "' AND StudentStatusId = 1  AND Class = stdMain.Class))  AS CashCount , ";
               sql += "(SELECT SUM(ChequeTotal) FROM PDAMealsAndPayments WHERE PaymentTypeID = 2 AND StudentGuid IN (SELECT StudentGuid FROM Students WHERE LocationGuid = '" + GlobalDataStore.closePeriod + "'  AND StudentStatusId = 1  AND Class = stdMain.Class)) AS ChequeTotal , ";
               sql += "(SELECT SUM(1) FROM PDAMealsAndPayments WHERE ChequeTotal IS NOT NULL AND PaymentTypeID = 2 AND StudentGuid IN (SELECT StudentGuid FROM Students WHERE LocationGuid = '" + GlobalDataStore.closePeriod + "'  AND StudentStatusId = 1  AND Class = stdMain.Class)) AS ChequeCount , ";
               sql += "(SELECT SUM(1) FROM PDAMealsAndPayments WHERE Auto = 'true' AND StudentGuid IN (SELECT StudentGuid FROM Students WHERE LocationGuid = '" + GlobalDataStore.closePeriod + "'  AND StudentStatusId = 1  AND Class = stdMain.Class)) AS CheckedCnt , ";
               sql += "(SELECT SUM(1) FROM PDAMealsAndPayments WHERE ChequeTotal IS NOT NULL AND StudentGuid IN (SELECT StudentGuid FROM Students WHERE LocationGuid = '" + GlobalDataStore.closePeriod + "'  AND StudentStatusId = 1  AND Class = stdMain.Class)) AS TxnCnt ";

               sql += "FROM Students stdMain WHERE StdMain.LocationGuid = '" + GlobalDataStore.closePeriod + "' AND StdMain.StudentStatusId = 1 ";
               sql += "GROUP BY stdMain.Class ";
               sql += "ORDER BY LOWER(stdMain.Class)";

               if (GlobalDataStore.mealCategoryId <= 1) {
                  sql = "SELECT '' AS KeyStageId, '' AS YearGuid, stdMain.Class AS Year, 0 AS MealCount, ";
                  sql += "(SELECT COUNT(stdCnt.StudentGuid) FROM Students stdCnt WHERE stdCnt.LocationGuid = '" + GlobalDataStore.closePeriod + "' AND stdCnt.StudentStatusId = 1 AND stdCnt.Class = stdMain.Class AND stdCnt.Type2Id = 0 ) AS StdCount , ";

                  sql += " (SELECT SUM(Amount) FROM PDAMealsAndPayments WHERE PaymentTypeID = 1 AND StudentGuid IN (SELECT StudentGuid FROM Students WHERE LocationGuid = '" + GlobalDataStore.closePeriod + "' AND StudentStatusId = 1  AND Class = stdMain.Class))  AS CashTotal , ";
                  sql += " (SELECT SUM(1) FROM PDAMealsAndPayments WHERE Amount IS NOT NULL AND PaymentTypeID = 1 AND StudentGuid IN (SELECT StudentGuid FROM Students WHERE LocationGuid = '" + GlobalDataStore.closePeriod + "' AND StudentStatusId = 1  AND Class = stdMain.Class AND Students.Type2Id = 0 ))  AS CashCount , ";
                  sql += "(SELECT SUM(ChequeTotal) FROM PDAMealsAndPayments WHERE PaymentTypeID = 2 AND StudentGuid IN (SELECT StudentGuid FROM Students WHERE LocationGuid = '" + GlobalDataStore.closePeriod + "'  AND StudentStatusId = 1  AND Class = stdMain.Class AND Students.Type2Id = 0 )) AS ChequeTotal , ";
                  sql += "(SELECT SUM(1) FROM PDAMealsAndPayments WHERE ChequeTotal IS NOT NULL AND PaymentTypeID = 2 AND StudentGuid IN (SELECT StudentGuid FROM Students WHERE LocationGuid = '" + GlobalDataStore.closePeriod + "'  AND StudentStatusId = 1  AND Class = stdMain.Class AND Students.Type2Id = 0 )) AS ChequeCount , ";
                  sql += "(SELECT SUM(1) FROM PDAMealsAndPayments WHERE Auto = 'true' AND StudentGuid IN (SELECT StudentGuid FROM Students WHERE LocationGuid = '" + GlobalDataStore.closePeriod + "'  AND StudentStatusId = 1  AND Class = stdMain.Class AND Students.Type2Id = 0 )) AS CheckedCnt , ";
                  sql += "(SELECT SUM(1) FROM PDAMealsAndPayments WHERE ChequeTotal IS NOT NULL AND StudentGuid IN (SELECT StudentGuid FROM Students WHERE LocationGuid = '" + GlobalDataStore.closePeriod + "'  AND StudentStatusId = 1  AND Class = stdMain.Class AND Students.Type2Id = 0 )) AS TxnCnt ";

                  sql += "FROM Students stdMain WHERE StdMain.LocationGuid = '" + GlobalDataStore.closePeriod + "' AND StdMain.StudentStatusId = 1  AND stdMain.Type2Id = 0 ";
                  sql += "GROUP BY stdMain.Class ";
                  sql += "ORDER BY LOWER(stdMain.Class)";
               }
            }
        }

        // The query runs synchronously and its rows are read by column name. Every branch above
        // must therefore produce the same column names, or the reads below find nothing.
        ArrayList rows = GlobalDataStore.database.query(sql);

        // The list is created on first use and then cleared, so each load replaces the previous
        // groups rather than appending to them.
        if (yearGroups == null) {
            yearGroups = new ArrayList<>();
        }

        yearGroups.clear();

        // The running totals are reset only when the query returns rows. With no rows the list
        // stays empty, the totals keep their values from the previous load, and
        // GlobalDataStore.cashSessionOpen is left as it was.
        if (!rows.isEmpty()) {
            cashTotal = 0.0;
            chequeTotal = 0.0;

            cashCount = 0;
            chequeCount = 0;

            for (Row row : (ArrayList<Row>) rows) {
                YearGroup yearGroup = new YearGroup();

                yearGroup.yearGuid = row.getValue("YearGUID");
                yearGroup.keyStageId = row.getValue("KeyStageId");

                // Year mode prefixes the description, so a year described as 7 shows as "Year 7".
                // The other modes show the key stage or class name as it is.
                if (GlobalDataStore.groupingMode == 0) {
                    yearGroup.description = "Year " + row.getValue("Year");
                }
                else {
                    yearGroup.description = row.getValue("Year");
                }

                yearGroup.mealCount = Integer.parseInt(row.getValue("MealCount"));
                yearGroup.studentCount = Integer.parseInt(row.getValue("StdCount"));

                // The payment columns come from SUM, which gives NULL when no payment row matches,
                // so they can arrive null or empty. They are parsed only when present, and an
                // absent value leaves the field as the new object had it. MealCount and StdCount
                // always come from COUNT or a literal 0, so they are parsed without a check, and a
                // non-numeric value would throw NumberFormatException.
                String tmpValue = row.getValue("CashTotal");
                if ((tmpValue != null) && (!tmpValue.isEmpty())) {
                    yearGroup.cashTotal = Double.parseDouble(tmpValue);
                    busy = true;
                }

                tmpValue = row.getValue("ChequeTotal");
                if ((tmpValue != null) && (!tmpValue.isEmpty())) {
                    yearGroup.chequeTotal = Double.parseDouble(tmpValue);
                    busy = true;
                }

                tmpValue = row.getValue("CheckedCnt");
                if ((tmpValue != null) && (!tmpValue.isEmpty())) {
                    yearGroup.checkedCount = Integer.parseInt(tmpValue);
                }

                tmpValue = row.getValue("TxnCnt");
                if ((tmpValue != null) && (!tmpValue.isEmpty())) {
                    yearGroup.txnCount = Integer.parseInt(tmpValue);
                }

                tmpValue =  row.getValue("CashCount");
                if ((tmpValue != null) && (!tmpValue.isEmpty())) {
                    yearGroup.cashCount = Integer.parseInt(tmpValue);
                }

                tmpValue = row.getValue("ChequeCount");
                if ((tmpValue != null) && (!tmpValue.isEmpty())) {
                    yearGroup.chequeCount = Integer.parseInt(tmpValue);
                }

                // In year mode each year row triggers a second query that breaks the year down by
                // class. The running cash and cheque totals are summed from these class rows and
                // never from the year row itself, so each amount enters the totals once. In the
                // other modes the year row values are summed instead, in the else branch below.
                if (GlobalDataStore.groupingMode == 0) {
                    // Attempt to get the class student count for this group.
                    String sql2 = "SELECT DISTINCT StdMain.Class, (SELECT COUNT( DISTINCT StudentGuid) FROM MealsAndPayments WHERE LocationGuid = '" + GlobalDataStore.closePeriod + "' AND Rec_Status <> 5 AND Void='false' AND (MealOrderGuid IS NULL OR MealOrderGuid == '') AND SUBSTR(TransactionDate, 0, 11) = '" + GlobalDataStore.registerDate + "' AND TransactionTypeId = 10 ";
                    if (GlobalDataStore.mealCategoryId <= 1) {
                        sql2 += "AND MenuItemCategoryId IN (1, -1) ";
                    }
                    else {
                        sql2 += "AND MenuItemCategoryId = " + GlobalDataStore.mealCategoryId + " ";
                    }
                    sql2 += "AND StudentGuid IN (SELECT StudentGuid FROM Students WHERE LocationGuid = '" + GlobalDataStore.closePeriod + "' AND YearGuid = '" + yearGroup.yearGuid + "' AND Class = StdMain.Class AND StudentStatusId = 1 AND Students.Type2Id = 0 )) AS MealCount, (SELECT COUNT(stdCnt.StudentGuid) FROM Students stdCnt WHERE stdCnt.LocationGuid = '" + GlobalDataStore.closePeriod + "' AND stdCnt.YearGuid = '" + yearGroup.yearGuid + "' AND stdCnt.Class = StdMain.Class AND stdCnt.StudentStatusId = 1 ";

                    if (GlobalDataStore.mealCategoryId == 2) {
                        sql2 += "AND (stdCnt.DisableBreakfast IS NULL OR stdCnt.DisableBreakfast != 'true') ";
                    }
                    else if (GlobalDataStore.mealCategoryId == 3) {
                        sql2 += "AND (stdCnt.DisableBreak IS NULL OR stdCnt.DisableBreak != 'true') ";
                    }
                    else {
                        sql2 += "AND stdCnt.Type2Id = 0 ";
                    }

                    sql2 += ") AS StdCount FROM Students StdMain WHERE StdMain.YearGuid = '" + yearGroup.yearGuid + "' AND StdMain.LocationGuid = '" + GlobalDataStore.closePeriod + "' AND StdMain.StudentStatusId = 1  AND StdMain.Type2Id = 0 ORDER BY LOWER(StdMain.Class)";

                    if (GlobalDataStore.spareFlagJ6) {
                        sql2 = "SELECT DISTINCT StdMain.Class, 0 AS MealCount, ";
                        sql2 += "(SELECT COUNT(stdCnt.StudentGuid) FROM Students stdCnt WHERE stdCnt.LocationGuid = '" + GlobalDataStore.closePeriod + "' AND stdCnt.YearGuid = '" + yearGroup.yearGuid + "' AND stdCnt.Class = StdMain.Class AND stdCnt.StudentStatusId = 1) AS StdCount , ";

                        sql2 += " (SELECT SUM(Amount) FROM PDAMealsAndPayments WHERE PaymentTypeID = 1 AND StudentGuid IN (SELECT StudentGuid FROM Students WHERE LocationGuid = '" + GlobalDataStore.closePeriod + "' AND StudentStatusId = 1  AND YearGuid = '" + yearGroup.yearGuid + "' AND Class = stdMain.Class))  AS CashTotal , ";
                        sql2 += " (SELECT SUM(1) FROM PDAMealsAndPayments WHERE Amount IS NOT NULL AND PaymentTypeID = 1 AND StudentGuid IN (SELECT StudentGuid FROM Students WHERE LocationGuid = '" + GlobalDataStore.closePeriod + "' AND StudentStatusId = 1  AND YearGuid = '" + yearGroup.yearGuid + "' AND Class = stdMain.Class))  AS CashCount , ";
                        sql2 += "(SELECT SUM(ChequeTotal) FROM PDAMealsAndPayments WHERE PaymentTypeID = 2 AND StudentGuid IN (SELECT StudentGuid FROM Students WHERE LocationGuid = '" + GlobalDataStore.closePeriod + "'  AND StudentStatusId = 1  AND YearGuid = '" + yearGroup.yearGuid + "' AND Class = stdMain.Class)) AS ChequeTotal , ";
                        sql2 += "(SELECT SUM(1) FROM PDAMealsAndPayments WHERE ChequeTotal IS NOT NULL AND PaymentTypeID = 2 AND StudentGuid IN (SELECT StudentGuid FROM Students WHERE LocationGuid = '" + GlobalDataStore.closePeriod + "'  AND StudentStatusId = 1  AND YearGuid = '" + yearGroup.yearGuid + "' AND Class = stdMain.Class)) AS ChequeCount , ";
                        sql2 += "(SELECT SUM(1) FROM PDAMealsAndPayments WHERE Auto = 'true' AND StudentGuid IN (SELECT StudentGuid FROM Students WHERE LocationGuid = '" + GlobalDataStore.closePeriod + "'  AND StudentStatusId = 1  AND YearGuid = '" + yearGroup.yearGuid + "' AND Class = stdMain.Class)) AS CheckedCnt , ";
                        sql2 += "(SELECT SUM(1) FROM PDAMealsAndPayments WHERE ChequeTotal IS NOT NULL AND StudentGuid IN (SELECT StudentGuid FROM Students WHERE LocationGuid = '" + GlobalDataStore.closePeriod + "'  AND StudentStatusId = 1  AND YearGuid = '" + yearGroup.yearGuid + "' AND Class = stdMain.Class)) AS TxnCnt ";

                        // DISTINCT collapses the one-row-per-student scan into one row per class.
                        // This works because every other column depends only on StdMain.Class.
                        sql2 += "FROM Students StdMain WHERE StdMain.YearGuid = '" + yearGroup.yearGuid + "' AND StdMain.LocationGuid = '" + GlobalDataStore.closePeriod + "' AND StdMain.StudentStatusId = 1 ";
                        sql2 += "ORDER BY LOWER(StdMain.Class)";

                        if (GlobalDataStore.mealCategoryId <= 1) {
                            sql2 = "SELECT DISTINCT StdMain.Class, 0 AS MealCount, ";
                            sql2 += "(SELECT COUNT(stdCnt.StudentGuid) FROM Students stdCnt WHERE stdCnt.LocationGuid = '" + GlobalDataStore.closePeriod + "' AND stdCnt.YearGuid = '" + yearGroup.yearGuid + "' AND stdCnt.Class = StdMain.Class AND stdCnt.StudentStatusId = 1 AND stdCnt.Type2Id = 0 ) AS StdCount , ";

                            sql2 += " (SELECT SUM(Amount) FROM PDAMealsAndPayments WHERE PaymentTypeID = 1 AND StudentGuid IN (SELECT StudentGuid FROM Students WHERE LocationGuid = '" + GlobalDataStore.closePeriod + "' AND StudentStatusId = 1  AND YearGuid = '" + yearGroup.yearGuid + "' AND Class = stdMain.Class AND Students.Type2Id = 0 ))  AS CashTotal , ";
                            sql2 += " (SELECT SUM(1) FROM PDAMealsAndPayments WHERE Amount IS NOT NULL AND PaymentTypeID = 1 AND StudentGuid IN (SELECT StudentGuid FROM Students WHERE LocationGuid = '" + GlobalDataStore.closePeriod + "' AND StudentStatusId = 1  AND YearGuid = '" + yearGroup.yearGuid + "' AND Class = stdMain.Class AND Students.Type2Id = 0 ))  AS CashCount , ";
                            sql2 += "(SELECT SUM(ChequeTotal) FROM PDAMealsAndPayments WHERE PaymentTypeID = 2 AND StudentGuid IN (SELECT StudentGuid FROM Students WHERE LocationGuid = '" + GlobalDataStore.closePeriod + "'  AND StudentStatusId = 1  AND YearGuid = '" + yearGroup.yearGuid + "' AND Class = stdMain.Class AND Students.Type2Id = 0 )) AS ChequeTotal , ";
                            sql2 += "(SELECT SUM(1) FROM PDAMealsAndPayments WHERE ChequeTotal IS NOT NULL AND PaymentTypeID = 2 AND StudentGuid IN (SELECT StudentGuid FROM Students WHERE LocationGuid = '" + GlobalDataStore.closePeriod + "'  AND StudentStatusId = 1  AND YearGuid = '" + yearGroup.yearGuid + "' AND Class = stdMain.Class AND Students.Type2Id = 0 )) AS ChequeCount , ";
                            sql2 += "(SELECT SUM(1) FROM PDAMealsAndPayments WHERE Auto = 'true' AND StudentGuid IN (SELECT StudentGuid FROM Students WHERE LocationGuid = '" + GlobalDataStore.closePeriod + "'  AND StudentStatusId = 1  AND YearGuid = '" + yearGroup.yearGuid + "' AND Class = stdMain.Class AND Students.Type2Id = 0 )) AS CheckedCnt , ";
                            sql2 += "(SELECT SUM(1) FROM PDAMealsAndPayments WHERE ChequeTotal IS NOT NULL AND StudentGuid IN (SELECT StudentGuid FROM Students WHERE LocationGuid = '" + GlobalDataStore.closePeriod + "'  AND StudentStatusId = 1  AND YearGuid = '" + yearGroup.yearGuid + "' AND Class = stdMain.Class AND Students.Type2Id = 0 )) AS TxnCnt ";

                            sql2 += "FROM Students StdMain WHERE StdMain.YearGuid = '" + yearGroup.yearGuid + "' AND StdMain.LocationGuid = '" + GlobalDataStore.closePeriod + "' AND StdMain.StudentStatusId = 1 AND StdMain.Type2Id = 0 ORDER BY LOWER(StdMain.Class)";
                        }
                    }

                    // One such query runs per year row, so the number of queries in year mode
                    // grows with the number of years.
                    ArrayList classRows = GlobalDataStore.database.query(sql2);

                    if (!classRows.isEmpty()) {
                        for (Row classRow : (ArrayList<Row>) classRows) {
                            ClassStats classItem = new ClassStats();

                            classItem.className = classRow.getValue("Class");

                            classItem.mealCount = Integer.parseInt(classRow.getValue("MealCount"));
                            classItem.studentCount = Integer.parseInt(classRow.getValue("StdCount"));

                            tmpValue = classRow.getValue("CashTotal");
                            if ((tmpValue != null) && (!tmpValue.isEmpty())) {
                                classItem.cashTotal = Double.parseDouble(tmpValue);
                                cashTotal += classItem.cashTotal;
                                busy = true;
                            }

                            tmpValue = classRow.getValue("ChequeTotal");
                            if ((tmpValue != null) && (!tmpValue.isEmpty())) {
                                classItem.chequeTotal = Double.parseDouble(tmpValue);
                                chequeTotal += classItem.chequeTotal;
                                busy = true;
                            }

                            tmpValue = classRow.getValue("CheckedCnt");
                            if ((tmpValue != null) && (!tmpValue.isEmpty())) {
                                classItem.checkedCount = Integer.parseInt(tmpValue);
                            }

                            tmpValue = classRow.getValue("TxnCnt");
                            if ((tmpValue != null) && (!tmpValue.isEmpty())) {
                                classItem.txnCount = Integer.parseInt(tmpValue);
                            }

                            tmpValue =  classRow.getValue("CashCount");
                            if ((tmpValue != null) && (!tmpValue.isEmpty())) {
                                classItem.cashCount = Integer.parseInt(tmpValue);
                                cashCount += classItem.cashCount;
                            }

                            tmpValue = classRow.getValue("ChequeCount");
                            if ((tmpValue != null) && (!tmpValue.isEmpty())) {
                                classItem.chequeCount = Integer.parseInt(tmpValue);
                                chequeCount += classItem.chequeCount;
                            }

                            yearGroup.classes.add(classItem);
                        }
                    }

                }
                else {
                    // Outside year mode the group's own payment values feed the running totals.
                    // Values that were absent add whatever the new YearGroup already held.
                    cashTotal += yearGroup.cashTotal;
                    cashCount += yearGroup.cashCount;
                    chequeTotal += yearGroup.chequeTotal;
                    chequeCount += yearGroup.chequeCount;
                }

                yearGroups.add(yearGroup);
            }

            // The open flag is cleared on every load that returns rows and set again only below.
            // When spareFlagJ6 is off it therefore stays false.
            GlobalDataStore.cashSessionOpen = false;

            if (GlobalDataStore.spareFlagJ6) {
                // Only a session with StatusId 0 for this location counts. If several match, the
                // first row returned is used. It counts as open only if SessionDateTime is filled
                // in, and then its Rec_Id is kept.
                String sql2 = "SELECT Rec_Id, SessionDateTime FROM CashCollectSessions WHERE LocationGuid = '" + GlobalDataStore.closePeriod + "' AND StatusId = 0";

                ArrayList classRows = GlobalDataStore.database.query(sql2);

                if (!classRows.isEmpty()) {
                    Row row;
                    row = (Row)classRows.get(0);

                    String tmpValue = row.getValue("SessionDateTime");
                    if ((tmpValue != null) && (!tmpValue.isEmpty())) {
                        GlobalDataStore.cashSessionOpen = true;
                        GlobalDataStore.cashSessionRecId = row.getValue("Rec_Id");
                    }
                }
            }
        }

        Log.d("ddddddddddddddd", "LoadYears finished");

        // The refresh message is sent whether or not rows were found, so the screen also redraws
        // when the list is now empty.
        refreshHandler.sendEmptyMessage(0);
    }
}
