/*
 * Runs a stock take for the current location. It reads location stock joined with template,
 * supplier, category, photo and any count already stored for the open stock-take set, groups the
 * rows by category into an expandable list, and writes counts back to StockTakeHist. Main-looper
 * handlers start background threads for the database work, then hand off to adapterHandler or
 * dismissHandler, which rebuild the list or close the progress dialog on the UI thread. Static
 * fields carry the entries to save, the copy filter and the removed-item list, the last two
 * persisted in the "CyStockTake" preferences. Completing copies counted quantities into
 * LocationStock, signs off the set and starts a sync.
 */
package com.zalvevel.kit;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvevel.common.CySync;
import com.zalvevel.common.CyWebView;
import com.zalvevel.common.GlobalDataStore;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.UUID;

import app.list2.BaseActivity;
import app.list2.ShiftEntry;
import app.list2.ShiftGroup;
import app.list2.StocktakeAdapter;

import app.util2.CommonUtils;
import app.util2.DateUtils;
import app.util2.Logger;
import app.util2.RequestParams;
import app.util2.Row;

public class CyKitStockTake extends BaseActivity {

    /**
     * Used as the title of menu item 7, which is always shown in the action bar and is disabled.
     */
    public static String menuLabel;
    /**
     * Holds the ShiftEntry objects that saveChanges writes out. onCreate replaces it with a fresh
     * map, and resetState and prepareHistory empty it.
     */
    public static HashMap stockItems = new HashMap();
    /**
     * 0 lists every row. 1 makes loadItems drop rows whose current stock is zero and which have no
     * non-zero count. Menu item 5 toggles between the two.
     */
    public static int filterMode = 0;
    /**
     * Supplier guids joined by commas, persisted as "CopyOldToNewFilter". When loadItems meets an
     * uncounted row, it marks the row checked if its supplier guid occurs as a substring here and
     * the stock guid is not in removedItems.
     */
    public static String copyFilter = "";
    /**
     * Built up by loadItems with a leading comma per new supplier, e.g. "" then ",A" then ",A,B".
     * A guid is skipped when it already occurs as a substring. prepareHistory copies this value
     * into copyFilter.
     */
    public static String supplierGuids = "";
    /**
     * Stock guids tested with String.contains and persisted as "StockTakeRemovedItems". Rows
     * listed here are not auto-checked by the copy filter.
     */
    public static String removedItems = "";
    /**
     * Filled on each load with the guids of listed rows that appear in removedItems.
     * prepareHistory then strips exactly these guids out of removedItems.
     */
    public static ArrayList clearedGuids = new ArrayList();
    /**
     * Assigned in onCreate and again in saveChanges. resetState and prepareHistory call edit() on
     * it, so onCreate must have run before they are called.
     */
    static SharedPreferences prefs;
    private StocktakeAdapter adapter = null;
    private ArrayList groups = new ArrayList();
    private ExpandableListView listView;
    private Activity activity;
    /**
     * Pound-sign total of all loaded rows, passed to each new adapter.
     */
    private String totalAmount = "";
    private TextView totalView;
    /**
     * Sum of the row amounts computed by loadItems. Menu item 9 compares it with the adapter total
     * to tell whether anything changed.
     */
    private double totalValue = 0;
    /**
     * Mirrors whether the category groups are shown expanded. adapterHandler resets it to false
     * after every rebuild, and onPrepareOptionsMenu reads it to title menu item 3.
     */
    private boolean expanded = false;
    /**
     * Guid of the open Lnk_StockTake set, or a fresh UUID when none is open. Every StockTakeHist
     * read and write in this class is scoped to it.
     */
    private String setGuid = "";
    private int setStatus = 0;
    /**
     * True while setGuid is a freshly generated UUID with no Lnk_StockTake row yet.
     * insertStockTakeLink clears it once the link row is written.
     */
    private boolean isNewSet = false;
    private EditText searchBox = null;
    private String filterText = "";
    /**
     * Supplier guid from the "SupplierGuid" intent extra. When non-empty it limits loading and
     * history copying to that supplier and takes precedence over nonFoodFilter.
     */
    private String supplierFilter = "";
    /**
     * From the "isNonFood" extra: 1 keeps NonFood 'true' suppliers, 0 keeps 'false', -1 applies no
     * NonFood condition.
     */
    private int nonFoodFilter = -1;
    private ProgressDialog progressDialog = null;
    /**
     * Set by saveChanges when its transaction throws. finishHandler then only closes the dialog,
     * so the screen stays open instead of finishing or completing.
     */
    private boolean saveFailed = false;

    /**
     * Signs off a set for the current location without a transaction, running three statements in
     * order and then resetState. An exception is only logged, so any statements that already ran
     * stay applied. Unlike completeStockTake, it zeroes every row of the location rather than only
     * rows with positive stock, and it starts no sync.
     */
    public static void completeLocation(String setGuid) {

        try {
            // Zeroing comes first so that any stock with no count in the set ends at zero once the
            // counted values are copied over. Rec_Status '-1' becomes '4' and other values are
            // kept.
            String sql = "UPDATE LocationStock SET UnitsInStock = 0.0000 ," +
                    " Rec_Status = CASE WHEN Rec_Status = '-1' THEN '4' ELSE Rec_Status END " +
                    " WHERE LocationGuid = '" + GlobalDataStore.currentLocationGuid + "'";
            GlobalDataStore.database.execute(sql);

            // The correlated subquery takes the counted UnitsInStock for each stock guid, and the
            // EXISTS clause limits the update to rows that have such a history row. Without it,
            // rows with no count would be set to NULL instead of keeping the zero from the
            // previous step.
            sql = "UPDATE LocationStock SET Rec_Status = CASE WHEN LocationStock.Rec_Status = '-1' THEN '4' ELSE LocationStock.Rec_Status END, UnitsInStock = " +
                    "(SELECT UnitsInStock FROM StockTakeHist WHERE SetGuid = '" + setGuid +
                    "' AND StockTakeHist.Rec_Status <> '5' AND StockTakeHist.StockGuid = LocationStock.StockGuid) " +
                    "WHERE EXISTS (SELECT 1 FROM StockTakeHist WHERE SetGuid = '" + setGuid +
                    "' AND StockTakeHist.Rec_Status <> '5' AND StockTakeHist.StockGuid = LocationStock.StockGuid) AND LocationGuid = '" + GlobalDataStore.currentLocationGuid + "'";
            GlobalDataStore.database.executeStatement(sql);

            // Sets StatusId 4 and stamps SignoffDate. loadItems only opens sets with StatusId 2,
            // so the next load starts a new set.
            sql = "UPDATE Lnk_StockTake SET StatusId = 4 " +
                    ", SignoffDate = '" + DateUtils.getNowIso() + "', " +
                    "Rec_Status = CASE WHEN Rec_Status = '-1' THEN '4' ELSE Rec_Status END " +
                    " WHERE SetGuid = '" + setGuid + "'";
            GlobalDataStore.database.execute(sql);
            // Clears the persisted copy filter and removed items, the static strings and
            // stockItems. It relies on prefs having been assigned.
            resetState();
        } catch (Exception e) {
            Log.v("ZalvevelSQM", "Location Complete StockTake - " + e.getMessage());
        }
    }

    /**
     * Copy-old-to-new path. prepareHistory must run before loadItems so the freshly copied history
     * rows come back as counts. It uses the setGuid and isNewSet left by the previous load, which
     * onCreate always starts.
     */
    final Handler resetHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            Thread thread = new Thread(new Runnable() {
                public void run() {
                    prepareHistory();
                    loadItems(filterMode);
                    // If the groups were expanded, the expand calls are posted to the UI thread
                    // ahead of the adapterHandler message.
                    if (expanded && groups != null) {
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                for (int i = 0; i < adapter.groups.size(); i++) {
                                    listView.expandGroup(i);
                                }
                            }
                        });
                    }
                    adapterHandler.sendEmptyMessage(0);
                }
            });
            thread.setPriority(Thread.MAX_PRIORITY);
            thread.start();
        }
    };

    /**
     * Plain reload: loadItems runs on a new thread, then adapterHandler rebuilds the list on the
     * main thread.
     */
    final Handler loadHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            Thread thread = new Thread(new Runnable() {
                public void run() {
                    loadItems(filterMode);
                    adapterHandler.sendEmptyMessage(0);
                }
            });
            thread.setPriority(Thread.MAX_PRIORITY);
            thread.start();
        }
    };

    /**
     * Builds a new adapter from the current groups and totalAmount each time, so the list shows
     * whatever loadItems last produced. Any progress dialog is closed afterwards.
     */
    final Handler adapterHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            adapter = null;
            adapter = new StocktakeAdapter(activity, groups, totalAmount, listView);
            adapter.refreshAll();

            listView.setAdapter(adapter);
            // A fresh adapter starts with its groups collapsed, so the flag goes back to false to
            // keep the expand/collapse menu title in step.
            expanded = false;

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    };

    private TextWatcher searchWatcher = new TextWatcher() {
        public void afterTextChanged(Editable s) {

            // Filters only when the box is empty or holds at least two characters. Typing "b"
            // leaves the list alone, "be" filters it, and clearing the box passes an empty string
            // that restores the full list.
            if (adapter != null && (searchBox.getText().toString().length() == 0 || searchBox.getText().toString().length() > 1)) {
                adapter.getFilter().filter(s);
                // Marks the groups as expanded, which makes onPrepareOptionsMenu offer the
                // collapse title.
                expanded = true;
            }
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }
    };

    final Handler dismissHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    };

    /**
     * msg.what chooses the action: 0 saves and finishes, and any other value saves, completes the
     * stock take and reloads. saveChanges runs first on the background thread in both cases, so
     * completion never reads unsaved counts.
     */
    final Handler finishHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            final int action = msg.what;
            Thread thread = new Thread(new Runnable() {
                public void run() {
                    saveChanges();
                    if (saveFailed) {
                        dismissHandler.sendEmptyMessage(0);
                    } else if (action == 0) {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        // The 999 result is passed on to the caller only when the global
                        // pendingCount holds that value.
                        if (GlobalDataStore.pendingCount == 999) {
                            activity.setResult(999);
                        }
                        activity.finish();
                    } else {
                        // completeStockTake starts the sync screen, and the reload that follows
                        // rebuilds this list against a new set.
                        completeStockTake();
                        loadHandler.sendEmptyMessage(0);
                    }
                }

            });
            thread.setPriority(Thread.MAX_PRIORITY);
            thread.start();
        }
    };

    /**
     * Rebuilds groups, totals and the set state from the database. It first finds or creates the
     * set, then builds a joined query with the active filters. It optionally drops empty rows,
     * then walks the rows in category order to make one ShiftGroup per category and one ShiftEntry
     * per stock item. The load argument is filterMode, where 1 removes empty rows.
     */
    private void loadItems(int load) {

        Row row;
        String sql;
        String filter;
        ArrayList rows = null;
        ArrayList children = new ArrayList();
        String moduleName = "";
        String nf = "";

        Log.v("ZalvevelSQM", "Start");

        // Emptied on every load, so it lists only the removed items that are visible in this load.
        clearedGuids.clear();

        // The open set is the first link row for the location with StatusId 2 whose Rec_Status is
        // not '5'.
        sql = "SELECT SetGuid, Rec_Status FROM Lnk_StockTake WHERE LocationGuid = '" + GlobalDataStore.currentLocationGuid + "' " + "AND StatusId = 2 AND Rec_Status <> '5'";
        setGuid = "";
        setStatus = 0;
        rows = GlobalDataStore.database.query(sql);
        if (!rows.isEmpty()) {
            row = (Row) rows.get(0);
            setGuid = row.getValue("SetGuid");
            if (setGuid == null) {
                setGuid = "";
            } else {
                try {
                    // An unparsable status leaves setStatus at 0.
                    setStatus = Integer.parseInt(row.getValue("Rec_Status"));
                } catch (Exception e) {
                }
            }
        }

        isNewSet = false;
        // With no open set, a new UUID is used. No Lnk_StockTake row exists for it until
        // saveChanges saves something or prepareHistory runs.
        if (setGuid.length() == 0) {
            setGuid = UUID.randomUUID().toString();
            isNewSet = true;
        }

        // A supplier filter goes into the WHERE clause. A NonFood condition goes into the
        // Ref_Manufacturer join instead, which drops stock from other suppliers because that join
        // is inner.
        if (supplierFilter.length() > 0) {
            filter = " AND LocationStock.SupplierGuid = '" + CommonUtils.escapeSql(supplierFilter) + "' ";
        } else if (nonFoodFilter == 1) {
            nf = "AND NonFood = 'true' ";
            filter = "";
        } else if (nonFoodFilter == 0) {
            filter = "";
            nf = "AND NonFood = 'false' ";
        } else {
            nf = "";
            filter = "";

        }

        // With pinBypass set, only LocationStock rows with StatusId 1 are listed.
        if (GlobalDataStore.pinBypass) {
            filter += "AND LocationStock.StatusId = 1 ";
        }


        sql = "SELECT LocationStock.StockGuid, StockTemplateMain.Name, Ref_StockCategory.Description AS CateDesc, '0' AS UIStatus, PricedIn, LocationStock.SupplierGuid, StockTemplateMain.QuantityPerUnit, LocationStock.Note AS LNote, StockTakeHist.Rec_Status AS HistRec_Status, LocationStock.UnitPrice, LocationStock.ReorderLevel, LocationStock.UnitsOnOrder, StockTakeHist.UnitsInStock AS NewStock, LocationStock.UnitsInStock, '' AS CurrentStock, 0 AS StockTaken, LocationStock.Rec_Status, StockTemplateMain.UnitsPerPack, StockTemplateMain.PortionsPerPack, ";
        sql += "Ref_Manufacturer.Description AS Supplier, '0' AS IsHeader, LocationStock.SupplierGuid, Lnk_StockPhotos.Photo, StockTemplateMain.Code, LocationStock.UnitsOnOpenOrder, LocationStock.CurrentOrderGuid, LocationStock.CategoryGuid, Ref_Manufacturer.NonFood ";
        sql += "FROM LocationStock INNER JOIN StockTemplateMain ON StockTemplateMain.StockGuid = LocationStock.StockGuid ";
        sql += "INNER JOIN Ref_Manufacturer ON Ref_Manufacturer.ManufacturerGuid = LocationStock.SupplierGuid AND Ref_Manufacturer.Type = 5 " + nf + " ";
        sql += "INNER JOIN Ref_StockCategory ON Ref_StockCategory.CategoryGuid = LocationStock.CategoryGuid ";
        sql += "LEFT OUTER JOIN Lnk_StockPhotos ON StockTemplateMain.StockGuid = Lnk_StockPhotos.StockGuid ";
        // The left join to this set's history leaves NewStock null for stock not yet counted, and
        // that null is how uncounted rows are told apart further down.
        sql += "LEFT OUTER JOIN StockTakeHist ON StockTakeHist.SetGuid = '" + setGuid + "' AND StockTakeHist.StockGuid = LocationStock.StockGuid AND StockTakeHist.Rec_Status <> 5 ";
        // Discontinued stock is listed only while its stock rounds above zero at two decimals.
        sql += "WHERE ((LocationStock.Discontinued = 0) OR (LocationStock.Discontinued = 1 AND CAST(LocationStock.UnitsInStock AS DECIMAL(12,2)) > 0)) AND LocationStock.locationGuid = '" + GlobalDataStore.currentLocationGuid + "' " + filter;
        // Ordering by category first is required, because the grouping loop starts a new group
        // each time the category guid changes. Any other order would split a category into several
        // groups.
        sql += "ORDER BY LOWER(Ref_StockCategory.Description), LOWER(StockTemplateMain.Name)";

        rows = GlobalDataStore.database.query(sql);
        children = new ArrayList();
        totalValue = 0;
        if (!rows.isEmpty()) {

            //remove all items without units in stock
            ArrayList temp = new ArrayList();
            // A row is dropped when UnitsInStock parses to exactly 0 and NewStock is null or 0.
            // Rows with a null UnitsInStock are kept. Rows are gathered first and removed
            // afterwards so the list is not changed while it is being iterated.
            if (load == 1) {
                temp.clear();
                for (Iterator iterator = rows.iterator(); iterator.hasNext(); ) {
                    row = (Row) iterator.next();
                    moduleName = row.getValue("UnitsInStock");
                    if (moduleName != null && Double.parseDouble(moduleName) == 0) {
                        moduleName = row.getValue("NewStock");
                        if (moduleName == null || Double.parseDouble(moduleName) == 0) {
                            temp.add(row);
                        }
                    }

                }

                for (Iterator iterator = temp.iterator(); iterator.hasNext(); ) {
                    row = (Row) iterator.next();
                    rows.remove(row);
                }
            }

            // stockTakeTotal counts the rows that survived filtering, and countedLines counts
            // those found already counted below. Menu item 9 warns when the two differ.
            GlobalDataStore.stockTakeTotal = rows.size();
            GlobalDataStore.countedLines = 0;

            if (groups != null) {
                groups.clear();
                groups = null;
            }
            groups = new ArrayList();

            // A group is added to groups only when a row with a different category guid arrives
            // and the current group has a non-empty guid. The last group is added after the loop.
            // For categories A, A, B, the group A with two entries is added when B is reached, and
            // B is added at the end.
            ShiftGroup g = new ShiftGroup();
            for (Iterator iterator = rows.iterator(); iterator.hasNext(); ) {
                row = (Row) iterator.next();

                if (!g.guid.equalsIgnoreCase(row.getValue("CategoryGuid"))) {
                    if (g.guid.length() > 0) {
                        g.shifts = children;
                        groups.add(g);
                    }

                    g = new ShiftGroup();
                    g.guid = row.getValue("CategoryGuid");
                    g.name = row.getValue("CateDesc");

                    children = new ArrayList();
                }

                // Stock fields are stored in the ShiftEntry fields as follows: staffGuid holds
                // StockGuid, timeSheetGuid the name, note the code, status the supplier guid,
                // payPerHourRaw the category guid and payRate the unit price. saveChanges reads
                // them back under the same names.
                ShiftEntry child = new ShiftEntry();
                child.staffGuid = row.getValue("StockGuid");
                child.timeSheetGuid = row.getValue("Name");
                child.note = row.getValue("Code");
                child.status = row.getValue("SupplierGuid");

                // The substring test adds each supplier once, so ",A" is not extended with a
                // second A.
                if (!CyKitStockTake.supplierGuids.contains(child.status)) {
                    CyKitStockTake.supplierGuids = supplierGuids + "," + child.status;
                }

                if (removedItems.contains(child.staffGuid)) {
                    clearedGuids.add(child.staffGuid);
                }

                child.title = row.getValue("Supplier");
                child.payPerHourRaw = row.getValue("CategoryGuid");
                child.roleGuidRaw = row.getValue("CateDesc");
                child.roleTitle = row.getValue("QuantityPerUnit");
                child.payRate = row.getValue("UnitPrice");
                child.startTime = row.getValue("LNote");
                child.startMinute = -1;

                // An unparsable Rec_Status leaves recStatus at its default.
                try {
                    child.recStatus = Integer.parseInt(row.getValue("Rec_Status"));
                } catch (Exception e) {
                }

                moduleName = row.getValue("PricedIn");
                if (moduleName != null && moduleName.length() > 0) {
                    try {
                        child.count = Integer.parseInt(row.getValue("PricedIn"));
                    } catch (Exception e) {
                    }
                }

                // UnitsPerPack "12.00" becomes "12", while "12.50" is kept as it is. A missing
                // value gives "1".
                moduleName = row.getValue("UnitsPerPack");
                child.divisor = "1";
                if (moduleName != null && moduleName.length() > 0) {
                    child.divisor = moduleName.replace(".00", "");
                }

                // Stock is stored per pack. In unit mode it is multiplied by the divisor, so 2
                // packs of 12 show as 24.
                moduleName = row.getValue("UnitsInStock");
                if (moduleName != null && moduleName.length() > 0) {
                    child.units = Double.parseDouble(moduleName);
                    if (GlobalDataStore.stockTakeInUnits) {
                        child.units = child.units * child.getDivisor();
                    }
                }

                // extraAmount gets the same converted starting stock as units, so the two values
                // can diverge later while one keeps the loaded figure.
                moduleName = row.getValue("UnitsInStock");
                if (moduleName != null && moduleName.length() > 0) {
                    child.extraAmount = Double.parseDouble(moduleName);
                    if (GlobalDataStore.stockTakeInUnits) {
                        child.extraAmount = child.extraAmount * child.getDivisor();
                    }
                }

                moduleName = row.getValue("ReorderLevel");
                if (moduleName != null && moduleName.length() > 0) {
                    // Integer.parseInt accepts only whole-number text such as "5".
                    child.rowIndex = Integer.parseInt(moduleName);
                }

                moduleName = row.getValue("UnitsOnOrder");
                if (moduleName != null && moduleName.length() > 0) {
                    child.sortOrder = Integer.parseInt(moduleName);
                }

                moduleName = row.getValue("PortionsPerPack");
                child.extraText = "1";
                if (moduleName != null && moduleName.length() > 0) {
                    child.extraText = moduleName.replace(".00", "");
                }

                // For a new set no row can be counted yet, so the whole history check is skipped.
                if (!isNewSet) {
                    moduleName = row.getValue("NewStock");
                    if (moduleName != null) {
                        try {
                            // hours keeps the count as stored, per pack. extraTotal holds the
                            // value as shown, multiplied by the divisor in unit mode. The history
                            // status seeds both priority and sortKey, so saveChanges treats these
                            // rows as existing and updates rather than inserts.
                            child.hours = Double.parseDouble(moduleName);
                            if (GlobalDataStore.stockTakeInUnits) {
                                child.extraTotal = child.hours * child.getDivisor();
                            } else {
                                child.extraTotal = child.hours;
                            }
                            child.checked = true;
                            child.priority = child.sortKey = Integer.parseInt(row.getValue("HistRec_Status"));
                            GlobalDataStore.countedLines++;
                        } catch (Exception e) {
                        }
                    } else {
                        // An uncounted row is pre-checked when its supplier is in the copy filter
                        // and the item was not removed. It is also counted toward countedLines,
                        // but it gets no quantity.
                        if (copyFilter.contains(child.status) && !removedItems.contains(child.staffGuid)) {
                            child.checked = true;
                            GlobalDataStore.countedLines++;
                        }
                    }
                }

                // Each amount is rounded to four decimals before it is added, so 1.23456
                // contributes 1.2346. A string that fails to parse back is skipped.
                moduleName = String.format("%1.4f", child.computeAmount());
                try {
                    totalValue += Double.parseDouble(moduleName);
                } catch (Exception e) {
                }

                moduleName = row.getValue("Photo");
                child.sourceId = "";
                if (moduleName != null && moduleName.length() > 0) {
                    child.sourceId = moduleName;
                }

                children.add(child);
            }
            g.shifts = children;
            groups.add(g);
            // Formatted with two decimals after a pound sign, e.g. 152.3 gives "£152.30". This
            // runs only when the query returned rows.
            totalAmount = "\u00a3" + String.format("%1.2f", totalValue);
        }

        Log.v("ZalvevelSQM", "End");
    }

    /**
     * Abandons a set in four steps. Link and history rows with Rec_Status 3 are deleted. Remaining
     * link rows get Rec_Status 5. Remaining history rows are moved to another SetGuid with
     * Rec_Status -1. Because the link row no longer passes the Rec_Status <> '5' test, the next
     * loadItems creates a new set. Failures are only logged.
     */
    public static void removeLinkStockTake(String setGuid) {
        try {
            String sql = "DELETE FROM Lnk_StockTake WHERE SetGuid = '" + setGuid + "' AND Rec_Status = 3";
            GlobalDataStore.database.execute(sql);

            // Deleting first means the later updates touch only rows whose Rec_Status was not 3.
            sql = "DELETE FROM StockTakeHist WHERE SetGuid = '" + setGuid + "' AND Rec_Status = 3";
            GlobalDataStore.database.execute(sql);

            sql = "UPDATE Lnk_StockTake SET Rec_Status = 5 WHERE SetGuid = '" + setGuid + "'";
            GlobalDataStore.database.execute(sql);

            sql = "UPDATE StockTakeHist SET Rec_Status = -1, SetGuid = '00000000-0000-0000-0000-000000000000' WHERE SetGuid = '" + setGuid + "'";
            GlobalDataStore.database.execute(sql);

        } catch (Exception e) {
            Log.v("ZalvevelSQM", "RemoveLinkStockTake - " + e.getMessage());
        }
    }

    /**
     * Writes the entries in stockItems to StockTakeHist inside one transaction. Only entries with
     * priority above 0 are handled. Checked entries with priority 3 are inserted or updated,
     * checked ones with 4 are updated with Rec_Status 4, other priorities are skipped, and
     * unchecked ones are withdrawn. It also persists removedItems and sets result 13 when any
     * statement ran.
     */
    private void saveChanges() {

        ShiftEntry entry;
        int saved = 0;
        String unitsP;
        ArrayList inserted = new ArrayList();
        saveFailed = false;

        // Quantities are written with at most four decimals and no trailing zeros: 2.5 gives
        // "2.5", 3.0 gives "3", 1.234567 gives "1.2346".
        DecimalFormat df = new DecimalFormat("0.####");

        try {
            GlobalDataStore.database.database.beginTransaction();

            String sql;
            for (Iterator iterator = stockItems.values().iterator(); iterator.hasNext(); ) {
                entry = (ShiftEntry) iterator.next();
                if (entry.priority > 0) {
                    if (entry.checked) {
                        switch (entry.priority) {
                            case 3:
                                // sortKey 0 means no history row exists yet, so one is inserted
                                // with Rec_Status 3 and a new Rec_Id. Setting sortKey to 3
                                // afterwards makes later saves update the same row instead of
                                // inserting a duplicate.
                                if (entry.sortKey == 0) {
                                    unitsP = df.format(entry.hours);
                                    sql = "INSERT INTO StockTakeHist (SetGuid, StockGuid, LocationGuid, SupplierGuid, CategoryGuid, UnitPrice, UnitsInStock, UnitsOnOrder, ReorderLevel, UnitsOnOpenOrder, Discontinued, ModifiedOn, Rec_Status, Rec_Id) " +
                                            "VALUES('" + setGuid + "', '" + entry.staffGuid + "', '" + GlobalDataStore.currentLocationGuid + "', '" + entry.status + "', '" + entry.payPerHourRaw +
                                            "', '" + entry.payRate + "', '" +
                                            unitsP + "', '" +
                                            entry.sortOrder + "', '" + entry.rowIndex + "', 0, 0, '" +
                                            DateUtils.getNowIso() + "', 3, '" +
                                            UUID.randomUUID().toString() + "')";
                                    entry.sortKey = 3;
                                    inserted.add(entry);
                                } else {
                                    unitsP = df.format(entry.hours);
                                    sql = "UPDATE StockTakeHist SET UnitsInStock = '" +
                                            unitsP + "' WHERE SetGuid = '" + setGuid + "' AND StockGuid = '" + entry.staffGuid + "'";
                                }
                                saved++;
                                GlobalDataStore.database.execute(sql);
                                break;
                            case 4:
                                unitsP = df.format(entry.hours);
                                sql = "UPDATE StockTakeHist SET UnitsInStock = '" + unitsP +
                                        "', Rec_Status = 4 WHERE SetGuid = '" + setGuid +
                                        "' AND StockGuid = '" + entry.staffGuid + "'";
                                saved++;
                                GlobalDataStore.database.execute(sql);
                                break;
                        }
                    } else {
                        saved++;
                        sql = "DELETE FROM StockTakeHist WHERE SetGuid = '" + setGuid + "' AND StockGuid = '" + entry.staffGuid + "' AND Rec_Status = 3";
                        GlobalDataStore.database.execute(sql);

                        sql = "UPDATE StockTakeHist SET Rec_Status = 5 WHERE SetGuid = '" + setGuid + "' AND StockGuid = '" + entry.staffGuid + "'";
                        GlobalDataStore.database.execute(sql);
                    }
                }
            }

            // The link row for a new set is written only if something was saved. Because it is
            // inside the same transaction, it rolls back together with the counts.
            if (isNewSet) {
                if (saved != 0) {
                    insertStockTakeLink();
                }
            }

            GlobalDataStore.database.database.setTransactionSuccessful();
        } catch (Exception e) {
            Log.v("ZalvevelSQM", "Complete StockTake - " + e.getMessage());
            // Rolled back, so the rows inserted here are inserted again by the next save
            saveFailed = true;
            // Resetting sortKey keeps the insert path for these entries, since their rows no
            // longer exist after the rollback.
            for (Iterator iterator = inserted.iterator(); iterator.hasNext(); ) {
                ((ShiftEntry) iterator.next()).sortKey = 0;
            }
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(activity, "Counts could not be saved", Toast.LENGTH_LONG).show();
                }
            });
        } finally {
            // endTransaction commits only if setTransactionSuccessful was reached. Otherwise every
            // statement in the loop is undone.
            GlobalDataStore.database.database.endTransaction();
        }

        // removedItems is persisted whether or not the save succeeded.
        prefs = getSharedPreferences("CyStockTake", MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putString("StockTakeRemovedItems", removedItems);
        ed.apply();

        if (saved != 0) {
            activity.setResult(13);
        }
    }

    /**
     * Completes the open set in one transaction. Stock above zero is zeroed, counted quantities
     * are copied in, and the set is signed off. After that, quantity changes are optionally
     * logged, state is reset, and CySync starts with AutoSync true. Runs on the finishHandler
     * thread after saveChanges.
     */
    private void completeStockTake() {
        try {
            GlobalDataStore.database.database.beginTransaction();

            // Only rows with stock above zero at two decimals are zeroed. Rows already at zero
            // keep their Rec_Status.
            String sql = "UPDATE LocationStock SET UnitsInStock = 0.0000, " +
                    "Rec_Status = CASE WHEN Rec_Status = '-1' THEN '4' ELSE Rec_Status END WHERE LocationGuid = '" +
                    GlobalDataStore.currentLocationGuid + "' AND (CAST(LocationStock.UnitsInStock AS DECIMAL(12,2)) > 0)";
            GlobalDataStore.database.execute(sql);

            // The EXISTS guard limits the copy to stock counted in this set, excluding rows with
            // Rec_Status '5', so uncounted stock keeps the zero from the previous step.
            sql = "UPDATE LocationStock SET UnitsInStock = " +
                    "(SELECT UnitsInStock FROM StockTakeHist WHERE SetGuid = '" + setGuid +
                    "' AND StockTakeHist.Rec_Status <> '5' AND StockGuid = LocationStock.StockGuid), " +
                    "Rec_Status = CASE WHEN Rec_Status = '-1' THEN '4' ELSE Rec_Status END " +
                    "WHERE EXISTS (SELECT 1 FROM StockTakeHist WHERE SetGuid = '" + setGuid +
                    "' AND StockTakeHist.Rec_Status <> '5' AND StockGuid = LocationStock.StockGuid) AND LocationGuid = '" + GlobalDataStore.currentLocationGuid + "'";
            GlobalDataStore.database.execute(sql);

            sql = "UPDATE Lnk_StockTake SET StatusId = 4 " +
                    ", SignoffDate = '" + DateUtils.getNowIso() + "', " +
                    "Rec_Status = CASE WHEN Rec_Status = '-1' THEN '4' ELSE Rec_Status END " +
                    " WHERE SetGuid = '" + setGuid + "'";
            GlobalDataStore.database.execute(sql);

            // Success is marked before logging and resetState, so an exception thrown after this
            // point still lets endTransaction commit the three updates.
            GlobalDataStore.database.database.setTransactionSuccessful();

            if (GlobalDataStore.locationStockEventLogging) {
                // Every location row with Rec_Status '4' is logged with its current quantity and
                // code 6. The query runs while the transaction is still open.
                sql = "SELECT UnitsInStock, StockGuid FROM LocationStock WHERE Rec_Status = '4' AND LocationGuid = '" + GlobalDataStore.currentLocationGuid + "' ";
                ArrayList zeroRows = GlobalDataStore.database.query(sql);
                String stockGuid = "";
                for (Iterator iterator = zeroRows.iterator(); iterator.hasNext(); ) {
                    Row row = (Row) iterator.next();
                    stockGuid = row.getValue("StockGuid");
                    sql = row.getValue("UnitsInStock");
                    GlobalDataStore.logQuantityChange(GlobalDataStore.currentLocationGuid, stockGuid, Double.parseDouble(sql), 6);
                }
            }

            resetState();

            Bundle b = new Bundle();
            b.putBoolean("AutoSync", true);
            Intent intent = new Intent(activity, CySync.class);
            intent.putExtras(b);
            // The sync screen is started with request code 550.
            activity.startActivityForResult(intent, 550);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            GlobalDataStore.database.database.endTransaction();
        }
    }

    /**
     * Clears both persisted keys and the in-memory copy filter, supplier list, removed items and
     * pending entries. It needs the static prefs to be set.
     */
    public static void resetState() {
        SharedPreferences.Editor ed = prefs.edit();
        ed.putString("CopyOldToNewFilter", "");
        ed.putString("StockTakeRemovedItems", "");
        ed.apply();

        copyFilter = "";
        supplierGuids = "";
        removedItems = "";

        stockItems.clear();
    }

    /**
     * Copy-old-to-new. Existing history in scope is withdrawn, then every LocationStock row in
     * scope with stock above zero is copied into StockTakeHist as a count equal to its current
     * stock. Scope is one supplier, or one NonFood value, or the whole set. Afterwards it persists
     * the copy filter and prunes removedItems.
     */
    private void prepareHistory() {

        String sql;
        String supplierSql = "";
        String nonFoodSql = "";
        String nonFood = "";

        stockItems.clear();
        GlobalDataStore.countedLines = 0;

        try {
            // For a supplier filter, that supplier's rows with Rec_Status 3 are deleted and its
            // other rows are marked 5, so only that supplier's counts are replaced.
            if (supplierFilter.length() > 0) {
                sql = "DELETE FROM StockTakeHist WHERE StockTakeHist.SetGuid = '" + setGuid + "' AND StockTakeHist.Rec_Status = 3" +
                        " AND StockTakeHist.SupplierGuid = '" + CommonUtils.escapeSql(supplierFilter) + "'";
                GlobalDataStore.database.execute(sql);

                sql = "UPDATE StockTakeHist SET Rec_Status = 5 WHERE StockTakeHist.SetGuid = '" + setGuid + "' AND StockTakeHist.SupplierGuid = '" + CommonUtils.escapeSql(supplierFilter) + "'";
                GlobalDataStore.database.execute(sql);

                supplierSql = " AND LocationStock.SupplierGuid = '" + CommonUtils.escapeSql(supplierFilter) + "' ";
            } else {
                if (nonFoodFilter == 1) {
                    nonFoodSql = "AND NonFood = 'true' ";
                    nonFood = "true";
                } else if (nonFoodFilter == 0) {
                    nonFoodSql = "AND NonFood = 'false' ";
                    nonFood = "false";
                }

                if (nonFood.length() > 0) {

                    // Deletes rows with Rec_Status 3 whose stock guid belongs to a supplier with
                    // the chosen NonFood value, then marks the remaining rows for those guids as
                    // 5.
                    sql = "DELETE FROM StockTakeHist WHERE StockTakeHist.SetGuid = '" + setGuid + "' AND StockTakeHist.StockGuid IN " +
                            "(SELECT S.StockGuid FROM StockTakeHist S INNER JOIN Ref_Manufacturer M ON S.SupplierGuid = M.ManufacturerGuid AND M.NonFood = '" +
                            nonFood + "' WHERE S.SetGuid = '" + setGuid + "' AND StockTakeHist.Rec_Status = 3)";
                    GlobalDataStore.database.execute(sql);

                    sql = "UPDATE StockTakeHist SET Rec_Status = 5 WHERE SetGuid = '" + setGuid + "' AND StockGuid IN " +
                            "(SELECT S.StockGuid FROM StockTakeHist S INNER JOIN Ref_Manufacturer M ON S.SupplierGuid = M.ManufacturerGuid AND M.NonFood = '" +
                            nonFood + "' WHERE S.SetGuid = '" + setGuid + "' )";
                    GlobalDataStore.database.execute(sql);
                } else {
                    // With no filter, the whole set is withdrawn the same way.
                    sql = "DELETE FROM StockTakeHist WHERE StockTakeHist.SetGuid = '" + setGuid + "' AND StockTakeHist.Rec_Status = 3 ";
                    GlobalDataStore.database.execute(sql);

                    sql = "UPDATE StockTakeHist SET Rec_Status = 5 WHERE StockTakeHist.SetGuid = '" + setGuid + "' ";
                    GlobalDataStore.database.execute(sql);
                }
            }

            // A new set gets its link row before the history rows are copied in.
            if (isNewSet) {
                insertStockTakeLink();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The StatusId condition is added only after the withdrawal, so it narrows the copy but
        // not the rows cleared above.
        if (GlobalDataStore.pinBypass) {
            supplierSql += "AND LocationStock.StatusId = 1 ";
        }

        try {
            // The INSERT ... SELECT writes Rec_Status 3 and an empty Rec_Id for every copied row.
            // The follow-up loop then gives each of them its own UUID, which a single set-based
            // insert could not do.
            sql = "SELECT '" + setGuid + "', LocationStock.StockGuid, LocationStock.LocationGuid, LocationStock.SupplierGuid, LocationStock.CategoryGuid, LocationStock.UnitPrice, LocationStock.UnitsInStock, LocationStock.UnitsOnOrder, LocationStock.ReorderLevel, 0,0,'" +
                    DateUtils.getNowIso() + "', 3, '' FROM LocationStock INNER JOIN Ref_Manufacturer ON Ref_Manufacturer.ManufacturerGuid = LocationStock.SupplierGuid AND Ref_Manufacturer.Type = 5 " + nonFoodSql +
                    " WHERE (CAST(LocationStock.UnitsInStock AS DECIMAL(12,2)) > 0) AND LocationStock.locationGuid = '" + GlobalDataStore.currentLocationGuid + "' " + supplierSql + ";";

            String sql2 = "INSERT INTO StockTakeHist (SetGuid, StockGuid, LocationGuid, SupplierGuid, CategoryGuid, UnitPrice, UnitsInStock, UnitsOnOrder, ReorderLevel, UnitsOnOpenOrder, Discontinued, ModifiedOn, Rec_Status, Rec_Id) " + sql;
            GlobalDataStore.database.execute(sql2);

            sql2 = "SELECT StockGuid FROM StockTakeHist WHERE SetGuid = '" + setGuid + "' AND Rec_id = ''";
            ArrayList rows = GlobalDataStore.database.query(sql2);

            Row row;
            if (!rows.isEmpty()) {
                for (Iterator iterator = rows.iterator(); iterator.hasNext(); ) {
                    row = (Row) iterator.next();
                    // Limiting the update to an empty Rec_Id and Rec_Status '3' means rows already
                    // given an id are not touched again.
                    sql2 = "UPDATE StockTakeHist SET Rec_Id = '" + UUID.randomUUID().toString() + "' WHERE StockGuid = '" + row.getValue("StockGuid") + "' AND SetGuid = '" + setGuid + "' AND Rec_id = '' AND Rec_Status = '3'";
                    GlobalDataStore.database.execute(sql2);
                }
                rows.clear();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        SharedPreferences.Editor ed = prefs.edit();
        ed.putString("CopyOldToNewFilter", supplierGuids);
        ed.apply();
        // Every supplier seen on the last load becomes the copy filter, so their uncounted rows
        // are shown pre-checked on reload.
        copyFilter = supplierGuids;

        if (!clearedGuids.isEmpty()) {
            for (Iterator<String> iter = clearedGuids.iterator(); iter.hasNext();
            ) {
                // Each guid is removed as a substring, and the separators around it stay in the
                // string.
                removedItems = removedItems.replace(iter.next(), "");
            }
        }
        // Result 13 is what onActivityResult treats as a reason to reload.
        setResult(13);
    }

    /**
     * Shows a non-cancelable progress dialog, then hands status to finishHandler as msg.what: 0
     * saves and closes, 1 saves and completes.
     */
    private void startAction(int status) {

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.progress_working));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.show();
        finishHandler.sendEmptyMessage(status);
    }

    /**
     * Creates the link row for the current set with StatusId 2, the value loadItems looks for, so
     * the same set is reopened on the next load. Rec_Id repeats the set guid. The user guid is the
     * alternate one when pinChangeAllowed is set. Clearing isNewSet stops a second insert.
     */
    private void insertStockTakeLink() {

        try {
            String sql = "INSERT INTO Lnk_StockTake (SetGuid,Rec_Id,LocationGuid,StatusId,AssignedDateTime,UserGuid,DurationStartDate," +
                    "UserFullName,ModifiedOn,Rec_Status) VALUES ('" + setGuid + "','" + setGuid + "','" + GlobalDataStore.currentLocationGuid + "',2,'" + DateUtils.getNowIso() + "','" +
                    ((GlobalDataStore.pinChangeAllowed) ? GlobalDataStore.alternateUserGuid : GlobalDataStore.userGuid) + "','" + DateUtils.getNowIso() + "','" + CommonUtils.escapeSql(GlobalDataStore.userFullName) + "','" + DateUtils.getNowIso() + "',3)";
            GlobalDataStore.database.execute(sql);
            setStatus = 3;
            isNewSet = false;
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Re-registers this screen globally after returning from another activity.
        GlobalDataStore.currentActivity2 = this;
        GlobalDataStore.checkInModuleUsage(150);
        // 999 saves and closes with the same code. 13 reloads unless the request code was 99. 12
        // always reloads.
        if (resultCode == 999) {
            saveChanges();
            activity.setResult(999);
            activity.finish();
        } else if (resultCode == 13) {
            if (requestCode != 99) {
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.progress_working));
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(false);
                progressDialog.show();
                loadHandler.sendEmptyMessage(0);
            }
        } else if (resultCode == 12) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.progress_working));
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.show();
            loadHandler.sendEmptyMessage(0);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The saved copy filter seeds supplierGuids so suppliers found by later loads extend it
        // rather than replace it.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.kit_stock_take);

        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_bar_stocktake);

        prefs = getSharedPreferences("CyStockTake", MODE_PRIVATE);
        copyFilter = prefs.getString("CopyOldToNewFilter", "");
        supplierGuids = copyFilter;
        removedItems = prefs.getString("StockTakeRemovedItems", "");

        searchBox = (EditText) findViewById(R.id.search_box);
        searchBox.addTextChangedListener(searchWatcher);

        final InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        findViewById(R.id.clear_search).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                searchBox.setText("");
                // Clearing the text fires the watcher with an empty string, which restores the
                // full list.
                expanded = true;
                imm.hideSoftInputFromWindow(searchBox.getWindowToken(), 0);
            }
        });

        // The search box only becomes focusable after a touch, so the keyboard does not open when
        // the screen starts.
        searchBox.setFocusableInTouchMode(false);
        searchBox.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.setFocusableInTouchMode(true);
                return false;
            }
        });

        // A fresh map per screen, replacing any entries left in the static field.
        stockItems = new HashMap();
        totalView = findViewById(R.id.stocktake_total);

        listView = (ExpandableListView) findViewById(R.id.stock_take_list);

        activity = this;
        GlobalDataStore.checkInModuleUsage(150);
        Bundle bundle = getIntent().getExtras();
        // getExtras() is used without a null check, so callers must always pass extras.
        supplierFilter = bundle.getString("SupplierGuid", "");
        nonFoodFilter = bundle.getInt("isNonFood", -1);
        filterMode = 0;

        // Suppliers are queried once and cached in GlobalDataStore. With pinBypass, only suppliers
        // that have LocationStock rows with StatusId 1 are cached.
        if (GlobalDataStore.cachedSuppliers == null) {
            String sql = "SELECT ManufacturerGuid, Description FROM Ref_Manufacturer WHERE Type = 5 ORDER BY LOWER(Description)";
            if (GlobalDataStore.pinBypass) {
                sql = "SELECT ManufacturerGuid, Description FROM Ref_Manufacturer WHERE Type = 5 AND ManufacturerGuid IN " +
                        "(SELECT DISTINCT SupplierGuid FROM LocationStock WHERE StatusId = 1  ) ORDER BY LOWER(Description)";
            }
            GlobalDataStore.cachedSuppliers = GlobalDataStore.database.query(sql);
        }

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.progress_working));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.show();
        // The first load runs through loadHandler, so the set guid and new-set flag exist before
        // any other handler uses them.
        loadHandler.sendEmptyMessage(0);

        if (GlobalDataStore.hideWholeStocktake) {
            totalView.setVisibility(View.GONE);
        }

        GlobalDataStore.currentActivity2 = this;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem item;
        // Item ids: 9 save and finish, 3 expand or collapse, 10 abandon, 5 filter toggle, 6 copy
        // old to new, 7 label, 8 supplier filter, 11 transfer, 12 audit trail. Item 6 is left out
        // when the whole-stocktake view is hidden.
        menu.add(Menu.NONE, 9, 0, R.string.save_finish);
        item = menu.add(Menu.NONE, 3, 0, R.string.expand_categories);
        item.setIcon(R.drawable.ic_action_expand_categories);

        menu.add(Menu.NONE, 10, 0, R.string.abandon_this_stocktake);
        menu.add(Menu.NONE, 5, 0, R.string.filter);
        if (!GlobalDataStore.hideWholeStocktake) {
            menu.add(Menu.NONE, 6, 0, R.string.copy_old_to_new);
        }

        item = menu.add(Menu.NONE, 7, 0, CyKitStockTake.menuLabel);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        item.setEnabled(false);
        menu.add(Menu.NONE, 8, 0, R.string.filter_suppliers);
        menu.add(Menu.NONE, 11, 0, R.string.transfer_between_locations);

        menu.add(Menu.NONE, 12, 0, R.string.show_audit_trail);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.log("CyKitStockTake onDestroy");

        // Closes a showing dialog before the window goes away.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back is consumed and routed through the save-and-finish path, so the screen closes only
        // after saveChanges has run on the background thread.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            startAction(0);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        AlertDialog.Builder adb;
        String message;

        switch (item.getItemId()) {
            case 3:
                // The branch is chosen by comparing the current title text with "Expand", ignoring
                // case.
                if (item.getTitle().toString().equalsIgnoreCase("Expand")) {
                    expanded = true;
                    item.setTitle(R.string.collapse_categories);
                    item.setIcon(R.drawable.ic_action_collapse_categories);
                } else {
                    expanded = false;
                    item.setTitle(R.string.expand_categories);
                    item.setIcon(R.drawable.ic_action_expand_categories);
                }

                if (groups != null) {
                    for (int i = 0; i < adapter.groups.size(); i++) {
                        if (expanded) {
                            listView.expandGroup(i);
                        } else {
                            listView.collapseGroup(i);
                        }
                    }
                }

                break;
            case 5:
                // Toggles the empty-row filter. Counts are saved on the UI thread before the
                // reload so the requery sees them.
                switch (filterMode) {
                    case 0:
                        filterMode = 1;
                        break;
                    case 1:
                        filterMode = 0;
                        break;
                }

                saveChanges();

                progressDialog.setMessage(getString(R.string.progress_working));
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(false);
                progressDialog.show();

                loadHandler.sendEmptyMessage(0);

                break;
            case 6:
                // Runs the copy only after the user confirms, because it replaces the set's
                // existing counts in scope.
                adb = new AlertDialog.Builder(activity);
                adb.setTitle(R.string.copy_old_to_new_title);
                adb.setMessage(R.string.copy_old_to_new_warning);
                adb.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        progressDialog.setMessage(getString(R.string.progress_working));
                        progressDialog.setIndeterminate(true);
                        progressDialog.setCancelable(false);
                        progressDialog.show();
                        resetHandler.sendEmptyMessage(0);
                    }
                });
                adb.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                adb.show();
                break;
            case 8:
                // Counts are saved before leaving. The supplier screen is opened with request code
                // 1111, and its result triggers the reload in onActivityResult.
                saveChanges();
                Intent i = new Intent(activity, CyKitSuppliers.class);
                activity.startActivityForResult(i, 1111);
                break;
            case 9:
                message = getString(R.string.stocktake_warning);

                String unchanged = "";
                // The unchanged note is added when the adapter total and the loaded total match to
                // three decimals, e.g. 152.300 and 152.300.
                if (String.format("%1.3f", adapter.total).equals(String.format("%1.3f", totalValue))) {
                    unchanged = "\n\n" + getString(R.string.unchanged_warning);
                }

                if (adapter != null) {
                    message = message + " - " + getString(R.string.total_amount) + String.format("%1.2f", adapter.total);
                }

                adb = new AlertDialog.Builder(activity);
                adb.setTitle(message);

                adb.setMessage(getString(R.string.retain_items_not_counted) + unchanged);
                adb.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // If fewer lines were counted than loaded, for example 38 of 40, a second
                        // confirmation is shown before completing.
                        if (GlobalDataStore.countedLines != GlobalDataStore.stockTakeTotal) {
                            AlertDialog.Builder adb2 = new AlertDialog.Builder(activity);
                            adb2.setTitle(R.string.stocktake_incomplete);
                            adb2.setMessage(R.string.stocktake_incomplete_action);
                            adb2.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    startAction(1);
                                }
                            });
                            adb2.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            });
                            adb2.show();


                        } else {
                            startAction(1);
                        }
                    }
                });

                adb.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });

                adb.show();
                break;
            case 10:
                adb = new AlertDialog.Builder(activity);
                adb.setTitle(R.string.stocktake_abandon);
                adb.setMessage(R.string.stocktake_abandon_action);
                adb.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // After abandoning, the reload finds no open set with Rec_Status other
                        // than '5', so it starts a fresh set with a new guid.
                        removeLinkStockTake(setGuid);
                        resetState();

                        activity.setResult(13);
                        progressDialog.setMessage(getString(R.string.progress_working));
                        progressDialog.setIndeterminate(true);
                        progressDialog.setCancelable(false);
                        progressDialog.show();
                        loadHandler.sendEmptyMessage(0);
                    }
                });
                adb.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });

                adb.show();
                break;
            case 11:
                // Counts are saved before opening transfers with request code 1111.
                saveChanges();
                Intent transfersIntent = new Intent(activity, CyKitStockTransfers.class);
                activity.startActivityForResult(transfersIntent, 1111);
                break;
            case 12:
                saveChanges();
                progressDialog.setMessage(getString(R.string.progress_working));
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(false);
                progressDialog.show();

                Thread thread = new Thread(new Runnable() {

                    public void run() {


                        // The history URL is fetched on a background thread. A null or empty reply
                        // is treated as "Fail", and only a reply other than "Fail" opens the web
                        // view.
                        RequestParams params = new RequestParams();
                        params.add("LocationGuid", GlobalDataStore.currentLocationGuid);
                        String mp = GlobalDataStore.webService.callMethod("GetStockTakeHistoryURL", params);
                        if (mp == null || mp.length() == 0) {
                            mp = "Fail";
                        }

                        if (!mp.equalsIgnoreCase("Fail")) {

                            Bundle b = new Bundle();
                            b.putString("URL", mp);
                            Intent intent = new Intent(activity, CyWebView.class);
                            intent.putExtras(b);
                            activity.startActivityForResult(intent, 4123);
                        }

                        // The dialog is closed whether or not a URL came back.
                        dismissHandler.sendEmptyMessage(0);
                    }
                });
                thread.setPriority(Thread.MAX_PRIORITY);
                thread.start();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // Item 5 reads "show all" while filtering is active and "filter" otherwise.
        MenuItem item = menu.findItem(5);

        switch (filterMode) {
            case 0:
                item.setTitle(R.string.filter);
                break;
            case 1:
                item.setTitle(R.string.show_all);
        }

        item = menu.findItem(9);
        item.setVisible(false);
        // Save and finish is offered only when the adapter total is above zero.
        if (adapter != null && adapter.total > 0) {
            item.setVisible(true);
        }
        item = menu.findItem(3);
        if (expanded) {
            Log.v("ZalvevelSQM", "show collaps");
            item.setTitle(R.string.collapse_categories);
            item.setIcon(R.drawable.ic_action_collapse_categories);
        } else {
            Log.v("ZalvevelSQM", "show expand");
            item.setTitle(R.string.expand_categories);
            item.setIcon(R.drawable.ic_action_expand_categories);
        }

        // Any active search, supplier or NonFood filter hides finish, abandon and the supplier
        // filter, so those actions run only from the unfiltered view.
        if (filterText.length() > 0 || supplierFilter.length() > 0 || nonFoodFilter != -1) {
            menu.findItem(9).setVisible(false);
            menu.findItem(10).setVisible(false);
            menu.findItem(8).setVisible(false);
        }

        return true;
    }

}
