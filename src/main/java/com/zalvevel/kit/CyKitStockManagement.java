/*
 * Shows the location's stock items grouped by category in an expandable list, lets the user tick
 * items visible or hidden, and writes those ticks back to the LocationStock table. Loading runs as
 * a chain. reloadStock shows a blocking progress dialog and messages reloadHandler, which runs
 * loadStockItems on a worker thread, and that thread then messages updateHandler to build the
 * adapter on the main thread and dismiss the dialog. Each reload first saves pending visibility
 * changes from the current groups, and so does the Back key. The supplier filter (supplierGuid)
 * and the visibility filter (filterMode) are set from the options menu, and both feed the stock
 * query.
 */
package com.zalvevel.kit;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import app.util2.DateUtils;
import app.util2.Row;

import app.list2.BaseActivity;
import app.list2.RosterListAdapter;
import app.list2.ShiftEntry;
import app.list2.ShiftGroup;

import com.zalvevel.common.GlobalDataStore;

public class CyKitStockManagement extends BaseActivity {

    private EditText searchBox = null;
    private ExpandableListView groupList;
    /**
     * Category groups currently shown. Every load replaces this with a new list, so the adapter
     * must be rebuilt afterwards, which updateHandler does.
     */
    private ArrayList groups = new ArrayList<ShiftGroup>();
    private Activity activity = null;
    /**
     * Static, so the last chosen filter is shared by every instance of this screen. onCreate
     * resets it to 0 for each new screen.
     */
    public static int filterMode = 0; // 0 = all items, 1 = visible items, 2 = hidden items
    /**
     * Rows from loadSuppliers. supplierNames holds their Description values at the same indexes,
     * so a position picked in the supplier dialog indexes both.
     */
    private ArrayList suppliers = null;
    private String[] supplierNames = null;
    /**
     * Position picked in the supplier dialog, or -1 when nothing has been picked since the dialog
     * opened.
     */
    private int selectedSupplier = 0;
    private RosterListAdapter adapter = null;
    /**
     * Empty means no supplier filter. Otherwise it holds the ManufacturerGuid that loadStockItems
     * restricts L.SupplierGuid to.
     */
    private String supplierGuid = "";
    private ProgressDialog loadingDialog = null;
    private Dialog supplierDialog = null;
    /**
     * Tracks whether the groups were last expanded, so onPrepareOptionsMenu can show the matching
     * Expand or Collapse title and icon.
     */
    private boolean expanded = false;

    /**
     * Runs on the main looper but hands the query to a new thread, so the database work does not
     * block the UI while the progress dialog is shown.
     */
    final Handler reloadHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {

            Thread thread = new Thread(new Runnable() {
                public void run() {
                    // Reads the field filterMode at run time, so the value set just before
                    // reloadStock is the one applied.
                    loadStockItems(filterMode);
                    // The list view may only be touched on the main thread, so the adapter swap is
                    // posted back through updateHandler instead of being done here.
                    updateHandler.sendEmptyMessage(0);
                }
            });

            thread.setPriority(Thread.MAX_PRIORITY);
            thread.start();
        }
    };

    final Handler updateHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            adapter = null;
            // Data loading is complete
            adapter = new RosterListAdapter(activity, groups, groupList);
            groupList.setAdapter(adapter);
            // Dismisses the dialog that was created by the reloadStock call that started this
            // load.
            loadingDialog.dismiss();
        }
    };

    /**
     * Builds groups from one query. Rows come back ordered by category description and then item
     * name, and a new group starts whenever the CategoryGuid differs from the previous row's, so
     * each category's rows must arrive together. For example, rows with categories A, A, B give
     * group A with two entries, closed when the first B row arrives, and group B with one entry,
     * added after the loop.
     */
    private void loadStockItems(int filterMode) {

        Log.v("ZalvevelSQM", "Start - " + DateUtils.getNowIso());

        // Saves ticks made on the list being replaced before it is discarded. Without this step, a
        // filter or supplier change would lose them.
        if (groups.size() > 0) {
            saveVisibility();
        }

        String supplierCriteria = "";

        if (supplierGuid.length() > 0) {
            // The guid is quoted and escaped by sqlEscapeString before being joined into the SQL.
            supplierCriteria = " AND L.SupplierGuid = " + DatabaseUtils.sqlEscapeString(supplierGuid) + " ";
        }

        String listSite = "";

        // Mode 1 keeps only visible items (StatusId 1) and mode 2 only hidden ones (StatusId 0).
        // Mode 0 and any other value add no condition.
        switch (filterMode) {
            case 1:
                listSite = " AND L.StatusId = 1 ";
                break;
            case 2:
                listSite = " AND L.StatusId = 0 ";
                break;
            case 0:
                break;
            default:break;
        }

        // Keeps items that are not discontinued, plus discontinued ones that still have more than
        // zero units in stock.
        String sql = "SELECT L.CategoryGuid, C.Description AS CateDesc, L.StockGuid, T.Name, T.Code, " +
                "T.UnitPrice, T.QuantityPerUnit, L.StatusId AS ItemVisible " +
                "FROM LocationStock L " +
                "INNER JOIN StockTemplateMain T ON L.StockGuid = T.StockGuid " +
                "INNER JOIN Ref_StockCategory C ON L.CategoryGuid = C.CategoryGuid " +
                "INNER JOIN Ref_Manufacturer M ON L.SupplierGuid = M.ManufacturerGuid " +
                "WHERE ((L.Discontinued = 0) OR (L.Discontinued = 1 AND CAST(L.UnitsInStock AS DECIMAL(12,2)) > 0)) " + supplierCriteria + " " + listSite +
                " ORDER BY C.Description, T.Name";

        ArrayList entries = GlobalDataStore.database.query(sql);
        ArrayList shifts = new ArrayList();

        if (this.groups != null) {
            this.groups = null;
        }

        this.groups = new ArrayList();

        // On an empty result the method returns here and leaves groups as an empty list, which
        // updateHandler still binds, so the list shows nothing.
        if (entries.isEmpty()) {
            return;
        }

        // This starting group has no guid taken from a row. The length check below keeps it out of
        // the list when the first row opens the real first group.
        ShiftGroup group = new ShiftGroup();

        for (Object obj : entries) {
            Row r = (Row) obj;

            if (!group.guid.equalsIgnoreCase(r.getValue("CategoryGuid"))) {
                if (group.guid.length() > 0) {
                    group.shifts = shifts;
                    groups.add(group);
                }
                group = new ShiftGroup();
                group.guid = r.getValue("CategoryGuid");
                group.name = r.getValue("CateDesc");
                shifts = new ArrayList();
            }

            ShiftEntry shift = new ShiftEntry();
            // The StockGuid kept here is the key that saveVisibility uses in its UPDATE.
            shift.staffGuid = r.getValue("StockGuid");
            shift.timeSheetGuid = r.getValue("Name");
            shift.note = r.getValue("Code");
            shift.status = r.getValue("SupplierGuid");
            shift.title = r.getValue("Supplier");
            shift.payPerHourRaw = r.getValue("CategoryGuid");
            shift.roleGuidRaw = r.getValue("CateDesc");
            shift.roleTitle = r.getValue("QuantityPerUnit");
            shift.payRate = r.getValue("UnitPrice");
            shift.checked = false;

            // An ItemVisible of "1" starts the entry ticked; any other value leaves it unticked.
            if (r.getValue("ItemVisible").equalsIgnoreCase("1")) {
                shift.checked = true;
            }

            shifts.add(shift);
        }

        // The last group is never closed inside the loop, so it is added here.
        group.shifts = shifts;
        groups.add(group);

        Log.v("ZalvevelSQM", "End - " + String.valueOf(entries.size()));
        Log.v("ZalvevelSQM", "End - " + DateUtils.getNowIso());
    }

    /**
     * Loads suppliers of type 5 or 6 that have at least one stock row passing the same
     * discontinued rule as the item query. When none match, the method returns early and
     * supplierNames is not rebuilt.
     */
    private void loadSuppliers() {
        String sql = "SELECT ManufacturerGuid, Description FROM Ref_Manufacturer WHERE Type IN (5, 6) AND ManufacturerGuid IN (SELECT DISTINCT SupplierGuid FROM LocationStock WHERE ((Discontinued = 0) OR (Discontinued = 1 AND CAST(UnitsInStock AS DECIMAL(12,2)) > 0)) )";
        this.suppliers = GlobalDataStore.database.query(sql);

        if (this.suppliers.isEmpty()) {
            return;
        }

        this.supplierNames = new String[this.suppliers.size()];

        for (int i = 0; i < this.suppliers.size(); i++) {
            Row r = (Row) this.suppliers.get(i);
            this.supplierNames[i] = r.getValue("Description");
        }
    }

    /**
     * Must run on the main thread because it creates and shows a dialog. setCancelable(false)
     * keeps the user from dismissing it before updateHandler does.
     */
    private void reloadStock() {
        loadingDialog = new ProgressDialog(this);
        loadingDialog.setMessage("Loading data.....");
        loadingDialog.setIndeterminate(true);
        loadingDialog.setCancelable(false);
        loadingDialog.show();
        reloadHandler.sendEmptyMessage(0);
    }

    private TextWatcher searchWatcher = new TextWatcher() {

        public void afterTextChanged(Editable s) {

            if (adapter != null) {
                // Filters only when the text is empty or at least two characters long. One
                // character does nothing, while clearing the box restores the full list; for
                // example "c" is ignored and "ch" filters.
                if (searchBox.getText().toString().length() == 0 || searchBox.getText().toString().length() > 1) {
                    adapter.getFilter().filter(s);
                }
            }

        }

        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {

        }

        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {

        }
    };

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cykit_stock_management);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
                R.layout.title_bar);

        searchBox = (EditText) findViewById(R.id.search);
        searchBox.addTextChangedListener(searchWatcher);

        final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        ImageView closeSearch = (ImageView) findViewById(R.id.close);
        closeSearch.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // Clearing the text fires the watcher with an empty string, which resets the
                // adapter filter.
                searchBox.setText("");
                imm.hideSoftInputFromWindow(searchBox.getWindowToken(), 0);
            }
        });

        // The box starts unable to take focus by touch, so the keyboard does not open on its own.
        // The touch listener below enables focus on the first touch and returns false so the touch
        // is still handled normally.
        searchBox.setFocusableInTouchMode(false);
        searchBox.setOnTouchListener(new View.OnTouchListener() {

            public boolean onTouch(View v, MotionEvent event) {
                v.setFocusableInTouchMode(true);
                return false;
            }
        });

        groupList = (ExpandableListView) findViewById(R.id.listGroup);
        activity = this;

        GlobalDataStore.checkInModuleUsage(155);
        // Suppliers are loaded synchronously before the first stock load so that the options menu
        // can check their count.
        loadSuppliers();
        GlobalDataStore.checkInModuleUsage(150);
        // Resets the shared static filter so a new screen always starts with all items.
        this.filterMode = 0;
        reloadStock();
        GlobalDataStore.currentActivity2 = this;
    }

    public boolean onCreateOptionsMenu(android.view.Menu menu) {
        android.view.MenuItem m1 = menu.add(0, 1, 0, R.string.button_expand);
        m1.setIcon(R.drawable.ic_menu_add);
        android.view.MenuItem m2 = menu.add(0, 2, 0, R.string.button_suppliers);
        android.view.MenuItem m3 = menu.add(0, 3, 0, R.string.menu_all);
        android.view.SubMenu m5 = menu.addSubMenu(R.string.menu_filters);
        android.view.MenuItem m5_1 = m5.add(0, 42, 0, R.string.menu_all);
        android.view.MenuItem m5_2 = m5.add(0, 43, 0, R.string.menu_visible);
        android.view.MenuItem m5_3 = m5.add(0, 44, 0, R.string.menu_hidden);
        return super.onCreateOptionsMenu(menu);
    }

    public boolean onPrepareOptionsMenu(android.view.Menu menu) {

        super.onPrepareOptionsMenu(menu);

        // The supplier item is shown only when more than one supplier exists; with one, there is
        // nothing to choose.
        android.view.MenuItem m2 = menu.findItem(2);
        m2.setVisible(false);

        if (suppliers.size() > 1) {
            m2.setVisible(true);
        }

        android.view.MenuItem m1 = menu.findItem(1);

        if (expanded) {
            m1.setTitle(R.string.button_collapse);
            m1.setIcon(R.drawable.ic_expand);
        } else {
            m1.setTitle(R.string.button_expand);
            m1.setIcon(R.drawable.ic_menu_add);
        }

        return true;
    }

    public boolean onOptionsItemSelected(android.view.MenuItem mi) {

        int id = mi.getItemId();

        switch (id) {
            case 1:

                // The toggle is decided from the item's current title text, and the expanded flag
                // and the title are then flipped together.
                if (mi.getTitle().toString().equalsIgnoreCase("Expand")) {
                    expanded = true;
                    mi.setTitle("Collapse");
                    mi.setIcon(R.drawable.ic_expand);
                } else {
                    expanded = false;
                    mi.setTitle("Expand");
                    mi.setIcon(R.drawable.ic_menu_add);
                }

                // Expands or collapses every group the current adapter holds.
                if (groups != null) {

                    for (int i = 0; i < adapter.groups.size(); i++) {
                        if (expanded) {
                            groupList.expandGroup(i);
                        } else {
                            groupList.collapseGroup(i);
                        }
                    }
                }

                break;
            case 2:
                final LayoutInflater inflater = LayoutInflater.from(activity);
                View v = inflater.inflate(R.layout.zalvevel_dialog, null);
                final ListView lst = (ListView) v
                        .findViewById(R.id.select_dialog_listview);
                final Button ok = (Button) v.findViewById(R.id.button_ok);
                this.supplierDialog = new Dialog(activity);
                this.supplierDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                TextView title = (TextView) v.findViewById(R.id.title);
                title.setText("Select Supplier");
                this.supplierDialog.setContentView(v);

                String[] items = supplierNames;
                lst.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                lst.setAdapter(new ArrayAdapter(this,
                        android.R.layout.simple_list_item_single_choice, items));
                lst.setBackgroundColor(Color.WHITE);
                // Reset so that pressing OK without picking a row only closes the dialog.
                this.selectedSupplier = -1;

                lst.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView parent, View v, int position,
                                            long id) {
                        selectedSupplier = position;
                    }
                });

                ok.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        selectSupplier();
                    }
                });

                this.supplierDialog.show();
                break;
            case 3:
                // Clears both the supplier filter and the visibility filter, then reloads all
                // items.
                this.supplierGuid = "";
                setTitle("Stock Management");
                this.filterMode = 0;
                reloadStock();
                break;
            case 42:

                // Items 42, 43 and 44 keep the current supplier filter and only set filterMode to
                // 0, 1 or 2. The title repeats the supplier name stored globally by
                // selectSupplier.
                if (supplierGuid.length() > 0) {
                    setTitle("Stock Management - Items by supplier - " + GlobalDataStore.supplierName);
                } else {
                    setTitle("Stock Management");
                }

                this.filterMode = 0;
                reloadStock();
                break;
            case 43:

                if (supplierGuid.length() > 0) {
                    setTitle("Stock Management - Items by supplier - " + GlobalDataStore.supplierName + " - Visible items");
                } else {
                    setTitle("Stock Management - Visible items");
                }

                this.filterMode = 1;
                reloadStock();
                break;
            case 44:

                if (supplierGuid.length() > 0) {
                    setTitle("Stock Management - Items by supplier - " + GlobalDataStore.supplierName + " - Hidden items");
                } else {
                    setTitle("Stock Management - Hidden items");
                }

                this.filterMode = 2;
                reloadStock();
                break;
        }

        return super.onOptionsItemSelected(mi);
    }

    /**
     * If a row was picked, stores the supplier's guid and name both in GlobalDataStore and
     * locally, resets the visibility filter to all items and reloads. The dialog is closed either
     * way.
     */
    private void selectSupplier() {

        if (this.selectedSupplier > -1) {
            GlobalDataStore.supplierGuid = ((Row) this.suppliers.get(this.selectedSupplier)).getValue("ManufacturerGuid");
            GlobalDataStore.supplierName = ((Row) this.suppliers.get(this.selectedSupplier)).getValue("Description");
            setTitle("Stock Management - Items by supplier - " + GlobalDataStore.supplierName);
            this.supplierGuid = ((Row) this.suppliers.get(this.selectedSupplier)).getValue("ManufacturerGuid");
            this.filterMode = 0;
            reloadStock();
        }

        this.supplierDialog.cancel();
    }

    /**
     * Writes one UPDATE per entry flagged modified, looking only inside groups flagged changed. A
     * ticked entry gets StatusId 1 and an unticked one gets 0; a Rec_Status of '-1' becomes '4',
     * and any other value is kept. Any exception is logged and ends the loop, so entries after a
     * failed update are not written.
     */
    private void saveVisibility() {

        try {

            for (Object obj : groups) {
                ShiftGroup group = (ShiftGroup) obj;

                if (group.changed) {
                    for (Object obj2 : group.shifts) {
                        ShiftEntry shift = (ShiftEntry) obj2;

                        if (shift.modified) {

                            String visible = " StatusId = 0 ";

                            if (shift.checked) {
                                visible = " StatusId = 1 ";
                            }

                            String updSql = "UPDATE LocationStock SET " + visible + ", Rec_Status = CASE WHEN Rec_Status = '-1' THEN '4' ELSE Rec_Status END WHERE StockGuid = " + DatabaseUtils.sqlEscapeString(shift.staffGuid);
                            GlobalDataStore.database.execute(updSql);
                        }
                    }
                }
            }
        } catch (Exception ex) {

            Log.v("ZalvevelSQM", "Save  - " + ex.getMessage());
        }
    }

    public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {

        // Back saves pending ticks before the screen closes, and passes result 999 up when
        // pendingCount is 999.
        if (keyCode == android.view.KeyEvent.KEYCODE_BACK) {

            saveVisibility();

            if (GlobalDataStore.pendingCount == 999) {
                this.activity.setResult(999);
            }

            finish();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        GlobalDataStore.currentActivity2 = this;
        GlobalDataStore.checkInModuleUsage(155);

        // A child that returns 999 makes this screen return 999 too and close, so the code travels
        // back up the chain of activities.
        if (resultCode == 999) {
            this.activity.setResult(999);
            finish();
        }
    }
}
