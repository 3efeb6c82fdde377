package com.zalvevel.mealreg;

import adapter.student.BluetoothService;
import adapter.student.CountedText;
import adapter.student.DateSyncActivity;
import adapter.student.StudentRecord;
import app.util2.DateUtils;
import app.util2.Logger;
import app.util2.Row;
import com.zalvevel.common.GlobalDataStore;

import androidx.core.app.ActivityCompat;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Set;
import java.util.UUID;

/*
 * Meal register year/class screen: loads menu, allergen and dietary lookups,
 * completes cash collection, records FSM adjustments, sets up the Bluetooth
 * master/slave link and reads the screen preferences.
 */
public  class CyMRegStdYear extends DateSyncActivity {

    private Activity activity;
    /**
     * These static maps are shared by every instance and are rebuilt in place by the load methods.
     */
    public static HashMap<String, ArrayList<CountedText>> menuItemAllergens = new HashMap<String, ArrayList<CountedText>>();
    private AlertDialog alertDialog;
    public static HashMap<String, ArrayList<StudentRecord>> cache = new HashMap<String, ArrayList<StudentRecord>>();
    public static HashMap<String, ArrayList<CountedText>> selectionsByDate = new HashMap<String, ArrayList<CountedText>>();
    public static HashMap<String, ArrayList<StudentRecord>> studentDietary = new HashMap<String, ArrayList<StudentRecord>>();
    private ExpandableListView yearListView;
    private ProgressDialog progressDialog = null;
    private Dialog optionDialog = null;

    private int lastOptionIndex = -1;
    private String btMasterAddress = "";
    private boolean busy = false;
    public static Boolean btConnected;
    public static BluetoothService btConnection = null;
    public static int btDeviceStatus;
    ArrayList mealCategories;



    /**
     * Bound to the main looper, so background work can post here to close the progress dialog. The
     * message content is ignored, and nothing happens if the dialog is null or already hidden.
     */
    final Handler dismissHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg)
        {
            if (progressDialog != null && progressDialog.isShowing())
            {
                progressDialog.dismiss();
            }
        }
    };

    private BluetoothAdapter bluetoothAdapter = null;

    /**
     * All four steps run in one transaction. Any exception is only logged, and endTransaction
     * without setTransactionSuccessful rolls back the stamp, archive, session insert and delete
     * together. The order matters: stamp before copying, copy before deleting.
     */
    private boolean completeCashCollection()
    {
        Logger.log("CyMRegStdYear CompleteCashCollection ");
        boolean bool1 = false;

        String sessionGuid = UUID.randomUUID().toString();
        String theDateTime = DateUtils.currentDateTime();

        // Totals are taken before the transaction starts, while the pending rows still exist.
        // After the delete below they would read nothing.
        String cashTotal = getTotals(true);
        String chequeTotal = getTotals(false);

        try {
            GlobalDataStore.database.database.beginTransaction();

            // Stamp all pending transactions with the collection time and mark them dirty
            ContentValues mCT = new ContentValues();
            mCT.put("TransactionDate", theDateTime);
            mCT.put("DataDirty", "1");
            // A null where-clause updates every pending row. The returned row count becomes the
            // session's TransactionCount, so it must be taken before the delete.
            int mealsAndPayCount = GlobalDataStore.database.database.update("PDAMealsAndPayments", mCT, null, null);
            GlobalDataStore.dataModified = true;

            // Archive the transactions to the MealsAndPayments table
            GlobalDataStore.database.execute("INSERT INTO MealsAndPayments " +
                    "(Rec_Id, Rec_Status, TransactionGuid, LocationGuid, StudentGuid, TransactionDate, UserGuid, " +
                    "YearGuid, Class, " +
                    "TransactionTypeId, EntitledtoFreeSchoolLunch, PaymentTypeId, Description, RefNumber, " +
                    "CreatedDateTime, ParentTransactionGuid, Amount, ChequeTotal, Void, RateLow, RateHigh, " +
                    "AddedFrom, ModifiedOn, MenuItemTypeId, MenuItemCategoryId" +
                    " )" +
                    "SELECT " +
                    "Rec_Id, Rec_Status, TransactionGuid, LocationGuid, StudentGuid, TransactionDate, UserGuid, " +
                    "YearGuid, Class, " +
                    "TransactionTypeId, EntitledtoFreeSchoolLunch, PaymentTypeId, Description, RefNumber, " +
                    "CreatedDateTime, ParentTransactionGuid, Amount, ChequeTotal, Void, RateLow, RateHigh, " +
                    "1, ModifiedOn, -1, 0" +
                    " FROM PDAMealsAndPayments");


            // Create the cash collection session record
            ContentValues newSessionValues = new ContentValues();
            newSessionValues.put("Rec_Id", sessionGuid);
            newSessionValues.put("Rec_Status", "3");
            newSessionValues.put("LocationGuid", GlobalDataStore.closePeriod);
            newSessionValues.put("SessionDateTime", theDateTime);
            newSessionValues.put("UserGuid", GlobalDataStore.userGuid);
            newSessionValues.put("TransactionCount", String.valueOf(mealsAndPayCount));
            newSessionValues.put("CashTotal", cashTotal);
            newSessionValues.put("ChequeTotal", chequeTotal);
            newSessionValues.put("StatusId", "0");
            // ModifiedOn is read from the clock again, so it can differ slightly from
            // SessionDateTime.
            newSessionValues.put("ModifiedOn", DateUtils.currentDateTime());
            GlobalDataStore.database.database.insertOrThrow("CashCollectSessions", null, newSessionValues);
            GlobalDataStore.dataModified = true;


            // and finally delete all the rows in the current PDAMealsAndPayments table
            GlobalDataStore.database.database.delete("PDAMealsAndPayments", null, null);

            // End the Transaction
            GlobalDataStore.database.database.setTransactionSuccessful();
            GlobalDataStore.dataModified = true;
        } catch (Exception e) {
            Log.v("ZalvevelSQM", "CompleteCashCollection - " + e.getMessage());
        } finally {
            GlobalDataStore.database.database.endTransaction();
        }

        return bool1;

    }

    /**
     * Chooses between result codes 10 and 999 before finishing, so the caller can tell the two
     * exits apart.
     */
    private void exitApp(boolean bool)
    {
        Logger.log("CyMRegStdYear ExitApp " + bool);
        if (!bool)
        {
            setResult(10);
        }
        else
        {
            setResult(999);
        }
        finish();
    }

    /**
     * Every path ends with the progress dialog shown and message 0 sent to optionProgressHandler.
     * progressDialog starts as null, so it must be created before this is called. menuCategoryId
     * is -1 when only drinks are allowed or no categories load.
     */
    private void getMealSession()
    {
        Logger.log("CyMRegStdYear GetMealSession");
        if (!GlobalDataStore.onlyDrinksAllowed)
        {
            loadWeekMenus();
            if ((mealCategories != null) && (!mealCategories.isEmpty()))
            {
                if (mealCategories.size() > 1)
                {
                    String[] arrayOfString = new String[mealCategories.size()];
                    int i = 0;
                    int n=mealCategories.size();
                    for (int j = 0; j < n; j++)
                    {
                        Row row = (Row)mealCategories.get(j);
                        arrayOfString[i] = row.getValue("Description");
                        i++;
                    }
                    View localView = LayoutInflater.from(activity).inflate(2131492904, null);
                    ListView localCYListView = (ListView)localView.findViewById(2131296987);
                    Button localButton2 = (Button)localView.findViewById(2131296460);
                    Button localButton1 = (Button)localView.findViewById(2131296459);
                    optionDialog = new Dialog(activity);
                    optionDialog.setCancelable(false);
                    // Feature 1 is FEATURE_NO_TITLE; it must be requested before setContentView.
                    optionDialog.requestWindowFeature(1);
                    TextView localTextView = (TextView)localView.findViewById(2131297444);
                    localTextView.setText(2131821180);
                    optionDialog.setContentView(localView);
                    localCYListView.setChoiceMode(1);
                    ArrayAdapter arrayAdapter = new ArrayAdapter(activity, android.R.layout.simple_list_item_single_choice, arrayOfString)
                    {
                        // Forces black row text to stay readable on the white list background set
                        // below.
                        public View getView(int i, View view, ViewGroup viewGroup) {
                            TextView tv_result = (TextView)super.getView(i, view, viewGroup);
                            tv_result.setTextColor(Color.BLACK);
                            return tv_result;
                        }
                    };
                    localCYListView.setAdapter(arrayAdapter);

                    localCYListView.setBackgroundColor(Color.WHITE);
                    // Row 0 is checked and recorded so that pressing OK without touching the list
                    // selects the first category.
                    lastOptionIndex = 0;
                    localCYListView.setItemChecked(0, true);
                    localCYListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
                    {
                        public void onItemClick(AdapterView<?> adapterview, View view, int i, long l)
                        {
                            lastOptionIndex = i;
                        }
                    });
                    try
                    {
                        // Until OK is pressed, dbName comes from the first row, but menuCategoryId
                        // is the literal 1 rather than that row's value. A missing first row is
                        // silently ignored.
                        GlobalDataStore.menuCategoryId = 1;
                        Row row = (Row)mealCategories.get(0);
                        GlobalDataStore.dbName = row.getValue("WeekMenuGuid");
                    }
                    catch (Exception localException1) {}
                    localButton1.setVisibility(0);
                    // Cancel closes both the chooser and this activity, without loading a menu.
                    localButton1.setOnClickListener(new View.OnClickListener()
                    {
                        public void onClick(View view)
                        {
                            optionDialog.dismiss();
                            finish();
                        }
                    });

                    localButton2.setOnClickListener(new View.OnClickListener()
                    {
                                public void onClick(View paramView)
                                {
                                    // A bad or missing MenuCategoryId is swallowed, leaving the
                                    // preset values in place. The dialog still closes and loading
                                    // continues.
                                    try
                                    {
                                        Row localRow = (Row) mealCategories.get(lastOptionIndex);
                                        String is = localRow.getValue("MenuCategoryId");
                                        GlobalDataStore.menuCategoryId = Integer.parseInt(is);
                                        String str2 = localRow.getValue("WeekMenuGuid");
                                        GlobalDataStore.dbName = str2;
                                    }
                                    catch (Exception localException)
                                    {
                                    }
                                    optionDialog.cancel();
                                    progressDialog.setMessage(getString(2131821441));
                                    progressDialog.setIndeterminate(true);
                                    progressDialog.setCancelable(false);
                                    progressDialog.show();
                                    optionProgressHandler.sendEmptyMessage(0);
                                }
                    });
                    optionDialog.show();
                }
                else
                {
                    // Unlike the dialog path, the parse here is outside any try, so a non-numeric
                    // MenuCategoryId throws from this method.
                    Row localRow = (Row) mealCategories.get(0);
                    String is = localRow.getValue("MenuCategoryId");
                    GlobalDataStore.menuCategoryId = Integer.parseInt(is);
                    String str2 = localRow.getValue("WeekMenuGuid");

                    GlobalDataStore.dbName = str2;
                    progressDialog.setMessage(getString(2131821441));
                    progressDialog.setIndeterminate(true);
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                    optionProgressHandler.sendEmptyMessage(0);

                }

            }
            else
            {
                GlobalDataStore.menuCategoryId = -1;
                progressDialog.setMessage(getString(2131821441));
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(false);
                progressDialog.show();
                optionProgressHandler.sendEmptyMessage(0);
            }
        }
        else
        {
            GlobalDataStore.menuCategoryId = -1;
            progressDialog.setMessage(getString(2131821441));
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.show();
            optionProgressHandler.sendEmptyMessage(0);
        }
    }

    /**
     * Rebuilds the shared map keyed by menu item guid. It clears the map first, so an exception
     * part-way leaves only the entries added so far. Items whose links match no Ref_Allergens row
     * get no entry. Each list is ordered by AllergenId, with count holding the id.
     */
    public static void loadMenuItemAllergens()
    {
        String query;
        ArrayList localArrayList;
        CountedText allergenObj = new CountedText();
        ArrayList<CountedText> menuItemAllergenList;
        menuItemAllergens.clear();
        try {
            localArrayList = GlobalDataStore.database.query("SELECT DISTINCT MenuItemGuid FROM Lnk_MenuItemAllergens");
            if (!localArrayList.isEmpty()) {

                int n=localArrayList.size();
                for (int i = 0; i < n; i++) {
                    Row localRow = (Row) localArrayList.get(i);
                    String menuItemGuid = localRow.getValue("MenuItemGuid");

                    menuItemAllergenList = new ArrayList<CountedText>();
                    query = "SELECT REF.AllergenId, ShortDescription FROM Lnk_MenuItemAllergens LS INNER JOIN Ref_Allergens REF ON LS.AllergenId = REF.AllergenId WHERE LS.MenuItemGuid = '" + menuItemGuid + "' ORDER BY REF.AllergenId ";
                    ArrayList alergenLinkList = GlobalDataStore.database.query(query);
                    if (alergenLinkList.isEmpty())
                        continue;

                    int n2=alergenLinkList.size();
                    for (int j = 0; j < n2; j++) {
                        Row nRow = (Row) alergenLinkList.get(j);
                        allergenObj = new CountedText();
                        int nn = Integer.parseInt(nRow.getValue("AllergenId"));
                        allergenObj.count = nn;
                        String ss = nRow.getValue("ShortDescription");
                        allergenObj.text = ss;
                        menuItemAllergenList.add(allergenObj);
                    }
                    menuItemAllergens.put(menuItemGuid, menuItemAllergenList);
                }
            }
        } catch (Exception localException2) {
        }

        // Runs even after a failed load, so the table is no longer marked as modified.
        GlobalDataStore.modifiedTables.remove("lnk_menuitemallergens");

    }

    /**
     * Same pattern as the allergen loader, but it fills cache. count holds DietaryId, and lists
     * are ordered by that id.
     */
    public static void loadMenuItemDietary()
    {
        String query;
        ArrayList localArrayList;
        StudentRecord allergenObj = new StudentRecord();
        ArrayList<StudentRecord> menuItemAllergenList;
        cache.clear();
        try {
            localArrayList = GlobalDataStore.database.query("SELECT DISTINCT MenuItemGuid FROM Lnk_MenuDietary");
            if (!localArrayList.isEmpty()) {

                int n=localArrayList.size();
                for (int i = 0; i < n; i++) {
                    Row localRow = (Row) localArrayList.get(i);
                    String menuItemGuid = localRow.getValue("MenuItemGuid");

                    menuItemAllergenList = new ArrayList<StudentRecord>();
                    query = "SELECT REF.DietaryId, REF.Description,REF.Photo FROM Lnk_MenuDietary LS INNER JOIN Ref_Dietary REF ON LS.DietaryId = REF.DietaryId WHERE LS.MenuItemGuid = '" + menuItemGuid + "' ORDER BY REF.DietaryId ";
                    ArrayList alergenLinkList = GlobalDataStore.database.query(query);
                    if (alergenLinkList.isEmpty())
                        continue;

                    int n2=alergenLinkList.size();
                    for (int j = 0; j < n2; j++) {
                        Row nRow = (Row) alergenLinkList.get(j);
                        allergenObj = new StudentRecord();
                        int nn = Integer.parseInt(nRow.getValue("DietaryId"));
                        allergenObj.count = nn;
                        String ss = nRow.getValue("ShortDescription");
                        allergenObj.name = ss;
                        if(localRow.getValue("Photo")==null) {
                            allergenObj.guid = "";
                        }
                        else
                            allergenObj.guid = nRow.getValue("Photo");

                        menuItemAllergenList.add(allergenObj);
                    }
                    cache.put(menuItemGuid, menuItemAllergenList);
                }
            }
        } catch (Exception localException2) {
        }

        GlobalDataStore.modifiedTables.remove("lnk_menudietary");

    }

    /**
     * Adds at most one zero-amount FSM adjustment per student per day. It returns without writing
     * if the student is unknown or already has a matching adjustment. A failed insert throws to
     * the caller, because insertOrThrow is not caught here.
     */
    public static void insertFsmAdjustment(String StudentGuid, String today) {
        Row row=null;

        String yearGuid = "";
        String studentClass = "";

        // The LEFT JOIN keeps the student row even when no adjustment exists, so an empty
        // TransactionGuid means none was recorded. SQLite SUBSTR(x, 0, 11) yields the first 10
        // characters, so today must be exactly that 10-character form. A longer value never
        // matches, and a second call would insert again.
        String query = "SELECT S.YearGuid, S.class, S.FirstNames, S.LastName, M.TransactionGuid " +
            "FROM Students AS S " +
            "LEFT JOIN mealsAndPayments AS M ON (S.StudentGuid = M.StudentGuid AND M.TransactionTypeId = '1' " +
            "AND M.PaymentTypeId = '9' AND M.Rec_Status = '3' AND SUBSTR(M.TransactionDate, 0, 11) = '" + String.valueOf(today).replace("'", "''") + "')" +
            " WHERE S.StudentGuid = '" + String.valueOf(StudentGuid).replace("'", "''") + "' ";

        ArrayList A = GlobalDataStore.database.query(query);

        if (!A.isEmpty()) {
            row = (Row) A.get(0);

            // If there is a transaction guid then exit
            String transactionId = row.getValue("TransactionGuid");
            if (transactionId == null ? false : !transactionId.isEmpty()) {
                return;
            }

            yearGuid = row.getValue("yearGuid");
            studentClass = row.getValue("class");
            row.getValue("FirstNames");
            row.getValue("LastName");

            ContentValues mCT = new ContentValues();
            mCT.put("Rec_Status", "3");
            mCT.put("ModifiedDateTime", DateUtils.currentDateTime());
            mCT.put("ModifiedOn", DateUtils.currentDateTime());
            mCT.put("Rec_Id", java.util.UUID.randomUUID().toString());
            mCT.put("TransactionGuid", java.util.UUID.randomUUID().toString());
            mCT.put("StudentGuid", StudentGuid);
            mCT.put("LocationGuid", GlobalDataStore.closePeriod);
            mCT.put("TransactionDate", today);
            mCT.put("Amount", "0");
            // TransactionTypeId 1, PaymentTypeId 9 and Rec_Status 3 are the same values the lookup
            // filters on, so a later call for the same day finds this row and returns early.
            mCT.put("TransactionTypeId", "1");
            mCT.put("PaymentTypeId", "9");
            mCT.put("EntitledtoFreeSchoolLunch", "false");
            mCT.put("UIFSM", "false");

            mCT.put("CreatedDateTime", DateUtils.currentDateTime());

            mCT.put("Note", "FSM adjustment record");
            mCT.put("Description", "Adjustment");
            mCT.put("UserGuid", "11111111-0000-1111-0000-111111111111");

            mCT.put("Void", "false");
            mCT.put("RecordStartBalance", "0");
            mCT.put("AddedFrom", "1");
            mCT.put("YearGuid", yearGuid);
            mCT.put("Class", studentClass);
            mCT.put("MenuItemTypeId", "-1");
            mCT.put("MenuItemCategoryId", "-1");

            mCT.put("FreePortion", "0");

            mCT.put("DutyMeal", "false");

            GlobalDataStore.database.database.insertOrThrow("mealsAndPayments", null, mCT);
        }

    }

    /**
     * Fills selectionsByDate keyed by student guid rather than by date. It is cleared first and
     * stops at the first exception, like the other loaders.
     */
    public static void loadStudentAllergens()
    {
        String query;
        ArrayList localArrayList;
        CountedText allergenObj = new CountedText();
        ArrayList<CountedText> studentAllergenList;
        selectionsByDate.clear();
        try {
            localArrayList = GlobalDataStore.database.query("SELECT DISTINCT StudentGuid FROM Lnk_StudentAllergens");
            if (!localArrayList.isEmpty()) {

                int n=localArrayList.size();
                for (int i = 0; i < n; i++) {
                    Row localRow = (Row) localArrayList.get(i);
                    String studentGuid = localRow.getValue("StudentGuid");

                    studentAllergenList = new ArrayList<CountedText>();
                    query = "SELECT REF.AllergenId, ShortDescription FROM Lnk_StudentAllergens LS INNER JOIN Ref_Allergens REF ON LS.AllergenId = REF.AllergenId WHERE LS.StudentGuid = '" + studentGuid + "' ORDER BY REF.AllergenId ";
                    ArrayList alergenLinkList = GlobalDataStore.database.query(query);
                    if (alergenLinkList.isEmpty())
                        continue;

                    int n2=alergenLinkList.size();
                    for (int j = 0; j < n2; j++) {
                        Row nRow = (Row) alergenLinkList.get(j);
                        allergenObj = new CountedText();
                        int nn = Integer.parseInt(nRow.getValue("AllergenId"));
                        allergenObj.count = nn;
                        String ss = nRow.getValue("ShortDescription");
                        allergenObj.text = ss;
                        studentAllergenList.add(allergenObj);
                    }
                    selectionsByDate.put(studentGuid, studentAllergenList);
                }
            }
        } catch (Exception localException2) {
        }
        GlobalDataStore.modifiedTables.remove("lnk_studentallergens");

    }

    /**
     * Returns true when either device last synced more than an hour ago, or when the client is not
     * newer than the master. The parameter hides the static field of the same name; 2 means this
     * device is the client. Example: now 10,000,000 ms gives a cutoff of 6,400,000. Master
     * 9,000,000 with client 9,500,000 gives false. Client 8,000,000 gives true because it is not
     * after the master.
     */
    private boolean checkBtDevicesSync(long lastTimeSyncHappen, int btDeviceStatus)
    {
        Logger.log("CyMRegStdYear checkBTDevicesSync ");
        long masterSyncTime;
        long childSyncTime ;
        long oneHourTime = System.currentTimeMillis() - (1000*60*60);

        if (btDeviceStatus == 2) { // this device is the client
            childSyncTime = lastTimeSyncHappen;
            masterSyncTime = getDeviceLastSyncTime();
        } else {
            childSyncTime = getDeviceLastSyncTime();
            masterSyncTime = lastTimeSyncHappen;
        }
        Log.d("dddddddddd", "masterTabLastSyncTime milisecond " + masterSyncTime);
        Log.d("dddddddddd", "childTabSyncTime milisecond " + childSyncTime);
        Log.d("dddddddddd", "past5MinuteTime milisecond " + oneHourTime);
        return (oneHourTime >= masterSyncTime || oneHourTime >= childSyncTime || childSyncTime <= masterSyncTime);
    }

    /**
     * Fills studentDietary keyed by student guid. Each list is ordered by DietaryId, with count
     * holding the id.
     */
    public static void loadStudentDietary()
    {
        String query;
        ArrayList localArrayList;
        StudentRecord rec = new StudentRecord();
        ArrayList<StudentRecord> studentAllergenList;
        studentDietary.clear();
        try {
            localArrayList = GlobalDataStore.database.query("SELECT DISTINCT StudentGuid FROM Lnk_StudentDietary");
            if (!localArrayList.isEmpty()) {

                int n=localArrayList.size();
                for (int i = 0; i < n; i++) {
                    Row localRow = (Row) localArrayList.get(i);
                    String studentGuid = localRow.getValue("StudentGuid");

                    studentAllergenList = new ArrayList<StudentRecord>();
                    query = "SELECT REF.DietaryId, REF.Description,REF.Photo FROM Lnk_StudentDietary LS INNER JOIN Ref_Dietary REF ON LS.DietaryId = REF.DietaryId WHERE LS.StudentGuid = '" + studentGuid + "' ORDER BY REF.DietaryId ";
                    ArrayList alergenLinkList = GlobalDataStore.database.query(query);
                    if (alergenLinkList.isEmpty())
                        continue;

                    int n2=alergenLinkList.size();
                    for (int j = 0; j < n2; j++) {
                        Row nRow = (Row) alergenLinkList.get(j);
                        rec = new StudentRecord();
                        int nn = Integer.parseInt(nRow.getValue("DietaryId"));
                        rec.count = nn;
                        String ss = nRow.getValue("ShortDescription");
                        rec.name = ss;
                        if (localRow.getValue("Photo") == null){
                            rec.guid = "";
                        } else
                            rec.guid = nRow.getValue("Photo");
                        studentAllergenList.add(rec);
                    }
                    studentDietary.put(studentGuid, studentAllergenList);
                }
            }
        } catch (Exception localException2) {
        }
        GlobalDataStore.modifiedTables.remove("lnk_studentdietary");
    }

    private void connectAsSlave()
    {
        Log.v("ZalvevelSQM",  "This is slave");
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // If the adapter is null, then Bluetooth is not supported
        if ( bluetoothAdapter == null) {
            Toast.makeText(activity, 2131820598, Toast.LENGTH_LONG).show();
        }
        else {
            btDeviceStatus = 2;
            // The SDK 23 test is implied by the SDK 31 test; the request only happens on 31 or
            // later when BLUETOOTH_CONNECT is denied (-1). btDeviceStatus is already 2 at this
            // point, so a return here leaves the role set without a connection.
            if ((Build.VERSION.SDK_INT >= 23) && (checkSelfPermission("android.permission.BLUETOOTH_CONNECT") == -1) && ((Build.VERSION.SDK_INT >= 31))) {
                String[] currentPermissions = new String[] { "android.permission.BLUETOOTH_CONNECT", "android.permission.BLUETOOTH_SCAN" };
                ActivityCompat.requestPermissions(activity  , currentPermissions, 2);
                return;
            }
            if (!bluetoothAdapter.isEnabled()) {
                Intent disabler = new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE");
                startActivityForResult(disabler, 3);
            }
            else
            {
                Log.v("ZalvevelSQM", "Bluetooth is OK");
                // A new service is built only when none exists. Otherwise the saved master address
                // must match a bonded device. An empty address or no match opens the device picker
                // with request code 1 instead.
                if (btConnection == null)
                    setupMessaging2();
                else
                {
                    SharedPreferences mPrefs = getSharedPreferences("CyStudentListPrefsFile",0);
                    btMasterAddress = mPrefs.getString("BTMaster_Connected","");
                    BluetoothDevice device=null;
                    Boolean bFound = false;
                    if(!btMasterAddress.isEmpty()) {
                        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                        if (!pairedDevices.isEmpty()) {
                            for (BluetoothDevice dev :  pairedDevices) {
                                if(dev.getAddress().equalsIgnoreCase(btMasterAddress)) {
                                    bFound = true;
                                    device = dev;
                                    break;
                                }
                            }
                        }
                    }
                    if(!bFound) {
                        Intent serverIntent = new Intent(activity, BTDeviceListActivity.class);
                        startActivityForResult(serverIntent, 1);
                    }
                    else {
                        if(device!=null)
                            connectDevice(device);
                    }
                }
            }
        }
    }

    private void connectAsMaster(boolean repairDiscoverable)
    {
        Log.v("ZalvevelSQM", "This is master");
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // If the adapter is null, then Bluetooth is not supported
        if (bluetoothAdapter == null) {
            Toast.makeText(activity, 2131820598, Toast.LENGTH_LONG).show();
            return;
        }
        if ((Build.VERSION.SDK_INT >= 23) && (checkSelfPermission("android.permission.BLUETOOTH_CONNECT") == -1) && ((Build.VERSION.SDK_INT >= 31))) {
            String[] currentPermissions = new String[] { "android.permission.BLUETOOTH_CONNECT", "android.permission.BLUETOOTH_SCAN" };
            ActivityCompat.requestPermissions(activity, currentPermissions, 2);
            return;
        }
        // The adapter is renamed before the enabled check, so the name changes even when the user
        // is then asked to turn Bluetooth on.
        String modelName = GlobalDataStore.syncDbPath + " - " + "Master";
        bluetoothAdapter.setName(modelName);
        btDeviceStatus = 1;
        if (!bluetoothAdapter.isEnabled()) {
            Intent disabler = new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE");
            startActivityForResult(disabler, 3);
        }
        else
        {
            // Turning the adapter off and asking to re-enable it goes through the same request
            // code 3 as the disabled case, so both resume in the same result path.
            if (repairDiscoverable)
            {
                bluetoothAdapter.disable();
                Intent disabler = new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE");
                startActivityForResult(disabler, 3);
            }
            else
            {
                // Any previous service is stopped first, so only one instance stays bound to
                // btMessageHandler. start2 runs only while the new service reports state 0.
                if (btConnection != null)
                    btConnection.stop();
                btConnection = new BluetoothService(activity, btMessageHandler);

                if (btConnection.getState() == 0) {
                    btConnection.start2();
                }
            }

            Log.v("ZalvevelSQM", "Bluetooth is OK");
        }
        return;
    }

    private void loadPreferences()
    {
        Logger.log("CyMRegStdYear GetPreferences");
        SharedPreferences sharedPreferences = getSharedPreferences("CyStudentListPrefsFile", Context.MODE_PRIVATE);

        int i = sharedPreferences.getInt("YearClassView", 0);
        GlobalDataStore.yearClassView = i;

        // With spareFlagJ6 set, view mode 3 is downgraded to 1. Any non-zero mode hides the group
        // expand indicator.
        if ((GlobalDataStore.spareFlagJ6) && (GlobalDataStore.yearClassView == 3)) {
            GlobalDataStore.yearClassView = 1;
        }

        if (GlobalDataStore.yearClassView != 0) {
            yearListView.setGroupIndicator(null);
        }

        // btConnected is a boxed Boolean and must be set before this runs; unboxing null throws.
        // While connected, the font scale is pinned to 1.0 and the saved size is ignored.
        if (btConnected) {
            GlobalDataStore.fontScale = 1.0F;
        } else {
            float f = sharedPreferences.getFloat("FontReSizeMode", 1.0F);
            GlobalDataStore.fontScale = f;
        }
        try {
            SharedPreferences.Editor pe = sharedPreferences.edit();
            String theString;
            Date dt = new Date();

            theString = DateUtils.formatDate(dt, false);
            String prefString = sharedPreferences.getString("ShowGenericMeal_Date","");
            // The stored day string is compared case-insensitively. On a new day the generic-meal
            // flag is cleared. apply() updates the in-memory values at once, so the read below
            // already sees false.
            if (!theString.equalsIgnoreCase(prefString)){
                // new day so reset the preference
                pe.putString("ShowGenericMeal_Date",theString);

                pe.putBoolean("ShowGenericMeal",false);
                pe.apply();
            }
            CyMRegMain.unusedBoolean = ((sharedPreferences.getBoolean("ShowGenericMeal", false)) && (GlobalDataStore.genericSchoolMeal));

        } catch (Exception e) {
        }
        updateViewVisibility();

    }

    /**
     * The address comes from the EXTRA_DEVICE_ADDRESS extra set by BTDeviceListActivity. getExtras
     * must return a non-null bundle.
     */
    private void connectDevice(Intent data, boolean secure) {
        Logger.log("CyMRegStdYear connectDevice");
        String address = data.getExtras().getString(BTDeviceListActivity.EXTRA_DEVICE_ADDRESS);
        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
        connectDevice(device);
    }

}
