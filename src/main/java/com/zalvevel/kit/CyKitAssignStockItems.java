/*
 * Lists the stock items of one supplier at the current location that are not already on the
 * current order or delivery. Items are grouped by stock category in an expandable list that a text
 * box can filter. onCreate reads the supplier from the Intent extras and calls loadStockItems.
 * That method runs one query, folds the category-sorted rows into ShiftGroup/ShiftEntry objects
 * and hands them to StockItemAdapter. It also resets shared GlobalDataStore state such as
 * selectedStock and the load counters. A result code of 999, whether from a child screen or from
 * the back key when pendingCount is 999, is passed back to the caller.
 */
package com.zalvevel.kit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;

import java.util.ArrayList;

import com.zalvevel.common.GlobalDataStore;

import app.list2.BaseActivity;
import app.list2.ShiftEntry;
import app.list2.ShiftGroup;
import app.list2.StockItemAdapter;
import app.util2.Row;

public class CyKitAssignStockItems extends BaseActivity 
{

	private EditText supplierNameField;
	private ExpandableListView stockList;
	private Activity activity;
	/**
	 * Raw list of ShiftGroup objects, one per category, each holding its ShiftEntry children in
	 * shifts.
	 */
	private ArrayList groups = new ArrayList();
	private StockItemAdapter adapter = null;
	private String supplierGuid = ""; 
	private String supplierName = "";
	private EditText filterInput = null;
	
	private static String sqlText(String value)
	{
		return String.valueOf(value).replace("'", "''");
	}
	
	private TextWatcher filterWatcher = new TextWatcher() {
	    public void afterTextChanged(Editable s) {
	    	if (adapter != null) {
	    		// Filters only on empty text, which restores the full list, or on two or more
	    		// characters: typing "b" does nothing, "be" filters, and going back to "b" leaves
	    		// the "be" filter in place.
	    		if ((CyKitAssignStockItems.this.filterInput.getText().toString().length() == 0) ||
	    		    (CyKitAssignStockItems.this.filterInput.getText().toString().length() > 1))
	    			adapter.getFilter().filter(s);
	    	}
	    }

	    public void beforeTextChanged(CharSequence s, int start, 
	    		                      int count, int after) {
	    }

	    public void onTextChanged(CharSequence s, int start, 
	    		                  int before, int count) {	    	
	    }

	};
	
	private void loadStockItems() 
	{
		ShiftGroup group = null;
		ArrayList children = null;
		
		// Selections from an earlier load are dropped by clearing and replacing the shared list.
		if (GlobalDataStore.selectedStock != null)
			GlobalDataStore.selectedStock.clear();
		GlobalDataStore.selectedStock = null;
		GlobalDataStore.selectedStock = new ArrayList<>();
		
		String q = "SELECT LocationStock.StockGuid, StockTemplateMain.Name, LocationStock.UnitPrice, Ref_StockCategory.CategoryGuid, Ref_StockCategory.Description AS CateDesc FROM LocationStock ";
		q += "INNER JOIN StockTemplateMain ON StockTemplateMain.StockGuid = LocationStock.StockGuid ";
		q += "INNER JOIN Ref_StockCategory ON Ref_StockCategory.CategoryGuid = LocationStock.CategoryGuid ";
		q += "WHERE LocationStock.Discontinued = 0 AND LocationStock.SupplierGuid = '" + sqlText(supplierGuid) + "' AND LocationStock.StatusId = 1 AND LocationStock.locationGuid = '" + sqlText(String.valueOf(GlobalDataStore.currentLocationGuid)) + "' "; 
		// Stock already on this order or this delivery is excluded; rows with Rec_Status 5 don't
		// count as present.
		q += "AND LocationStock.StockGuid NOT IN (SELECT stockGuid FROM OrderItems WHERE OrderGuid = '" + sqlText(String.valueOf(GlobalDataStore.orderGuid)) + "' AND Rec_Status != 5) ";
		q += "AND LocationStock.StockGuid NOT IN (SELECT stockGuid FROM OrderDeliveryDetails WHERE OrderDeliveryGuid = '" + sqlText(String.valueOf(GlobalDataStore.deliveryGuid)) + "' AND Rec_Status != 5) ";
		// The grouping loop below relies on this order: it starts a new group whenever
		// CategoryGuid changes, so unsorted rows would split one category into several groups.
		q += "ORDER BY LOWER(Ref_StockCategory.Description), LOWER(StockTemplateMain.Name)";
		ArrayList stockArray = GlobalDataStore.database.query(q);
		
		if (!stockArray.isEmpty() ) {
			
			GlobalDataStore.loadTotal = stockArray.size();
			GlobalDataStore.loadCount = 0;
			
			if (groups != null) {
				groups.clear();
				groups = null;
			}
			groups = new ArrayList();
			group = new ShiftGroup();
			for (Row row : (ArrayList<Row>)stockArray) 
			{
				// Trace for categories A, A, B: the first A opens group A, the second joins it, B
				// stores A's children and adds A, then opens B. The last group is added after the
				// loop. The length check keeps a group with an empty guid out of the list.
				if (!group.guid.equalsIgnoreCase(row.getValue("CategoryGuid"))) {					
					if (group.guid.length() > 0) {
						group.shifts = children;
						groups.add(group);
					}
					group = new ShiftGroup();
					group.guid = row.getValue("CategoryGuid");
					group.name = row.getValue("CateDesc");
					children = new ArrayList();
				}
				
				// ShiftEntry fields carry stock data under their own names: staffGuid is the
				// StockGuid, timeSheetGuid the item name, payPerHourRaw the category guid,
				// roleGuidRaw its description and payRate the unit price.
				ShiftEntry child = new ShiftEntry();
				child.staffGuid = row.getValue("StockGuid");
				child.timeSheetGuid = row.getValue("Name");
				child.payPerHourRaw = row.getValue("CategoryGuid");
				child.roleGuidRaw = row.getValue("CateDesc");
				child.payRate = row.getValue("UnitPrice");
				children.add(child);
			}
			group.shifts = children;
			groups.add(group);
		}			
		
		// With no rows, groups is not rebuilt, so on the first load it stays empty and no adapter
		// is attached.
		if (!groups.isEmpty()) {
			adapter = new StockItemAdapter(stockList, activity, groups);
			stockList.setAdapter(adapter);
			// Every category starts expanded so all items are visible.
			for (int i = 0; i < groups.size(); i++)
				stockList.expandGroup(i);
		} 
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Registers this activity again as currentActivity2 after a child screen returns, since
		// work such as BluetoothProbeService's scans is posted through it.
		GlobalDataStore.currentActivity2 = this;
		// A 999 from the child is forwarded as this screen's own result before closing, so the
		// chain unwinds back to the caller.
		if (resultCode == 999) {  
			activity.setResult(999);
			activity.finish();
		} 
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	setContentView(R.layout.cy_kit_assign_stock_items);
    	final InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    	getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		GlobalDataStore.currentActivity2 = this;
		activity = this;
    	
    	supplierNameField = (EditText) findViewById(R.id.teEdit9);
    	stockList = (ExpandableListView) findViewById(R.id.teListViewM9);
    	filterInput = (EditText) findViewById(R.id.searchTextLM9);
    	filterInput.addTextChangedListener(filterWatcher);
    	
    	ImageView btnReset = (ImageView) findViewById(R.id.searchResetLM9);
    	btnReset.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                CyKitAssignStockItems.this.filterInput.setText("");
                inputMethodManager.hideSoftInputFromWindow(CyKitAssignStockItems.this.filterInput.getWindowToken(), 0);
            }
          });
    	// The filter box can't take focus until touched, so the keyboard stays hidden on opening;
    	// the touch listener returns false so normal touch handling still runs.
    	filterInput.setFocusableInTouchMode(false);
    	filterInput.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
            	v.setFocusableInTouchMode(true);
                return false;
            }
        });
    	
    	// The supplier must be read before loadStockItems, which builds its query from
    	// supplierGuid.
    	supplierGuid = getIntent().getExtras().getString("SupplierGuid");
    	supplierName = getIntent().getExtras().getString("SupplierName");
    	supplierNameField.setText(supplierName);
    	loadStockItems();    	
    }
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {        	
        	// The back key returns 999 only when pendingCount equals 999; otherwise it finishes
        	// without setting a result.
        	if (GlobalDataStore.pendingCount == 999) {
				activity.setResult(999);
				finish();
        	} else
        		finish();
            // Consuming the key keeps the default back handling from also running.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

}
