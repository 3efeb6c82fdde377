/*
 * Shows a stock-take screen for the current location with two lists. The first is one row per
 * supplier and the second is a summary split into Food and Non-Food, each with counted/total items
 * and old and current stock values. Loading starts when loadHandler gets a message on the main
 * thread, and it runs reloadData on a background thread. reloadData quotes the removed-item and
 * copy-filter GUID lists kept by CyKitStockTake, then runs loadSuppliers followed by loadSummary.
 * updateHandler, back on the main thread, recomputes totals, installs both adapters and dismisses
 * the progress dialog. Menu actions and results from the child stock-take screen show the dialog
 * again and repeat the same load cycle.
 */
package com.zalvevel.kit;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import com.zalvevel.common.Globals;

import app.util2.Row;

import app.list2.SupplierAdapter;
import app.list2.BaseActivity;

public class CyKitSuppliers extends BaseActivity {
    private Activity activity;
    private ListView summaryList;
    /**
     * Supplier query result, one Row per supplier; it stays null until the first load assigns it,
     * and updateTotals and the supplier adapter both read it.
     */
    private ArrayList supplierRows = null;
    private ArrayList summaryRows = null;
    private BaseAdapter summaryAdapter = null;
    private SupplierAdapter supplierAdapter = null;
    private ListView supplierList;
    private ProgressDialog progressDialog = null;
    /**
     * SetGuid of the open stock take for the location, or empty when none is found; an empty value
     * hides the complete and remove menu items.
     */
    private String stockTakeSetGuid = "";
    /**
     * Item totals and summed current value set by updateTotals; the complete action compares the
     * two counts and shows the current value in its dialog title.
     */
    private int totalStockCount = 0;
    private int totalCountedStock = 0;
    private double currentValueTotal = 0;
    /**
     * Caption for the value label in the menu; it is null until updateTotals first runs.
     */
    private String totalValueText;
    /**
     * Static, so shared by every instance: supplier GUID mapped to the number of removed items for
     * that supplier, cleared at the start of each reload.
     */
    public static HashMap supplierStockCounts = new HashMap();
    /**
     * Static map from the NonFood value returned by the summary count query to the removed-item
     * count for that category.
     */
    public static HashMap stockCountsByNonFood = new HashMap();
    /**
     * Comma-separated, single-quoted GUID lists built by reloadData; quotedStockGuids is spliced
     * into the IN clauses of the removed-item count queries.
     */
    String quotedStockGuids = "";
    String quotedManufacturerGuids = "";
    /**
     * Counted items per category, summed in loadSuppliers with copy-filter suppliers adjusted,
     * then captured by loadSummary for the summary captions.
     */
    int nonFoodCounted = 0;
    int foodCounted = 0;

    /**
     * Runs on the main thread after the background load posts to it, which is where list adapters
     * and the dialog have to be touched.
     */
    final Handler updateHandler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            // Totals are computed first so the title and menu caption match the rows about to be
            // shown.
            updateTotals();
            supplierAdapter = new SupplierAdapter(activity, supplierRows);
            supplierList.setAdapter(supplierAdapter);
            // Guarded because the summary adapter exists only once loadSummary has reached the end
            // of a load.
            if (summaryAdapter != null) {
                summaryList.setAdapter(summaryAdapter);
            }
            if(progressDialog != null && progressDialog.isShowing())
            {
                progressDialog.dismiss();
            }
        }
    };

    /**
     * Sums counts and values over supplierRows into the fields, then sets the title and menu
     * caption. Example: rows with StockCount 10 and 5 and StocktakeCount 7 and 0, where the second
     * supplier is in the copy filter with 2 removed items. Its counted figure becomes 5 - 2 = 3,
     * so counted is 7 + 3 = 10 and the title reads Suppliers - (10/15). With no rows nothing is
     * reset and the earlier figures stay.
     */
    private void updateTotals(){
        if (!supplierRows.isEmpty()) {
            totalStockCount = 0;
            totalCountedStock = 0;
            currentValueTotal = 0;
            // Local because only the caption needs it, while currentValueTotal is kept for the
            // complete dialog.
            double oldValueTotal = 0;

            for (Iterator<Row> itt = supplierRows.iterator(); itt.hasNext(); ) {
                Row row = itt.next();
                // If any value in a row fails to parse, the rest of that row is skipped, but
                // amounts already added for it stay in the totals.
                try {
                    totalStockCount += Integer.parseInt(row.getValue("StockCount"));
                    int stockTakeCount = Integer.parseInt(row.getValue("StocktakeCount"));
                    String supplierGuid = row.getValue("ManufacturerGuid");
                    // Suppliers in the copy filter count all their stock as taken, except removed items
                    if(com.zalvevel.kit.CyKitStockTake.copyFilter.contains(supplierGuid))
                    {
                        stockTakeCount = Integer.parseInt(row.getValue("StockCount"));
                        if(supplierStockCounts.containsKey(supplierGuid))
                        {
                            stockTakeCount = stockTakeCount - (int) supplierStockCounts.get(supplierGuid);
                        }

                    }
                    totalCountedStock += stockTakeCount;
                    // A supplier with no matched stock-take history gets a null SUM, so missing
                    // values are defaulted to 0.00 and written back into the row before parsing.
                    if (row.getValue("CurrentValue") == null) {
                        row.setValue("CurrentValue", "0.00");
                    }
                    if (row.getValue("OldValue") == null) {
                        row.setValue("OldValue", "0.00");
                    }

                    oldValueTotal += Double.parseDouble(row.getValue("OldValue"));
                    currentValueTotal += Double.parseDouble(row.getValue("CurrentValue"));

                } catch (Exception ex) {

                }
            }

            activity.setTitle("Suppliers - " + "(" + String.valueOf(totalCountedStock) + "/" + String.valueOf(totalStockCount)
                    + ")");
            // Example: an old total of 1234.5 and a current total of 980 give £1234.50 (£980.00).
            totalValueText = "£" + String.format("%1.2f", oldValueTotal) + " (" + "£" + String.format("%1.2f", currentValueTotal) + ")";
            // Forces the menu to be rebuilt so item 12 is created again with the new caption.
            activity.invalidateOptionsMenu();

        }
    }
    /**
     * Finds the open stock take and loads one aggregated row per supplier, then removed-item
     * counts per supplier. It then tallies counted items into foodCounted and nonFoodCounted. It
     * must run after reloadData has built quotedStockGuids and before loadSummary captures the
     * tallies.
     */
    private void loadSuppliers()
    {
        stockTakeSetGuid = "";

        // StatusId 2 selects the open stock take; if several rows match, only the first is used.
        String sqlString = "SELECT SetGuid, Rec_Status FROM Lnk_StockTake WHERE LocationGuid = '" + Globals.currentLocationGuid + "' AND StatusId = 2 AND Rec_Status <> '5'";

        ArrayList stRows = Globals.database.query(sqlString);
        if (!stRows.isEmpty()) {
            stockTakeSetGuid = ((Row) stRows.get(0)).getValue("SetGuid");
            if (stockTakeSetGuid == null) {
                stockTakeSetGuid = "";
            }
        }

        // OldValue comes from LocationStock and CurrentValue from the left-joined stock-take
        // history of the set. COUNT on a history column counts only items that have a history row,
        // so StocktakeCount is the number counted. Discontinued items stay only while they still
        // have units in stock.
        String sql = "SELECT " +
                     "Ref_Manufacturer.ManufacturerGuid, Ref_Manufacturer.Description, Ref_Manufacturer.NonFood, " +
                     "SUM (LocationStock.UnitPrice * LocationStock.UnitsInStock) AS OldValue, " +
                     "SUM (StockTakeHist.UnitPrice * StockTakeHist.UnitsInStock) AS CurrentValue, " +
                     "COUNT(LocationStock.StockGuid) AS StockCount, " +
                     "COUNT(StockTakeHist.StockGuid) AS StocktakeCount " +
                     "FROM LocationStock " +
                     "INNER JOIN StockTemplateMain ON StockTemplateMain.StockGuid = LocationStock.StockGuid " +
                     "LEFT OUTER JOIN StockTakeHist ON StockTakeHist.SetGuid = '" + stockTakeSetGuid + "' " +
                     "AND StockTakeHist.StockGuid = LocationStock.StockGuid AND StockTakeHist.Rec_Status <> 5 " +
                     "INNER JOIN Ref_Manufacturer On Ref_Manufacturer.ManufacturerGuid = LocationStock.SupplierGuid " +
                     "AND Ref_Manufacturer.Type = 5  WHERE ((LocationStock.Discontinued = 0) " +
                     "OR (LocationStock.Discontinued = 1 AND CAST(LocationStock.UnitsInStock AS DECIMAL(12,2)) > 0) ) " +
                     "AND LocationStock.locationGuid = '" + Globals.currentLocationGuid + "' " +
                     " AND LocationStock.StatusId = 1 " +
                     "GROUP BY LocationStock.SupplierGuid " +
                     "ORDER BY LOWER(Ref_Manufacturer.Description)";

        // If this query throws, supplierRows keeps whatever it held before and the error is only
        // logged.
        try {
            supplierRows = Globals.database.query(sql);
        } catch(Exception ex) {
            Log.v("ZalvevelSQM", "LoadSuppliers() - " + ex.getMessage());
        }
        try {
            // Counts removed items per supplier by matching their stock GUIDs against the quoted
            // list. A failure is logged and leaves the map as reloadData cleared it.
            sql = "SELECT LocationStock.SupplierGuid, COUNT(LocationStock.StockGuid) AS StockCount " +
                    "FROM LocationStock " +
                    "WHERE LocationStock.locationGuid = '" + Globals.currentLocationGuid + "' " +
                    "AND LocationStock.StatusId = 1 " +
                    "AND LocationStock.StockGuid IN (" + quotedStockGuids + ") " +
                    "GROUP BY LocationStock.SupplierGuid";
            ArrayList counts = Globals.database.query(sql);
            for (Iterator<Row> itt = counts.iterator(); itt.hasNext(); ) {
                Row row = itt.next();
                supplierStockCounts.put(row.getValue("SupplierGuid"), Integer.valueOf(row.getValue("StockCount")));
            }

        } catch(Exception ex) {
            Log.v("ZalvevelSQM", "LoadSuppliers() - " + ex.getMessage());
        }
        // Repeats the copy-filter adjustment from updateTotals so the per-category tallies use the
        // same counted figures. Example: a Food supplier in the filter with StockCount 8 and 3
        // removed items adds 5 to foodCounted.
        for (Iterator<Row> itt = supplierRows.iterator(); itt.hasNext(); ) {
            Row row = itt.next();
            String stocktakeCount = row.getValue("StocktakeCount");
            String supplierGuid = row.getValue("ManufacturerGuid");
            String nonFood = row.getValue("NonFood");
            if (com.zalvevel.kit.CyKitStockTake.copyFilter.contains(supplierGuid)) {
                int stockCount = Integer.parseInt(row.getValue("StockCount"));
                if (supplierStockCounts.containsKey(supplierGuid)) {
                    stockCount = stockCount - (int) supplierStockCounts.get(supplierGuid);
                }
                stocktakeCount = String.valueOf(stockCount);
            }
            // NonFood is compared as text ignoring case; any other value counts as Food.
            if (nonFood.equalsIgnoreCase("true")) {
                nonFoodCounted += Integer.parseInt(stocktakeCount);
            } else {
                foodCounted += Integer.parseInt(stocktakeCount);
            }
        }
    }

    /**
     * Main-thread entry point for every load. The work runs on a new thread so the database
     * queries stay off the UI thread, and updateHandler is messaged only after reloadData returns.
     */
    final Handler loadHandler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            Thread loadThread = new Thread(new Runnable() {
                public void run() {
                    reloadData();
                    updateHandler.sendEmptyMessage(0);
                }
            });

            loadThread.setPriority(Thread.MAX_PRIORITY);
            loadThread.start();
        }
    };

    /**
     * Resets per-load state, builds the quoted GUID lists, then loads suppliers and the summary in
     * that order. Example: removedItems a,,b becomes 'a','b', because empty pieces are skipped and
     * the trailing comma is cut off.
     */
    private void reloadData(){
        // The static maps and the category tallies are cleared so a reload does not add onto the
        // previous load's figures.
        supplierStockCounts.clear();
        stockCountsByNonFood.clear();
        nonFoodCounted = 0;
        foodCounted = 0;
        quotedStockGuids = "";
        quotedManufacturerGuids = "";
        StringBuilder sqlBuilder = null;
        String[] stockGuids = com.zalvevel.kit.CyKitStockTake.removedItems.split(",");
        if (stockGuids != null && stockGuids.length > 0) {
            sqlBuilder = new StringBuilder();
            for (String guid : stockGuids) {
                if (guid.length() > 0) {
                    sqlBuilder.append("'");
                    sqlBuilder.append(guid);
                    sqlBuilder.append("',");
                }
            }
            // Trims only when at least one GUID was appended; input made only of empty pieces
            // leaves the quoted list as empty text.
            if (sqlBuilder.length() > 0) {
                quotedStockGuids = sqlBuilder.substring(0, sqlBuilder.length() - 1);
            }
        }

        // The copy filter is quoted the same way into quotedManufacturerGuids.
        stockGuids = com.zalvevel.kit.CyKitStockTake.copyFilter.split(",");
        if (stockGuids != null && stockGuids.length > 0) {
            sqlBuilder = new StringBuilder();
            for (String guid : stockGuids) {
                if (guid.length() > 0) {
                    sqlBuilder.append("'");
                    sqlBuilder.append(guid);
                    sqlBuilder.append("',");
                }
            }
            if (sqlBuilder.length() > 0) {
                quotedManufacturerGuids = sqlBuilder.substring(0, sqlBuilder.length() - 1);
            }
        }

        // Order matters: loadSummary captures foodCounted and nonFoodCounted, which loadSuppliers
        // fills.
        loadSuppliers();
        loadSummary();
    }

    /**
     * Loads the Food/Non-Food summary rows and the removed-item counts per category, then builds
     * the summary adapter over those rows.
     */
    private void loadSummary(){
        // Same joins and filters as the supplier query, but grouped by the NonFood flag, with
        // Description set to Food or Non-Food for the caption.
        String sql = "SELECT Ref_Manufacturer.NonFood, " +
                     "(CASE WHEN Ref_Manufacturer.NonFood = 'true' THEN 'Non-Food' ELSE 'Food' END) AS Description, " +
                     "SUM (LocationStock.UnitPrice * LocationStock.UnitsInStock) AS OldValue, " +
                     "SUM (StockTakeHist.UnitPrice * StockTakeHist.UnitsInStock) AS CurrentValue, " +
                     "COUNT(LocationStock.StockGuid) AS StockCount, " +
                     "COUNT(StockTakeHist.StockGuid) AS StocktakeCount " +
                     "FROM LocationStock " +
                     "INNER JOIN StockTemplateMain ON StockTemplateMain.StockGuid = LocationStock.StockGuid " +
                     "LEFT OUTER JOIN StockTakeHist ON StockTakeHist.SetGuid = '" + stockTakeSetGuid + "' " +
                     "AND StockTakeHist.StockGuid = LocationStock.StockGuid AND StockTakeHist.Rec_Status <> 5 " +
                     "INNER JOIN Ref_Manufacturer On Ref_Manufacturer.ManufacturerGuid = LocationStock.SupplierGuid " +
                     "AND Ref_Manufacturer.Type = 5  WHERE ((LocationStock.Discontinued = 0) " +
                     "OR (LocationStock.Discontinued = 1 AND CAST(LocationStock.UnitsInStock AS DECIMAL(12,2)) > 0) ) " +
                     "AND LocationStock.StatusId = 1 " +
                     "AND LocationStock.locationGuid = '" + Globals.currentLocationGuid + "' " +
                     "GROUP BY Ref_Manufacturer.NonFood ";

        summaryRows = Globals.database.query(sql);

        try {
            // Counts removed items per NonFood value; a failure is only logged and leaves
            // stockCountsByNonFood as reloadData cleared it.
            sql = "SELECT Ref_Manufacturer.NonFood, COUNT(LocationStock.StockGuid) AS StockCount " +
                    "FROM LocationStock " +
                    "INNER JOIN Ref_Manufacturer On Ref_Manufacturer.ManufacturerGuid = LocationStock.SupplierGuid " +
                    "AND Ref_Manufacturer.Type = 5  WHERE LocationStock.locationGuid = '" + Globals.currentLocationGuid + "' " +
                    "AND LocationStock.StatusId = 1 " +
                    "AND LocationStock.StockGuid IN (" + quotedStockGuids + ") " +
                    "GROUP BY Ref_Manufacturer.NonFood";
            ArrayList counts = Globals.database.query(sql);
            for (Iterator<Row> itt = counts.iterator(); itt.hasNext(); ) {
                Row row = itt.next();
                stockCountsByNonFood.put(row.getValue("NonFood"), Integer.valueOf(row.getValue("StockCount")));
            }

        } catch(Exception ex) {
            Log.v("ZalvevelSQM", "LoadSuppliers() - " + ex.getMessage());
        }

        // Copied into final locals so the anonymous adapter keeps this load's values even after
        // later loads change the fields.
        final ArrayList rows = summaryRows;
        final int foodTotal = foodCounted;
        final int nonFoodTotal = nonFoodCounted;
        summaryAdapter = new BaseAdapter() {
            @Override
            public int getCount() {
                // One list row per NonFood value returned by the summary query.
                return rows.size();
            }

            @Override
            public Object getItem(int arg0) {
                return null;
            }

            @Override
            public long getItemId(int arg0) {
                return 0;
            }

            @Override
            public View getView(int pos, View v, ViewGroup parent) {
                // A new row view is inflated on every call rather than reusing the passed view.
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = inflater.inflate(R.layout.stocktake_supplier_row, null);

                // The caption's counted figure comes from foodCounted / nonFoodCounted as taken
                // when this adapter was built, not this row's StocktakeCount, so it carries the
                // copy-filter adjustment made in loadSuppliers.
                final Row row = (Row) rows.get(pos);
                TextView name = (TextView) v.findViewById(R.id.stocktake_row_name);
                TextView value = (TextView) v.findViewById(R.id.stocktake_row_text);


                String description = row.getValue("Description");
                String oldPrice = row.getValue("OldValue");
                String newPrice = row.getValue("CurrentValue");
                String nonFood = row.getValue("NonFood");

                double current_value = 0;
                double old_value = 0;

                if (description != null) {
                    // Example: for the Food row with foodTotal 12 and StockCount 20, the caption
                    // reads Food - (12/20).
                    String stockCounted = nonFood.equalsIgnoreCase("true") ? String.valueOf(nonFoodTotal) : String.valueOf(foodTotal);
                    name.setText(description + " - " + "(" + stockCounted + "/" + row.getValue("StockCount") + ")");
                }

                // A null or empty value leaves the amount at zero.
                if ((oldPrice != null) && (!oldPrice.equals(""))) {
                    old_value = Double.parseDouble(oldPrice);
                }

                if ((newPrice != null) && (!newPrice.equals(""))) {
                    current_value = Double.parseDouble(newPrice);
                }

                value.setText("£" + String.format("%1.2f", old_value) + " (" + "£" + String.format("%1.2f", current_value) + ")");
                // Tapping a row opens the stock-take screen for that category with request code
                // 99, and its result arrives in onActivityResult.
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        Bundle extras = new Bundle();
                        // This check is case-sensitive, unlike the caption check, so only the
                        // exact text true opens the Non-Food view.
                        if(row.getValue("NonFood").equals("true")){
                            extras.putInt("isNonFood",1);
                        } else{
                            extras.putInt("isNonFood",0);
                        }
                        Intent stockTakeIntent = new Intent(getApplicationContext(), CyKitStockTake.class);
                        stockTakeIntent.putExtras(extras);
                        startActivityForResult(stockTakeIntent, 99);

                    }
                });

                return v;
            }
        };
    }

    /**
     * Result 13 passes 13 on to this screen's caller and reloads behind the progress dialog.
     * Result 999 passes 999 on and closes this screen. Other result codes do nothing beyond the
     * super call.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Makes this screen the current one in Globals again after returning from the child
        // screen.
        Globals.currentActivity2 = this;
        switch (resultCode) {
            case 13:
                activity.setResult(13);
                progressDialog.setMessage(getString(R.string.progress_loading));
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(false);
                progressDialog.show();
                loadHandler.sendEmptyMessage(0);
                break;
            case 999:
                activity.setResult(999);
                activity.finish();
                break;
        }

    }
    /**
     * Binds both lists, shows a non-cancelable progress dialog and starts the first load;
     * updateHandler dismisses the dialog once the data is in place.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.stocktake_info);
        activity = this;
        Globals.currentActivity2 = this;

        summaryList = (ListView) findViewById(R.id.stocktake_info_summarylv);
        supplierList = (ListView) findViewById(R.id.stocktake_info_supplierlv);

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.progress_loading));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.show();

        loadHandler.sendEmptyMessage(0);
    }

    /**
     * Back always closes the screen, and when Globals.pendingCount is 999 the caller also receives
     * result 999.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK){
            if(Globals.pendingCount == 999) {
                activity.setResult(999);
            }
            this.finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Dismisses a still-showing dialog when the screen is destroyed before a load finishes.
     */
    @Override
    protected void onDestroy(){
        super.onDestroy();
        if(progressDialog != null && progressDialog.isShowing())
        {
            progressDialog.dismiss();
        }
    }

    /**
     * Item 12 is a disabled label pinned to the action bar showing totalValueText; items 9 and 10
     * are the complete and remove actions.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        menu.add(Menu.NONE, 9, Menu.NONE, R.string.menu_complete_stocktake);
        menu.add(Menu.NONE, 10, Menu.NONE, R.string.menu_remove_stocktake);
        MenuItem mi = menu.add(Menu.NONE, 12, Menu.NONE, totalValueText);
        mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        mi.setEnabled(false);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu optionsMenu)
    {
        super.onPrepareOptionsMenu(optionsMenu);
        // With no open stock take, complete and remove are hidden, leaving only the value label.
        if(stockTakeSetGuid.length() == 0)
        {
            optionsMenu.findItem(9).setVisible(false);
            optionsMenu.findItem(10).setVisible(false);
        }

        return true;
    }

    /**
     * Both actions ask for confirmation and then run the same reload cycle used elsewhere; the No
     * buttons only close the dialog.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        AlertDialog.Builder dialog;
        switch(item.getItemId())
        {
            case 9:
                // The title shows the current counted value, so 980 becomes Value £980.00.
                String zero = String.format("%1.2f", currentValueTotal);
                String title = getString(R.string.stocktake_complete_title) + " - " + "Value " + "£" + zero;
                dialog = new AlertDialog.Builder(activity);
                dialog.setTitle(title);
                dialog.setMessage(R.string.stocktake_complete_message);
                dialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        // When the counted total differs from the stock total, a second
                        // confirmation is needed before completing.
                        if (totalStockCount != totalCountedStock) {
                            AlertDialog.Builder dlgReason = new AlertDialog.Builder(activity);
                            dlgReason.setTitle(R.string.stocktake_not_counted_title);
                            dlgReason.setMessage(R.string.stocktake_not_counted_message);
                            dlgReason.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface arg0, int arg1) {
                                    // Completes the stock take for the set, then reloads so the
                                    // screen reflects the new state.
                                    CyKitStockTake.completeLocation(stockTakeSetGuid);
                                    progressDialog.setMessage(getString(R.string.progress_loading));
                                    progressDialog.setIndeterminate(true);
                                    progressDialog.setCancelable(false);
                                    progressDialog.show();
                                    loadHandler.sendEmptyMessage(0);
                                }
                            });
                            dlgReason.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface arg0, int arg1) {

                                }
                            });
                            dlgReason.show();

                        } else {
                            CyKitStockTake.completeLocation(stockTakeSetGuid);
                            progressDialog.setMessage(getString(R.string.progress_loading));
                            progressDialog.setIndeterminate(true);
                            progressDialog.setCancelable(false);
                            progressDialog.show();
                            loadHandler.sendEmptyMessage(0);
                        }

                    }
                });
                dialog.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                    }
                });
                dialog.show();
                break;
            case 10:
                AlertDialog.Builder dlg = new AlertDialog.Builder(activity);
                dlg.setTitle(R.string.stocktake_remove_title);
                dlg.setMessage(R.string.stocktake_remove_message);
                dlg.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        // Removes the stock-take link and resets the CyKitStockTake state before
                        // reloading; result 13 tells the caller to refresh as well.
                        CyKitStockTake.removeLinkStockTake(stockTakeSetGuid);
                        CyKitStockTake.resetState();
                        activity.setResult(13);
                        progressDialog.setMessage(getString(R.string.progress_loading));
                        progressDialog.setIndeterminate(true);
                        progressDialog.setCancelable(false);
                        progressDialog.show();
                        loadHandler.sendEmptyMessage(0);
                    }
                });
                dlg.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                    }
                });
                dlg.show();
                break;
        }


        return super.onOptionsItemSelected(item);
    }

}
