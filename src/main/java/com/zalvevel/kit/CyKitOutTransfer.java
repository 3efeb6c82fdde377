/*
 * Shows the items of one stock transfer as an expandable list grouped by stock category, lets the
 * user edit them while the transfer has StatusId 1, and writes the changes to the local database.
 * onCreate reads the transfer from the intent extras, then picks the load mode, read-only flag and
 * quantity column from StatusId. It then shows a progress dialog and posts to loadHandler, which
 * runs loadItems on a worker thread; populateHandler then binds the rebuilt groups list to a
 * StockListAdapter on the main looper. Entries edited in the list carry a positive startMinute,
 * and saveChanges writes those items and then the StockTransfers header, on the back key and
 * before a reload. The update-statuses menu action subtracts the transferred quantities from
 * LocationStock and moves the transfer to StatusId 2.
 */
package com.zalvevel.kit;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.UUID;

import com.zalvevel.common.GlobalDataStore;

import app.util2.CommonUtils;
import app.util2.DateUtils;
import app.util2.Row;

import app.list2.ShiftGroup;
import app.list2.ShiftEntry;
import app.list2.StockListAdapter;
import app.list2.BaseActivity;

/**
 * Activity state is shared between the main looper handlers, the worker thread started by
 * loadHandler and GlobalDataStore, which supplies the database, the current location and several
 * flags.
 */
public class CyKitOutTransfer extends BaseActivity {

    /**
     * Set to this in onCreate and used as the Context for the adapter, the dialogs and
     * setResult/finish calls made from inner classes.
     */
    private Activity activity;

    private EditText locationInView;
    private EditText statusView;
    private ExpandableListView groupList;
    private RelativeLayout containerLayout;

    /**
     * Raw list of ShiftGroup, each holding its ShiftEntry rows in shifts; loadItems replaces it
     * with a new list on each load, and the save routines and menu actions iterate it afterwards.
     */
    private ArrayList groups = new ArrayList();
    /**
     * Stays null when a load returns no groups, so the search watcher skips filtering until a
     * non-empty load creates an adapter.
     */
    private StockListAdapter adapter = null;

    /**
     * Cleared only for StatusId 1; while true, saveChanges returns at once, the edit dialogs hide
     * their OK button and menu items 9 and 10 are hidden.
     */
    private boolean readOnly = true;
    private String locationInAddress = "";
    /**
     * Free-text destination id from the extras; the location dialog can edit it (trimmed, capped
     * at 50 characters) and updateTransferHeader stores it as LocationInId.
     */
    private String locationInId = "";
    private String locationOutAddress = "";

    private String locationOutId = "";

    /**
     * Key of the StockTransfers row and of its StockTransferItems rows in every query and update
     * below.
     */
    private String transferGuid = "";
    /**
     * StatusId from the extras; it picks the status label, loadMode, readOnly and
     * includeQuantityIn in onCreate, and the WHERE clause in loadItems.
     */
    private int statusId = 0;

    /**
     * Transfer note from the NoteOut extra, normalised to an empty string when missing and written
     * to StockTransfers.Note on save.
     */
    private String note = "";
    private int reserved = 0;

    /**
     * 1 joins StockTransferItems with LEFT OUTER JOIN so every matching location stock row is
     * listed; 0 uses INNER JOIN so only stock already on the transfer is listed. Menu item 5 flips
     * it.
     */
    private int loadMode = 1;
    private boolean expandAll = true;
    /**
     * Holds the most recent note or location dialog so that its button listeners can cancel it.
     */
    private Dialog dialog = null;
    private EditText searchView = null;
    private EditText noteView = null;

    /**
     * True for StatusId 4, 7, 8, 9 and 10; loadItems then fills each entry's quantity from
     * QuantityIn instead of QuantityOut, and the flag is passed on to the adapter.
     */
    private Boolean includeQuantityIn = false;

    /**
     * Created once in onCreate and shown before every post to loadHandler; populateHandler
     * dismisses it on both of its branches.
     */
    private ProgressDialog progressDialog = null;

    private String reservedText = "";
    private TextWatcher searchWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (adapter != null) {
                // A filter is applied only when the box is empty or holds two or more characters:
                // typing "a" leaves the list as it is, "ab" filters it, and clearing the box
                // filters with an empty string.
                if ((searchView.getText().toString().length() == 0) || (searchView.getText().toString().length() > 1)) {
                    adapter.getFilter().filter(s);
                    expandAll = true;
                }
            }
        }
    };
    /**
     * Posted to the main looper, but the query and row parsing run on a new thread so that the
     * progress dialog stays responsive.
     */
    final Handler loadHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    loadItems(loadMode);
                    // Sent only after loadItems returns, so populateHandler always sees the groups
                    // list built by this load.
                    populateHandler.sendEmptyMessage(0);
                }
            });
            thread.setPriority(Thread.MAX_PRIORITY);
            thread.start();
        }
    };

    /**
     * Runs on the main looper and binds the freshly loaded groups to the list view, or detaches
     * the list when the load produced no groups.
     */
    final Handler populateHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (!groups.isEmpty()) {
                // readOnly and its negation are passed as two separate flags, together with
                // includeQuantityIn, which picks the quantity column shown.
                adapter = new StockListAdapter(activity, groups, readOnly, (!readOnly), groupList, includeQuantityIn);
                groupList.setAdapter(adapter);
                // Every group starts expanded after a load, matching expandAll being reset to
                // true.
                for (int i = 0; i < groups.size(); i++) {
                    groupList.expandGroup(i);
                }
                expandAll = true;
            } else {
                adapter = null;
                groupList.setAdapter((ExpandableListAdapter) null);
            }
            progressDialog.dismiss();
        }
    };

    /**
     * Builds the item query for the current location and transfer, runs it, and turns the rows,
     * which arrive ordered by category and then name, into ShiftGroup objects holding ShiftEntry
     * rows. It also replaces GlobalDataStore.stockItemCache with an empty list and sets the shared
     * row counters. It runs on the worker thread started by loadHandler and replaces the groups
     * field.
     */
    private void loadItems(int loadMode) {
        // The shared cache is cleared and then replaced by a new empty list; this method adds
        // nothing to it.
        if (GlobalDataStore.stockItemCache != null) {
            GlobalDataStore.stockItemCache.clear();
            GlobalDataStore.stockItemCache = null;
        }

        GlobalDataStore.stockItemCache = new ArrayList();
        // Several columns are constant aliases ('0' AS UIStatus, 'X' AS LineAction and others), so
        // every row carries them whether or not the stock is on the transfer.
        String sqlCmd = "SELECT LocationStock.StockGuid, StockTemplateMain.Name, Ref_StockCategory.Description AS CateDesc, '0' AS UIStatus, "
                + "PricedIn, LocationStock.SupplierGuid, StockTemplateMain.QuantityPerUnit, LocationStock.Note AS LNote, StockTemplateMain.PortionsPerPack, "
                + "LocationStock.UnitPrice, LocationStock.ReorderLevel, StockTransferItems.QuantityOut, StockTransferItems.QuantityIn, StockTransferItems.StatusId, StockTemplateMain.UnitsPerPack, StockTransferItems.Note, "
                + "Lnk_StockPhotos.Photo, LocationStock.UnitsInStock, '0' AS CurrentStock, 0 AS StockTaken, StockTransferItems.Rec_Status, '0' AS IsHeader, LocationStock.SupplierGuid, 'X' AS LineAction, StockTemplateMain.Code, "
                + "LocationStock.UnitsOnOpenOrder, LocationStock.CurrentOrderGuid, LocationStock.CategoryGuid " +
                "FROM LocationStock " +
                "INNER JOIN StockTemplateMain ON StockTemplateMain.StockGuid = LocationStock.StockGuid " +
                "LEFT OUTER JOIN Lnk_StockPhotos ON StockTemplateMain.StockGuid = Lnk_StockPhotos.StockGuid " +
                "INNER JOIN Ref_StockCategory ON Ref_StockCategory.CategoryGuid = LocationStock.CategoryGuid ";

        // The keyword chosen here precedes the StockTransferItems join appended next: LEFT OUTER
        // keeps stock that has no line on this transfer, with empty transfer columns, while INNER
        // keeps only stock that has one.
        switch (loadMode) {
            case 1:
                sqlCmd = sqlCmd + "LEFT OUTER JOIN ";
                break;

            case 0:
                sqlCmd = sqlCmd + "INNER JOIN ";
                break;
        }
        // Item rows with Rec_Status 5 are left out of the join, so lines marked deleted by
        // saveTransferItems show as not on the transfer in mode 1 and are dropped in mode 0.
        sqlCmd = sqlCmd + "StockTransferItems ON StockTransferItems.StockGuid = LocationStock.StockGuid AND StockTransferItems.StockTransferGuid = '" + transferGuid + "' AND StockTransferItems.Rec_Status <> '5' ";

        // For an open transfer the two conditions together keep only rows whose UnitsInStock is
        // above zero, so stock with nothing on hand cannot be picked.
        if (statusId == 1) {
            sqlCmd = sqlCmd + "WHERE ((LocationStock.Discontinued = 0) OR (LocationStock.Discontinued = 1 AND CAST(LocationStock.UnitsInStock AS DECIMAL(12,2)) > 0))"
                    + " AND CAST(LocationStock.UnitsInStock AS DECIMAL(12,2)) > 0 AND LocationStock.locationGuid = '" + GlobalDataStore.currentLocationGuid + "' ORDER BY LOWER(Ref_StockCategory.Description), LOWER(StockTemplateMain.Name)";

        } else {
            // For any other status, every stock row at the current location is returned, whatever
            // its stock level.
            sqlCmd = sqlCmd + " WHERE LocationStock.LocationGuid = '" + GlobalDataStore.currentLocationGuid + "' ORDER BY LOWER(Ref_StockCategory.Description), LOWER(StockTemplateMain.Name)";
        }

        ArrayList rows = GlobalDataStore.database.select(sqlCmd);

        // groups is replaced with a new empty list before parsing, so an empty result leaves no
        // groups and populateHandler detaches the list.
        if (groups != null) {
            groups.clear();
            groups = null;
        }
        groups = new ArrayList();
        if (!rows.isEmpty()) {
            ShiftGroup newGroup = null;
            ArrayList entriesList = null;
            ShiftEntry newEntry = null;

            // stockRowCount counts every returned row, while loadedItemCount rises only for
            // entries whose quantity column parsed, as counted further down.
            GlobalDataStore.stockRowCount = rows.size();
            GlobalDataStore.loadedItemCount = 0;

            newGroup = new ShiftGroup();
            for (Iterator iterator = rows.iterator(); iterator.hasNext(); ) {
                Row row = (Row) iterator.next();

                // rows are ordered by category: start a new group when the category changes
                if (!newGroup.guid.equalsIgnoreCase(row.getValue("CategoryGuid"))) {
                    // A group is appended only when its guid is non-empty, so the group created
                    // before the loop is appended only if it carries a guid. Example: categories
                    // A, A, B put A with two entries in the list when the B row arrives, and B is
                    // appended after the loop.
                    if (newGroup.guid.length() > 0) {
                        newGroup.shifts = entriesList;
                        groups.add(newGroup);
                    }
                    newGroup = new ShiftGroup();
                    newGroup.guid = row.getValue("CategoryGuid");
                    newGroup.name = row.getValue("CateDesc");
                    entriesList = new ArrayList();
                }


                // Each row becomes one ShiftEntry: staffGuid holds StockGuid, timeSheetGuid the
                // Name, note the Code, status the SupplierGuid, payRate the UnitPrice and
                // startTime the location note LNote.
                newEntry = new ShiftEntry();
                newEntry.staffGuid = row.getValue("StockGuid");
                newEntry.timeSheetGuid = row.getValue("Name");

                newEntry.note = row.getValue("Code");
                newEntry.status = row.getValue("SupplierGuid");
                newEntry.title = "";
                newEntry.payPerHourRaw = row.getValue("CategoryGuid");
                newEntry.roleGuidRaw = row.getValue("CateDesc");
                newEntry.roleTitle = row.getValue("QuantityPerUnit");
                newEntry.payRate = row.getValue("UnitPrice");
                newEntry.startTime = row.getValue("LNote");
                newEntry.endTime = "";

                // endTime holds the transfer line's own Note and stays empty when the column is
                // null or empty; the save routines write endTime back as the item Note.
                String strValue = row.getValue("Note");
                if ((strValue != null) && (strValue.length() > 0)) {
                    newEntry.endTime = strValue;
                }

                // PricedIn is parsed into count, and a value that is not an integer leaves count
                // unchanged. count must be 0 for the unit conversions below to apply.
                strValue = row.getValue("PricedIn");
                if ((strValue != null) && (strValue.length() > 0)) {
                    try {
                        newEntry.count = Integer.parseInt(row.getValue("PricedIn"));
                    } catch (Exception e) {
                    }
                }

                strValue = row.getValue("LineAction");
                if ((strValue != null) && (strValue.length() > 0)) {
                    newEntry.roleDescription = strValue;
                }

                // UnitsPerPack with ".00" removed, e.g. "12.00" becomes "12"; it defaults to "1"
                // and is read back through getDivisor() in the conversions below.
                strValue = row.getValue("UnitsPerPack");
                newEntry.divisor = "1";
                if ((strValue != null) && (strValue.length() > 0)) {
                    newEntry.divisor = strValue.replace(".00", "");
                }

                // amountA keeps the raw UnitsInStock for logging, and extraAmount is the stock
                // figure used in the out-of-stock check. When stocktaking is in units and count is
                // 0, extraAmount is multiplied by the divisor, e.g. 2.5 × 12 = 30.
                strValue = row.getValue("UnitsInStock");
                if ((strValue != null) && (strValue.length() > 0)) {
                    newEntry.extraAmount = Double.parseDouble(strValue);
                    newEntry.amountA = Double.parseDouble(strValue);
                    if ((GlobalDataStore.stockTakeInUnits == true) && (newEntry.count == 0)) {
                        // Formatting with "0.####" and US symbols rounds to at most four decimals
                        // and always uses a dot, so Double.parseDouble reads it back in any device
                        // locale, e.g. 1.23456 gives "1.2346".
                        NumberFormat formatter = new DecimalFormat("0.####", DecimalFormatSymbols.getInstance(Locale.US));
                        newEntry.extraAmount = Double.parseDouble(formatter.format(newEntry.extraAmount * newEntry.getDivisor()));
                    }
                }

                // QuantityOut is converted in the same way as stock. With kitStockTakeDecimals
                // off, Math.round gives whole units, e.g. 0.25 × 6 = 1.5 becomes 2; with it on,
                // four decimals are kept.
                strValue = row.getValue("QuantityOut");
                if ((strValue != null) && (strValue.length() > 0)) {
                    newEntry.units = Double.parseDouble(strValue);
                    if ((GlobalDataStore.stockTakeInUnits == true) && (newEntry.count == 0)) {
                        if (GlobalDataStore.kitStockTakeDecimals == true) {
                            NumberFormat formatter = new DecimalFormat("0.####", DecimalFormatSymbols.getInstance(Locale.US));
                            newEntry.units = Double.parseDouble(formatter.format(newEntry.units * newEntry.getDivisor()));
                        } else {
                            newEntry.units = Math.round(newEntry.units * newEntry.getDivisor());
                        }
                    }
                }

                // ReorderLevel is parsed as an integer into rowIndex and UnitsOnOpenOrder into
                // sortOrder, each only when the column is non-empty.
                strValue = row.getValue("ReorderLevel");
                if ((strValue != null) && (strValue.length() > 0)) {
                    newEntry.rowIndex = Integer.parseInt(strValue);
                }

                strValue = row.getValue("UnitsOnOpenOrder");
                if ((strValue != null) && (strValue.length() > 0)) {
                    newEntry.sortOrder = Integer.parseInt(strValue);
                }

                // PortionsPerPack with ".00" removed, defaulting to "1", is kept as text in
                // extraText.
                strValue = row.getValue("PortionsPerPack");
                newEntry.extraText = "1";
                if ((strValue != null) && (strValue.length() > 0)) {
                    newEntry.extraText = strValue.replace(".00", "");
                }

                // hours receives the raw quantity from QuantityIn or QuantityOut, depending on the
                // status, and extraTotal the same value converted to units where the unit rules
                // apply. A value that fails to parse leaves the entry unchecked and uncounted.
                if (includeQuantityIn == true) {
                    String strUnits = row.getValue("QuantityIn");
                    if ((strUnits != null)) {
                        try {
                            newEntry.hours = Double.parseDouble(strUnits);
                            if ((GlobalDataStore.stockTakeInUnits == true) && (newEntry.count == 0)) {
                                if (GlobalDataStore.kitStockTakeDecimals == true) {
                                    NumberFormat formatter = new DecimalFormat("0.####", DecimalFormatSymbols.getInstance(Locale.US));
                                    newEntry.extraTotal = Double.parseDouble(formatter.format(newEntry.hours * newEntry.getDivisor()));
                                } else {
                                    newEntry.extraTotal = Math.round(newEntry.hours * newEntry.getDivisor());
                                }
                            } else {
                                newEntry.extraTotal = newEntry.hours;
                            }
                            // A parsed quantity marks the entry as on the transfer: checked is
                            // set, recStatus takes the stored Rec_Status, and startMinute -1 marks
                            // it as loaded but not yet edited, which saveTransferItems skips.
                            newEntry.checked = true;
                            newEntry.recStatus = Integer.parseInt(row.getValue("Rec_Status"));
                            newEntry.startMinute = -1;
                            GlobalDataStore.loadedItemCount++;
                        } catch (Exception e) {
                        }
                    }
                } else {
                    // Same steps as the QuantityIn branch, reading QuantityOut instead.
                    String strUnits = row.getValue("QuantityOut");
                    if ((strUnits != null)) {
                        try {
                            newEntry.hours = Double.parseDouble(strUnits);
                            if ((GlobalDataStore.stockTakeInUnits == true) && (newEntry.count == 0)) {
                                if (GlobalDataStore.kitStockTakeDecimals == true) {
                                    NumberFormat formatter = new DecimalFormat("0.####", DecimalFormatSymbols.getInstance(Locale.US));
                                    newEntry.extraTotal = Double.parseDouble(formatter.format(newEntry.hours * newEntry.getDivisor()));
                                } else {
                                    newEntry.extraTotal = Math.round(newEntry.hours * newEntry.getDivisor());
                                }
                            } else {
                                newEntry.extraTotal = newEntry.hours;
                            }
                            newEntry.checked = true;
                            newEntry.recStatus = Integer.parseInt(row.getValue("Rec_Status"));
                            newEntry.startMinute = -1;
                            GlobalDataStore.loadedItemCount++;
                        } catch (Exception e) {
                        }
                    }
                }

                // The photo column, or an empty string, is kept in sourceId for the adapter.
                strValue = row.getValue("Photo");
                newEntry.sourceId = "";
                if ((strValue != null) && (strValue.length() > 0)) {
                    newEntry.sourceId = strValue;
                }
                entriesList.add(newEntry);
            }

            // The last category is appended here, because the loop only appends a group when the
            // next category begins.
            newGroup.shifts = entriesList;
            groups.add(newGroup);
        }
    }

    /**
     * Set around saveChanges in the back-key handler so that a repeated back press during a save
     * does not start a second save.
     */
    private boolean saving = false;
    /**
     * Set by note and location edits and by item writes; while true, saveChanges also updates the
     * header and sets result 13.
     */
    boolean dirty = false;

    final Handler expandHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    for (int i = 0; i < adapter.visibleGroups.size(); i++) {
                        groupList.expandGroup(i);
                    }
                }
            });
            thread.setPriority(Thread.MAX_PRIORITY);
            thread.start();
        }
    };

    /**
     * Writes pending edits for an editable transfer: items first, because saveTransferItems sets
     * dirty for edited entries, then the header only if something changed. dirty is cleared
     * afterwards, so a second call updates the header only after new edits.
     */
    private void saveChanges() {
        if (readOnly == true) {
            return;
        }

        saveTransferItems();

        if (dirty == true) {
            updateTransferHeader();
            activity.setResult(13);
        }
        dirty = false;
    }

    /**
     * Counts the entries whose extraTotal is above zero and writes that count, the note, the
     * destination id and the update time to the StockTransfers row. Rec_Status -1 becomes 4 and
     * other values are kept. Exceptions are logged and not rethrown.
     */
    private void updateTransferHeader() {
        try {

            int totalItems = 0;
            Iterator sg = groups.iterator();
            while (sg.hasNext()) {
                ShiftGroup g = (ShiftGroup) sg.next();
                for (Iterator i = g.shifts.iterator(); i.hasNext(); ) {
                    ShiftEntry entry = (ShiftEntry) i.next();
                    if (entry.extraTotal > 0) {
                        totalItems++;
                    }
                }
            }

            // ItemCount is written as an empty string when no entry has a quantity, e.g. 3 entries
            // above zero give '3' and none gives ''.
            String sql = "UPDATE StockTransfers "
                    + "SET UpdatedOn = '" + DateUtils.getNowIso() + "', LocationInId = '" + CommonUtils.escapeSql(locationInId)
                    + "', Rec_Status = CASE WHEN Rec_Status = '-1' THEN '4' ELSE Rec_Status END"
                    + ", Note = '" + CommonUtils.escapeSql(note) + "'"
                    + " , ItemCount = '" + ((totalItems == 0) ? "" : String.valueOf(totalItems)) + "'"
                    + " WHERE StockTransferGuid = '" + transferGuid + "'";

            GlobalDataStore.database.execute(sql);
            GlobalDataStore.debugEnabled = true;

        } catch (Exception ex) {
            Log.v("ZalvevelSQM", "Save Transfer - " + ex.getMessage());
        }
    }

    /**
     * Writes each edited entry (startMinute above zero) to StockTransferItems: a zero quantity
     * removes the line, a stored line (recStatus 3 or 4) is updated, and otherwise startMinute 3
     * inserts and 4 updates. One try wraps the whole walk, so the first failure logs and skips
     * every remaining entry.
     */
    private void saveTransferItems() {
        try {

            Iterator ig = groups.iterator();
            while (ig.hasNext()) {
                ShiftGroup g = (ShiftGroup) ig.next();

                for (Iterator i = g.shifts.iterator(); i.hasNext(); ) {
                    ShiftEntry entry = (ShiftEntry) i.next();
                    // Loaded entries carry startMinute -1 and the test is > 0. So an entry
                    // already on the transfer sets dirty only when it has been edited.
                    if (entry.startMinute > 0) { // record has updated units
                        dirty = true;
                    }

                    if (entry.startMinute > 0) {
                        // For a cleared quantity the line is deleted when its Rec_Status is 3; the
                        // UPDATE that follows then marks any row still left as 5, which the join
                        // in loadItems excludes.
                        if (entry.extraTotal == 0) {
                            // quantity cleared: drop unsent rows, mark the others as deleted
                            try {
                                String sql = "DELETE FROM StockTransferItems "
                                        + "WHERE StockTransferGuid = '" + transferGuid + "' AND StockGuid = '" + entry.staffGuid + "'"
                                        + " AND Rec_Status = '3'";
                                GlobalDataStore.database.execute(sql);

                                sql = "UPDATE StockTransferItems"
                                        + " SET Rec_Status = "
                                        + "'" + 5 + "'"
                                        + " WHERE StockTransferGuid = '" + transferGuid + "' AND StockGuid = '" + entry.staffGuid + "'";
                                GlobalDataStore.database.execute(sql);

                            } catch (Exception ex) {
                            }
                        } else if ((entry.recStatus == 3) || (entry.recStatus == 4)) {
                            // row already stored: update it
                            String sql = "UPDATE StockTransferItems "
                                    + "SET Note = '" + CommonUtils.escapeSql(entry.endTime) + "', QuantityOut = '" + String.valueOf(entry.hours) + "'"
                                    + ", Rec_Status = CASE WHEN Rec_Status = '-1' THEN '4' ELSE Rec_Status END"
                                    + " WHERE StockTransferGuid = '" + transferGuid + "' AND StockGuid = '" + entry.staffGuid + "'";

                            // A line already stored has its Note and QuantityOut rewritten;
                            // QuantityOut takes hours, the raw quantity, not the unit-converted
                            // extraTotal.
                            GlobalDataStore.database.execute(sql);
                            GlobalDataStore.debugEnabled = true;
                            dirty = true;
                        } else {
                            // startMinute selects the write for an entry with no stored line; any
                            // positive value other than 3 or 4 writes nothing.
                            switch (entry.startMinute) {
                                // new item: insert a row
                                case 3: {
                                    ContentValues cv = new ContentValues();
                                    cv.put("Note", entry.endTime);
                                    // Each inserted line gets a new random Rec_Id and starts with
                                    // StatusId 0 and Rec_Status 3.
                                    cv.put("Rec_Id", UUID.randomUUID().toString());
                                    cv.put("StockTransferGuid", transferGuid);
                                    cv.put("StockGuid", entry.staffGuid);
                                    cv.put("Price", entry.payRate);
                                    cv.put("QuantityOut", String.valueOf(entry.hours));
                                    cv.put("StatusId", "0");
                                    cv.put("Rec_Status", "" + 3);
                                    cv.put("ModifiedOn", DateUtils.getNowIso());
                                    // insertOrThrow throws on failure, which jumps to the outer
                                    // catch and stops the save for all later entries.
                                    GlobalDataStore.database.database.insertOrThrow("StockTransferItems", null, cv);
                                    GlobalDataStore.debugEnabled = true;
                                    dirty = true;
                                    // Setting recStatus to 3 sends later saves in this session
                                    // down the update branch, so the same entry is not inserted
                                    // twice.
                                    entry.recStatus = 3;
                                    break;
                                }

                                // changed item: update its row
                                case 4: {
                                    // Same statement as the stored-line branch, applied to an
                                    // entry flagged as changed.
                                    String sql = "UPDATE StockTransferItems "
                                            + "SET Note = '" + CommonUtils.escapeSql(entry.endTime) + "', QuantityOut = '" + String.valueOf(entry.hours) + "'"
                                            + ", Rec_Status = CASE WHEN Rec_Status = '-1' THEN '4' ELSE Rec_Status END"
                                            + " WHERE StockTransferGuid = '" + transferGuid + "' AND StockGuid = '" + entry.staffGuid + "'";

                                    GlobalDataStore.database.execute(sql);
                                    GlobalDataStore.debugEnabled = true;
                                    dirty = true;
                                    break;
                                }
                            }
                        }
                    }
                }

            }
        } catch (
                Exception ex)

        {
            Log.v("ZalvevelSQM", "Save Transfer Items - " + ex.getMessage());
        }
    }

    /**
     * A child returning result 999 makes this activity finish with 999 as well, passing that code
     * on to its own caller.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode,
                                 final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Points the shared currentActivity2 back at this activity whenever a child returns.
        GlobalDataStore.currentActivity2 = this;

        if (resultCode == 999) {
            activity.setResult(999);
            activity.finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.cykit_transfer_new);
        try {
            // Portrait is locked only when the inflated layout has a div_name view; any exception
            // from this check is ignored.
            final TextView groupName = (TextView) findViewById(R.id.div_name);
            if (groupName != null) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        } catch (Exception ex) {
        }
        // Cleared here because onCreateOptionsMenu uses it as the title of the disabled menu item
        // 7.
        GlobalDataStore.orderTotalText = "";

        TextView scanToText = (TextView) findViewById(R.id.mlbl_to);
        scanToText.setText("To: ");

        containerLayout = (RelativeLayout) findViewById(R.id.container_layout);
        noteView = (EditText) findViewById(R.id.mnote);

        searchView = (EditText) findViewById(R.id.searchView);

        searchView.addTextChangedListener(searchWatcher);
        final InputMethodManager inputManager = ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE));
        ImageView clearImage = (ImageView) findViewById(R.id.clearSearchImage);
        clearImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchView.setText("");
                expandAll = true;
                inputManager.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
            }
        });

        // The search box cannot take focus until it is touched, so opening the screen does not
        // focus it; the touch listener then allows focus and returns false so that normal touch
        // handling still runs.
        searchView.setFocusableInTouchMode(false);

        searchView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                searchView.setFocusableInTouchMode(true);
                return false;
            }
        });

        View.OnTouchListener listener = new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.setFocusableInTouchMode(true);
                return false;
            }
        };


        activity = this;

        activity.setTitle(getString(R.string.cykit_stock_out_transfer));

        locationInView = (EditText) findViewById(R.id.locationIdfrom);
        locationInView.setFocusable(false);
        statusView = (EditText) findViewById(R.id.transferStatus);
        statusView.setFocusable(false);

        groupList = (ExpandableListView) findViewById(R.id.maincontainer);

        Bundle thisBundle = getIntent().getExtras();

        // All transfer fields come from the launching intent's extras.
        locationInAddress = thisBundle.getString("LocationInAddress");
        locationInId = thisBundle.getString("LocationInId");
        note = thisBundle.getString("NoteOut");

        locationOutAddress = thisBundle.getString("LocationOutAddress");
        locationOutId = thisBundle.getString("LocationOutId");
        transferGuid = thisBundle.getString("StockTransferGuid");
        GlobalDataStore.lastStockTransferGuid = transferGuid;
        statusId = thisBundle.getInt("StatusId");

        // The destination id is shown unless a non-empty address was passed, which is shown
        // instead.
        locationInView.setText(locationInId);
        if ((locationInAddress != null) && (locationInAddress.length() > 0)) {
            locationInView.setText(locationInAddress);
        }



        // Defaults: INNER JOIN load, read-only and QuantityOut. Only StatusId 1 makes the transfer
        // editable with the full stock list, and a status not listed below keeps the defaults and
        // leaves the status text unchanged.
        loadMode = 0;
        includeQuantityIn = false;
        switch (statusId) {
            case 1: {
                statusView.setText(R.string.open_status);
                loadMode = 1;
                readOnly = false;
                break;
            }
            case -1: {
                statusView.setText(R.string.error_status);
                break;
            }
            case 2: {
                statusView.setText(R.string.pending_status);
                break;
            }
            case 3: {
                statusView.setText(R.string.transit_status);
                break;
            }
            case 4: {
                statusView.setText(R.string.received_status);
                includeQuantityIn = true;
                break;
            }
            case 5: {
                statusView.setText(R.string.new_status);
                break;
            }
            case 6: {
                statusView.setText(R.string.cancelled_status);
                break;
            }
            case 7: {
                statusView.setText(R.string.exported_status);
                includeQuantityIn = true;
                break;
            }
            case 8: {
                statusView.setText(R.string.imported_status);
                includeQuantityIn = true;
                break;
            }
            case 9: {
                statusView.setText(R.string.updated_status);
                includeQuantityIn = true;
                break;
            }
            case 10: {
                statusView.setText(R.string.upload_status);
                includeQuantityIn = true;
                break;
            }
        }

        // The destination field is enabled only when the transfer is editable.
        locationInView.setEnabled(!readOnly);

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.label_loading_sheet));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);

        // The dialog is shown before the load is posted; populateHandler dismisses it when the
        // list is bound.
        progressDialog.show();
        loadHandler.sendEmptyMessage(0);

        if ((note == null) || (note.length() == 0)) {
            note = "";
        }

        noteView.setText(note);

        // Opens a dialog for the transfer note, capped at 100 characters and allowing several
        // lines. In read-only mode typing is blocked and OK is hidden, and on OK the trimmed text
        // updates the field and note and sets dirty, so the next save writes it.
        noteView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                LayoutInflater inflater = LayoutInflater.from(activity);
                View editNoteView = inflater.inflate(R.layout.layout_notes, null);
                final EditText editText = (EditText) editNoteView.findViewById(R.id.meditNote);
                final Button confirmButton = (Button) editNoteView.findViewById(R.id.mOkButton);
                final Button cancelButton = (Button) editNoteView.findViewById(R.id.mCloseButton);

                InputFilter[] filterArray = new InputFilter[1];
                filterArray[0] = new InputFilter.LengthFilter(100);
                editText.setFilters(filterArray);
                editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);

                dialog = new Dialog(activity);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                TextView textTitle = ((TextView) editNoteView.findViewById(R.id.editDialogTitle));
                textTitle.setText(R.string.note_title);
                dialog.setContentView(editNoteView);

                editText.setText(note);
                editText.setLines(6);

                editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (hasFocus) {
                            if (readOnly == false) {
                                // While the transfer is editable, the keyboard is forced visible
                                // when the dialog's text box gains focus.
                                dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                            }
                        }
                    }
                });

                if (readOnly) {
                    editText.setRawInputType(InputType.TYPE_NULL);
                    confirmButton.setVisibility(View.INVISIBLE);
                }

                confirmButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        noteView.setText(editText.getText().toString().trim());
                        note = editText.getText().toString().trim();
                        dirty = true;
                        dialog.cancel();
                    }
                });
                cancelButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dialog.cancel();
                    }
                });

                dialog.show();
            }
        });

        // Opens a dialog for the destination id, reusing the notes layout as a single-line input
        // with the same read-only handling as the note dialog.
        locationInView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                LayoutInflater inflater = LayoutInflater.from(activity);
                View editNoteView = inflater.inflate(R.layout.layout_notes, null);
                final EditText editText = (EditText) editNoteView.findViewById(R.id.meditNote);
                final Button confirmButton = (Button) editNoteView.findViewById(R.id.mOkButton);
                final Button cancelButton = (Button) editNoteView.findViewById(R.id.mCloseButton);

                InputFilter[] filterArray = new InputFilter[1];
                filterArray[0] = new InputFilter.LengthFilter(100);
                editText.setFilters(filterArray);
                editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);

                dialog = new Dialog(activity);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                TextView textTitle = ((TextView) editNoteView.findViewById(R.id.editDialogTitle));
                textTitle.setText(R.string.label_kit_stock_out);
                dialog.setContentView(editNoteView);

                // The dialog edits the stored id, not the address that may be shown in the field.
                editText.setText(locationInId);

                editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (hasFocus) {
                            if (readOnly == false) {
                                dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                            }
                        }
                    }
                });

                if (readOnly) {
                    editText.setRawInputType(InputType.TYPE_NULL);
                    confirmButton.setVisibility(View.INVISIBLE);
                }

                confirmButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The trimmed text is cut to 50 characters, e.g. 60 typed characters keep
                        // the first 50, even though the input filter allows 100.
                        locationInId = editText.getText().toString().trim();
                        if (locationInId.length() > 50) {
                            locationInId = locationInId.substring(0, 50);
                        }

                        locationInView.setText(locationInId);
                        dirty = true;
                        dialog.cancel();
                    }
                });
                cancelButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dialog.cancel();
                    }
                });

                dialog.show();
            }
        });

        GlobalDataStore.currentActivity2 = this;
        // The keyboard stays hidden when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /**
     * Item ids used in the handlers below: 10 runs the status update, 3 toggles expand and
     * collapse, 9 opens the delete-transfer dialog, 5 toggles the load mode, and 7 is a disabled,
     * always-shown item titled with orderTotalText.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, 10, 0, R.string.label_update_statuses);
        MenuItem menuItem = menu.add(0, 3, 0, R.string.cykit_expand_all);
        menuItem.setIcon(R.drawable.stat_expand);

        menu.add(0, 9, 0, R.string.label_add_missing_stock);

        menu.add(0, 5, 0, R.string.cykit_units_in_stock);

        MenuItem menuitemServer = menu.add(0, 7, 0, GlobalDataStore.orderTotalText);
        menuitemServer.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menuitemServer.setEnabled(false);

        return (super.onCreateOptionsMenu(menu));
    }

    /**
     * Back finishes at once with result 999 when the shared pendingCount is 999, skipping the
     * save; otherwise pending edits are saved first. It returns true so the default back handling
     * does not run as well.
     */
    @Override
    public boolean onKeyDown(int keycode, KeyEvent e) {
        switch (keycode) {
            case KeyEvent.KEYCODE_BACK: {
                if (GlobalDataStore.pendingCount == 999) {
                    activity.setResult(999);
                    finish();
                } else {
                    if (!saving) {
                        saving = true;
                        saveChanges();
                        saving = false;
                    }
                    finish();
                }
                return true;
            }

        }

        return super.onKeyDown(keycode, e);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {

            case 3:
                // When the item's current title equals "Expand", ignoring case, every group is
                // expanded; any other title collapses them. Either way the title and icon are
                // switched.
                if (item.getTitle().toString().equalsIgnoreCase("Expand")) {
                    expandAll = true;
                    item.setTitle(R.string.cykit_expand_all);
                    item.setIcon(R.drawable.stat_expand);
                } else {
                    expandAll = false;
                    item.setTitle(R.string.cykit_collapse_all);
                    item.setIcon(R.drawable.stat_collapse);
                }

                if (groups == null) {
                    break;
                }
                for (int i = 0; i < groups.size(); i++) {
                    if (expandAll) {
                        groupList.expandGroup(i);
                    } else {
                        groupList.collapseGroup(i);
                    }
                }
                break;

            // Pending edits are saved before reloading, because loadItems replaces groups and any
            // unsaved entry changes would be lost.
            case 5:
                switch (loadMode) {
                    case 1: {
                        loadMode = 0;
                        break;
                    }

                    case 0: {
                        loadMode = 1;
                        break;
                    }
                }

                saveChanges();
                progressDialog.setMessage(getString(R.string.label_loading_sheet));
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(false);

                progressDialog.show();
                loadHandler.sendEmptyMessage(0);

                break;

            // On confirmation the transfer is removed: the header row is deleted if its Rec_Status
            // is 3 and otherwise marked 5, and its lines are deleted if 3 and otherwise marked -1.
            // Errors are ignored, and the activity then finishes with result 13.
            case 9:
                AlertDialog.Builder deleteDialog = new AlertDialog.Builder(activity);
                deleteDialog.setTitle(R.string.cykit_delete_trns_title);
                deleteDialog.setMessage(R.string.cykit_delete_trans_message);
                deleteDialog.setPositiveButton(R.string.label_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        try {
                            String sql = "DELETE FROM StockTransfers WHERE StockTransferGuid = '" + transferGuid + "'"
                                    + " AND Rec_Status = '3'";
                            GlobalDataStore.database.execute(sql);

                            sql = "UPDATE StockTransfers"
                                    + " SET Rec_Status = "
                                    + "'" + 5 + "'"
                                    + " WHERE StockTransferGuid = '" + transferGuid + "'";
                            GlobalDataStore.database.execute(sql);

                            sql = "DELETE FROM StockTransferItems WHERE StockTransferGuid = '" + transferGuid + "'"
                                    + " AND Rec_Status = '3'";
                            GlobalDataStore.database.execute(sql);

                            sql = "UPDATE StockTransferItems"
                                    + " SET Rec_Status = "
                                    + "'" + -1 + "'"
                                    + " WHERE StockTransferGuid = '" + transferGuid + "'";
                            GlobalDataStore.database.execute(sql);
                        } catch (Exception e) {
                        }

                        activity.setResult(13);
                        activity.finish();
                    }
                });
                deleteDialog.setNegativeButton(R.string.label_no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {

                    }
                });
                deleteDialog.show();
                break;

            // Saves first, then runs two checks before asking for confirmation. The first rejects
            // any entry whose extraTotal exceeds extraAmount, e.g. 36 requested against 30 in
            // stock, since both were converted alike at load. The second needs at least one entry
            // above zero.
            case 10:
                saveChanges();
                boolean unitisOutOfStock = false;
                Iterator sg = groups.iterator();
                while (sg.hasNext()) {
                    // The flag breaks the outer loop once an inner loop has found a match.
                    if (unitisOutOfStock == true) {
                        break;
                    }
                    ShiftGroup g = (ShiftGroup) sg.next();

                    for (Iterator i = g.shifts.iterator(); i.hasNext(); ) {
                        ShiftEntry entry = (ShiftEntry) i.next();
                        if (entry.extraTotal > entry.extraAmount) {
                            unitisOutOfStock = true;
                            break;
                        }
                    }
                }

                if (unitisOutOfStock == true) {
                    AlertDialog.Builder errorDialog = new AlertDialog.Builder(activity);
                    errorDialog.setTitle(R.string.out_of_stock_title);
                    errorDialog.setMessage(R.string.cykit_stock_update_error_message);
                    errorDialog.setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                        }
                    });
                    errorDialog.show();
                    break;
                }


                boolean hasItems = false;
                sg = groups.iterator();
                while (sg.hasNext()) {
                    if (hasItems == true) {
                        break;
                    }
                    ShiftGroup g = (ShiftGroup) sg.next();

                    for (Iterator i = g.shifts.iterator(); i.hasNext(); ) {
                        ShiftEntry entry = (ShiftEntry) i.next();
                        if (entry.extraTotal > 0) {
                            hasItems = true;
                            break;
                        }
                    }
                }

                if (hasItems == false) {
                    AlertDialog.Builder errorDialog = new AlertDialog.Builder(activity);
                    errorDialog.setTitle(R.string.cykit_update_title);
                    errorDialog.setMessage(R.string.cykit_items_required_message);
                    errorDialog.setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                        }
                    });
                    errorDialog.show();
                    break;
                }


                AlertDialog.Builder updateDialog = new AlertDialog.Builder(activity);
                updateDialog.setTitle(R.string.cykit_update_title);
                updateDialog.setMessage(R.string.cykit_update_message);
                updateDialog.setPositiveButton(R.string.label_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        try {
                            // On confirmation the header moves to StatusId 2, and each entry with
                            // a quantity has its raw hours, formatted to at most four decimals,
                            // subtracted from UnitsInStock at the current location.
                            String sql = "UPDATE StockTransfers "
                                    + "SET UpdatedOn = '" + DateUtils.getNowIso() + "'"
                                    + ", StatusId = 2"
                                    + ", Rec_Status = CASE WHEN Rec_Status = '-1' THEN '4' ELSE Rec_Status END"
                                    + " WHERE StockTransferGuid = '" + transferGuid + "'";
                            GlobalDataStore.database.execute(sql);

                            NumberFormat formatter = new DecimalFormat("0.####", DecimalFormatSymbols.getInstance(Locale.US));
                            Iterator sg = groups.iterator();
                            while (sg.hasNext()) {
                                ShiftGroup g = (ShiftGroup) sg.next();

                                for (Iterator i = g.shifts.iterator(); i.hasNext(); ) {
                                    ShiftEntry entry = (ShiftEntry) i.next();

                                    if (entry.extraTotal > 0) {
                                        sql = "UPDATE LocationStock "
                                                + "SET UnitsInStock = UnitsInStock - '" + formatter.format(entry.hours) + "'" +
                                                ", Rec_Status = CASE WHEN Rec_Status = '-1' THEN '4' ELSE Rec_Status END" +
                                                " WHERE LocationGuid = '" + GlobalDataStore.currentLocationGuid + "' AND StockGuid = '" + entry.staffGuid + "'";
                                        GlobalDataStore.database.execute(sql);

                                        if (GlobalDataStore.locationStockEventLogging) {
                                            // The logged figure is the stock read at load minus
                                            // the transferred quantity, e.g. 10 − 1.5 = 8.5, with
                                            // change type 2.
                                            double qty = entry.amountA - entry.hours;
                                            GlobalDataStore.logQuantityChange(GlobalDataStore.currentLocationGuid,
                                                    entry.staffGuid,
                                                    qty,
                                                    2);
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                        }

                        // Runs even if a statement failed: the shared downloadDone flag is set and
                        // the activity finishes with result 13.
                        GlobalDataStore.downloadDone = true;
                        activity.setResult(13);
                        activity.finish();
                    }
                });
                updateDialog.setNegativeButton(R.string.label_no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {

                    }
                });
                updateDialog.show();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Refreshes the menu on each display: item 5's title depends on loadMode, items 9 and 10 are
     * hidden for read-only transfers, and item 3's title and icon follow expandAll.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        super.onPrepareOptionsMenu(menu);

        MenuItem menuItem = menu.findItem(5);
        switch (loadMode) {
            case 1: {
                menuItem.setTitle(R.string.cykit_kit_stock_changed);
                break;
            }
            case 0: {
                menuItem.setTitle(R.string.cykit_units_in_stock);
                break;
            }
        }

        if (readOnly) {
            menu.findItem(9).setVisible(false);

            menu.findItem(10).setVisible(false);
        }

        MenuItem menuPortrait = menu.findItem(3);
        if (expandAll) {
            menuPortrait.setTitle(R.string.cykit_expand_all);
            menuPortrait.setIcon(R.drawable.stat_expand);
        } else {
            menuPortrait.setTitle(R.string.cykit_collapse_all);
            menuPortrait.setIcon(R.drawable.stat_collapse);
        }

        // Return true to display the menu.
        return true;
    }
}
