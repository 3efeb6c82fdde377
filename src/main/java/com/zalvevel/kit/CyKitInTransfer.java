/*
 * Shows the lines of one incoming stock transfer, grouped by stock category, and writes received
 * quantities and status changes back to the local database. onCreate reads the transfer from the
 * launching intent and derives the editable state from its status. It then loads rows through
 * loadStockItems into ShiftGroup and ShiftEntry objects that StockListAdapter displays. Leaving
 * with Back calls saveIfDirty, which writes changed lines and marks the header started; the menu's
 * finish and confirm actions save first, then close lines and set the header's final status. State
 * is shared through the groups list, the isReadOnly flag and static fields on GlobalDataStore.
 */
package com.zalvevel.kit;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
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
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;

import app.util2.CommonUtils;
import app.util2.DateUtils;
import app.util2.Row;

import app.list2.ShiftGroup;
import app.list2.ShiftEntry;
import app.list2.StockListAdapter;
import app.list2.BaseActivity;

import com.zalvevel.common.GlobalDataStore;

/**
 * Receiving screen for one transfer. Result code 13 tells the caller that data changed, and 999 is
 * passed straight back up.
 */
public class CyKitInTransfer extends BaseActivity {
	
    private Activity activity;
    
    private ExpandableListView groupList;
    private EditText fromField;
	private EditText statusView;
    
	private StockListAdapter groupAdapter;
	/**
	 * Category groups built by loadStockItems. Each element is a ShiftGroup whose shifts list
	 * holds ShiftEntry lines; it is replaced on each load and read by the save and menu code.
	 */
	private ArrayList groups = new ArrayList();
   
	private RelativeLayout searchLayout;
    
    /**
     * Starts true, and only statuses 3 and 4 in onCreate clear it. While true, saves are skipped
     * and the note dialog has no save button.
     */
    private boolean isReadOnly = true;
    private String addressIn = "";
    private String locationInId = "";
    private String addressOut = "";
    private String locationOutId = "";
    private String stockTransferGuid = "";
    private int statusId = 0;
    private String noteOut = "";
    private int totalCount = 0;
    /**
     * The initializer is overwritten with 0 in onCreate before the load.
     */
    private int PackLoad = 1;
    /**
     * Tracks whether the groups are expanded, so onPrepareOptionsMenu can label the
     * collapse/expand item.
     */
    private boolean isExpanded = true;
    private Dialog dateDialog = null;
	private EditText searchField = null;
	private EditText note = null;
	/**
	 * Set true for statuses 3, 4, 7 and 8, then passed to the adapter.
	 */
	private Boolean canAdd = false;   
	
    private String oldNote = "";
    
 
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		setContentView(R.layout.stocktransferinlayout);
		
		//
		// Make sure you can find this text view
		//
    	TextView testView = null;
    	// Portrait is forced only when this layout contains the timesheetsupervisor view; a
    	// missing view or any exception leaves the orientation unchanged.
    	try{
    		testView = (TextView)findViewById(R.id.timesheetsupervisor);
    		if(testView != null) this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    	}
        catch(Exception e){
    		
    	}
   				
    	// Cleared so that the disabled menu item 7 added in onCreateOptionsMenu shows an empty
    	// title.
    	GlobalDataStore.StockAction = "";

		TextView NoteView = (TextView)findViewById(R.id.planitem);
		NoteView.setText("From: ");
		
		searchLayout = (RelativeLayout)this.findViewById(R.id.gantttimesheetstabsearchheader);
		note = (EditText)this.findViewById(R.id.requestpackage);
		
		searchField = (EditText) findViewById(R.id.my_filter);
		searchField.addTextChangedListener(searchWatcher);
		
		final InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		ImageView iv = (ImageView)findViewById(R.id.clear_search);
		iv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Emptying the text fires searchWatcher, which filters on an empty string and so
				// brings back all lines.
				searchField.setText("");
				isExpanded = true;
				inputMethodManager.hideSoftInputFromWindow(searchField.getWindowToken(),0);
			}
		});
		// The field cannot take focus by touch until it is first touched, so the keyboard does not
		// open by itself when the screen appears. The touch listener returns false, so that first
		// touch still reaches the field and focuses it.
		searchField.setFocusableInTouchMode(false);

		searchField.setOnTouchListener(new View.OnTouchListener() {   
		    @Override
		    public boolean onTouch(View view, MotionEvent motionEvent) {
		        view.setFocusableInTouchMode(true);
		        return false;
		    }
		});

		
		activity = this;

		View.OnTouchListener otl = new View.OnTouchListener() {   
		    @Override
		    public boolean onTouch(View view, MotionEvent motionEvent) {
		        view.setFocusableInTouchMode(true);
		        return false;
		    }
		};
   	
		activity.setTitle(getString(R.string.stock_in));

		fromField = (EditText)findViewById(R.id.timesheetstaff);
    	fromField.setFocusable(false);
		statusView = (EditText)findViewById(R.id.dailyvehicles);
	    statusView.setFocusable(false); 
		
	    groupList = (ExpandableListView)findViewById(R.id.packageList);
	    

        Bundle extras = getIntent().getExtras();
        addressIn = extras.getString("LocationInAddress");
        locationInId = extras.getString("LocationInId");
        addressOut = extras.getString("LocationOutAddress");
        locationOutId = extras.getString("LocationOutId");
        stockTransferGuid = extras.getString("StockTransferGuid");
        noteOut = extras.getString("NoteOut");
   
        // Set before loadStockItems, because its query filters StockTransferItems by this global
        // rather than by the field.
        GlobalDataStore.currentTransferGuid = stockTransferGuid;

        statusId = extras.getInt("StatusId");
		
        // Shows the location id, replaced by the address when one was supplied.
        fromField.setText(locationOutId);
        if(addressOut.length() > 0){
        	fromField.setText(addressOut);
        }

        // Mode 0 makes loadStockItems use an INNER JOIN, so only stock that has a line on this
        // transfer is listed.
        PackLoad = 0;
        canAdd = false;
        // Status decides editing. 3 and 4 make the screen editable and allow adding; 7 and 8 allow
        // adding but stay read-only; 5 and 6 stay read-only without adding. Any other value leaves
        // the status text unset, with the screen read-only and adding off.
        switch(statusId) 
        {
        case 7:
        	statusView.setText(R.string.partial);
        	canAdd = true;
        	break;
        case 8:
   	    	statusView.setText(R.string.issued);
   	     	canAdd = true;
           	break;
        case 3:
	    	statusView.setText(R.string.stransfer_ready);
        	isReadOnly = false;
        	canAdd = true;
        	break;
        case 4:
	    	statusView.setText(R.string.stransfer_started);
        	isReadOnly = false;
        	canAdd = true;
        	break;
        case 5:
	    	statusView.setText(R.string.stransfer_finished);
           	break;
        case 6:
	    	statusView.setText(R.string.stransfer_stopped);
           	break;
        }

			// Runs after the switch because the adapter is built from isReadOnly and canAdd.
			loadStockItems(PackLoad);
        
        if(noteOut == null || noteOut.length() == 0 ){
        	noteOut = "";
        }
        note.setText(noteOut);
        // The note is not edited in place; a click opens the dialog built below.
        note.setFocusable(false);	
        
        note.setOnClickListener(new View.OnClickListener() {
        //
        // Set up the note details
        //        	    	
        public void onClick(View v) {
	    	LayoutInflater factory = LayoutInflater.from(activity);
	        final View textEntryView = factory.inflate(R.layout.textentrylayout, null);
    	    final EditText bulkEdit = (EditText)textEntryView.findViewById(R.id.creategroupeditname);
	  	    final Button btnSaveName = (Button)textEntryView.findViewById(R.id.creategroupsetnamebutton);		
	  	    final Button btnCancel = (Button)textEntryView.findViewById(R.id.creategroupcancelsetnamebutton);		
	  	    // Input is limited to 100 characters, shown on 6 lines.
	  	    bulkEdit.setFilters(new InputFilter[] {new InputFilter.LengthFilter(100)});
	        bulkEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
	  	    dateDialog = new Dialog(activity);
    	    dateDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    		TextView txtv = (TextView)textEntryView.findViewById(R.id.timesheetappdetails);
    		txtv.setText(R.string.instructions);
	        dateDialog.setContentView(textEntryView);
	    	bulkEdit.setText(noteOut);
	    	bulkEdit.setLines(6);	
	        // The keyboard is forced visible only when the dialog is editable.
	        bulkEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
	            @Override
	            public void onFocusChange(View v, boolean hasFocus) {
	                if (hasFocus && !isReadOnly){ 
	                    dateDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	                }
	            }
	        });
	    	
	    	// Read-only mode blocks typing by setting a null input type and hides the save button,
	    	// leaving only cancel.
	    	if(isReadOnly){
				bulkEdit.setRawInputType(InputType.TYPE_NULL);
				btnSaveName.setVisibility(View.INVISIBLE);
	    	} 
	
	
	  	    btnSaveName.setOnClickListener(new Button.OnClickListener() {
                public void onClick(View v) {
	    	    	// Both the visible field and noteOut get the trimmed text, so reopening the
	    	    	// dialog starts from the saved value.
	    	    	note.setText(bulkEdit.getText().toString().trim());
	   	    	    noteOut  = bulkEdit.getText().toString().trim();
	   	    	    dirty = true;
		    	    dateDialog.cancel();
                }
            });

	  	    btnCancel.setOnClickListener(new Button.OnClickListener() {
                public void onClick(View v) {
		    	    dateDialog.cancel();
                }
            });

	    	dateDialog.show();
	
        }
    });
  
	// Registered again in onActivityResult when a child screen returns.
	GlobalDataStore.currentActivity = this;
	
	this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);	
    
	}
	
	/**
	 * Set by saveTransferLines when any line has a positive startMinute. saveIfDirty clears it
	 * before each save pass.
	 */
	boolean dirty = false;
	/**
	 * Keeps saveIfDirty from running again while a Back-triggered save is in progress.
	 */
	private boolean isClosing = false;
	
	/**
	 * Writes pending line edits. Only when some line changed does it mark the header started and
	 * set result 13 for the caller. It does nothing for read-only transfers. dirty is reset first,
	 * so the check after saveTransferLines reflects only this pass.
	 */
	private void saveIfDirty(){
		
		if(isReadOnly)return;
		
		dirty = false;
				
		saveTransferLines();
		if(dirty){
			updateTransferHeader();
			activity.setResult(13);
		}
	} 

	
	/**
	 * Marks the transfer header StatusId 4 with the current time. A Rec_Status of -1 becomes 4 and
	 * any other value is kept, the same rule used by every update in this class. Errors are only
	 * logged under the ZalvevelSQM tag.
	 */
	private void updateTransferHeader(){
		
		try{
           String updateTransfer = "UPDATE StockTransfers SET " +
		    		"UpdatedOn = '" + DateUtils.getNowIso() + "', " +
		    		"Rec_Status = CASE WHEN Rec_Status = '-1' THEN '4' ELSE Rec_Status END, " +
		    		"StatusId = '4' " +
		    		"WHERE StockTransferGuid = '" + CommonUtils.escapeSql(stockTransferGuid) + "'";
				
				GlobalDataStore.database.execute(updateTransfer);
				GlobalDataStore.dataUpdated = true;

		}

		catch(Exception e){
			
	    	Log.v("ZalvevelSQM","Save Transfer In - " +  e.getMessage());
	
		}

	}

	/**
	 * Writes edited lines back to StockTransferItems. Entries with changeType 0 or the -1 set on
	 * load are skipped. A positive changeType sets dirty and can write a row.
	 */
	private void saveTransferLines(){
				
		try{
			
			for(int g = 0; g < groups.size(); ++g){
				ShiftGroup tempGroup = (ShiftGroup)groups.get(g);
				ArrayList groupShifts = tempGroup.shifts;
				for(int p = 0; p < groupShifts.size(); ++p){
					ShiftEntry pack = (ShiftEntry)groupShifts.get(p);

					// startMinute stays -1 from loadStockItems until the line changes. Zero or
					// negative lines are skipped, and any positive one marks the transfer dirty
					// even if no row is written.
					if(pack.startMinute > 0){
						dirty = true;
					}
					else{
						continue;
					}
					
					if(pack.startMinute > 0){
						// For lines whose recStatus is neither 3 nor 4, only startMinute 4 writes
						// the row. startMinute 3 writes nothing and just moves recStatus to 3, and
						// other positive values write nothing.
						if (pack.recStatus != 3 && pack.recStatus != 4 ){
							
							if(pack.startMinute == 4){
								// StatusId is 1 when the received amount extraTotal equals the
								// issued units, else 2. For example, units 10 with extraTotal 10
								// gives 1, and extraTotal 6 gives 2. QuantityIn stores hours,
								// which loadStockItems filled from QuantityIn without portion
								// scaling.
								String updateTransfer = "UPDATE StockTransferItems SET " +
									"StatusId = '" + ( pack.units == pack.extraTotal ? "1" : "2" ) + "', " +
									"QuantityIn = '" + String.valueOf(pack.hours) + "', " +
									"Rec_Status = CASE WHEN Rec_Status = '-1' THEN '4' ELSE Rec_Status END " +
									"WHERE StockTransferGuid = '" + CommonUtils.escapeSql(stockTransferGuid) + "'" +
									" AND StockGuid = '" + CommonUtils.escapeSql(pack.staffGuid) + "'";
							
								GlobalDataStore.database.execute(updateTransfer);
				   				GlobalDataStore.dataUpdated = true;
								dirty = true;
							}
							else if(pack.startMinute == 3){

								GlobalDataStore.dataUpdated = true;
								dirty = true;
								pack.recStatus = 3;

							}
							continue;
						}
						
						// Lines with recStatus 3 or 4 are written for any positive startMinute,
						// using the same status rule as above.
						String updateTransfer = "UPDATE StockTransferItems SET " +
								"StatusId = '" + ( pack.units == pack.extraTotal ? "1" : "2" ) + "', " +
								"QuantityIn = '" + String.valueOf(pack.hours) + "', " +
								"Rec_Status = CASE WHEN Rec_Status = '-1' THEN '4' ELSE Rec_Status END " +
								"WHERE StockTransferGuid = '" + CommonUtils.escapeSql(stockTransferGuid) + "'" +
								" AND StockGuid = '" + CommonUtils.escapeSql(pack.staffGuid) + "'";
						
						GlobalDataStore.database.execute(updateTransfer);
		   				GlobalDataStore.dataUpdated = true;
						dirty = true;
					}
				}
			}
		}
		
		catch(Exception e){
	    	Log.v("ZalvevelSQM","Save Transfer In Items - " +  e.getMessage());
	
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		GlobalDataStore.currentActivity = this;
		// A 999 from a child is set as this screen's result and this screen closes too, so the
		// code passes up the stack.
		if (resultCode == 999) {
			activity.setResult(999) ;
			activity.finish();
		}
	}
    		
	/**
	 * Queries the location's stock joined to this transfer's lines, builds one ShiftGroup per
	 * category in query order, and binds the groups to the list. Mode 0 lists only stock with a
	 * transfer line; mode 1 lists all stock at the location. Lines with Rec_Status 5 are left out
	 * by the join condition.
	 */
	private void loadStockItems(int loadMode){

		// The shared stockItemList is emptied and replaced with a new list on each load.
		if(GlobalDataStore.stockItemList != null){
    		GlobalDataStore.stockItemList.clear();
    		GlobalDataStore.stockItemList = null;
    	}
		GlobalDataStore.stockItemList = new ArrayList();			
		ArrayList<Row> resultSet;
		ArrayList packageList = null;

		String query = "SELECT LocationStock.StockGuid, StockTemplateMain.Name, " +
		            "Ref_StockCategory.Description AS CateDesc, '0' AS UIStatus, PricedIn, " +
		            "LocationStock.SupplierGuid, StockTemplateMain.QuantityPerUnit, " +
		            "LocationStock.Note AS LNote, StockTemplateMain.PortionsPerPack, " +
					"LocationStock.UnitPrice, LocationStock.ReorderLevel, StockTransferItems.QuantityOut, " +
					"StockTransferItems.QuantityIn, StockTransferItems.StatusId, StockTemplateMain.UnitsPerPack, " +
					"StockTransferItems.Note, Lnk_StockPhotos.Photo, " +
					"LocationStock.UnitsInStock, '0' AS CurrentStock, " +
					"0 AS StockTaken, StockTransferItems.Rec_Status, '0' AS IsHeader, " +
					"LocationStock.SupplierGuid, 'X' AS LineAction, StockTemplateMain.Code, " +
					"LocationStock.UnitsOnOpenOrder, LocationStock.CurrentOrderGuid, " +
					"LocationStock.CategoryGuid " +
					"FROM LocationStock " +
					"INNER JOIN StockTemplateMain ON StockTemplateMain.StockGuid = LocationStock.StockGuid " +
					"LEFT OUTER JOIN Lnk_StockPhotos " +
					"ON StockTemplateMain.StockGuid = Lnk_StockPhotos.StockGuid " +
		            "INNER JOIN Ref_StockCategory " + 
					"ON Ref_StockCategory.CategoryGuid = LocationStock.CategoryGuid ";
		

		// Only 0 and 1 add a join keyword; onCreate passes 0.
		switch(loadMode)
		{
			case 0:
				query = query + "INNER JOIN ";
				break; 
				
			case 1:
				query = query + "LEFT OUTER JOIN ";
				break;
		}
					
		query = query + "StockTransferItems " +
				"ON StockTransferItems.StockGuid = LocationStock.StockGuid " +
				"AND StockTransferItems.StockTransferGuid = '" + CommonUtils.escapeSql(GlobalDataStore.currentTransferGuid) + "' " +
				"AND StockTransferItems.Rec_Status <> '5' " +
				"WHERE LocationStock.LocationGuid = '" + CommonUtils.escapeSql(GlobalDataStore.locationGuid) + "' " +
				"ORDER BY LOWER(Ref_StockCategory.Description), LOWER(StockTemplateMain.Name)";

		resultSet = GlobalDataStore.database.query(query);

		// When the query returns no rows, groups keeps its previous contents.
		if(!resultSet.isEmpty() ){
			// stockItemCount is the number of rows. receivedItemCount is counted up below for each
			// row whose QuantityIn parses.
			GlobalDataStore.stockItemCount = resultSet.size();
			GlobalDataStore.receivedItemCount = 0;
	   		if(groups != null){
	   			groups.clear();
	   			groups = null;
        	}
        	groups = new ArrayList();
 	
        	ShiftGroup tempGroup = new ShiftGroup();

		    for(Row resultRow : resultSet){
    	   		
		    	// Rows are sorted by category description, so a change of CategoryGuid starts a
		    	// new group. The previous group is stored only if its guid is non-empty, which
		    	// keeps the placeholder made before the loop out of groups.
		    	if(!tempGroup.guid.equalsIgnoreCase(resultRow.getValue("CategoryGuid"))){
        				    	
		    		if(tempGroup.guid.length() > 0){
		    			tempGroup.shifts = packageList;
	    	   			groups.add(tempGroup);
		    		}    	
    	   						
    	   			tempGroup = new ShiftGroup();
        			tempGroup.guid = resultRow.getValue("CategoryGuid");
    	   			tempGroup.name = resultRow.getValue("CateDesc");
       	   			packageList = new ArrayList();
		    	}
    	   			            			
			
          		// ShiftEntry fields carry stock data: staffGuid holds StockGuid, timeSheetGuid the
          		// item name, note the code and status the supplier.
          		ShiftEntry sPackage = new ShiftEntry();
      			sPackage.staffGuid = resultRow.getValue("StockGuid");
       			sPackage.timeSheetGuid = resultRow.getValue("Name");
       			sPackage.note = resultRow.getValue("Code");
       			sPackage.status = resultRow.getValue("SupplierGuid");
       			sPackage.title = "";

       			sPackage.payPerHourRaw = resultRow.getValue("CategoryGuid");
       			sPackage.roleGuidRaw = resultRow.getValue("CateDesc");
       			
       			sPackage.roleTitle = resultRow.getValue("QuantityPerUnit");
       			sPackage.payRate = resultRow.getValue("UnitPrice");

       			sPackage.startTime = resultRow.getValue("LNote");
       			sPackage.endTime = resultRow.getValue("Note");

       			String temp = resultRow.getValue("PricedIn");
       			// PricedIn is optional, and a non-numeric value leaves count unchanged. A count of
       			// 0 turns on the portion scaling below.
       			if(temp != null && temp.length() > 0){
       	   			try{  
       	   				sPackage.count = Integer.parseInt(resultRow.getValue("PricedIn"));
           	   		}
           	        catch(Exception e){
           	        }
       			}

       			temp = resultRow.getValue("LineAction");
       			if(temp != null && temp.length() > 0){
       				sPackage.roleDescription = temp;
       			}

       			// UnitsPerPack becomes the divisor text with a trailing .00 removed, so 12.00
       			// becomes 12. A missing value defaults to 1.
       			temp = resultRow.getValue("UnitsPerPack");
       			sPackage.divisor = "1";
       			if(temp != null && temp.length() > 0){
           			sPackage.divisor = temp.replace(".00", "");
       			}
       			
       			temp = resultRow.getValue("UnitsInStock");
       			if(temp != null && temp.length() > 0){

       				// When showPortions is on and count is 0, UnitsInStock is converted to
       				// portions. With partial portions it is multiplied by getDivisor and kept to 4
       				// decimals, so 2.5 packs at divisor 4 give 10. Otherwise it is rounded: 2.3 at
       				// 4 gives 9.2, then 9.
       				sPackage.extraAmount = Double.parseDouble(temp);
       				
       				if(GlobalDataStore.showPortions){
       					if(sPackage.count == 0){
       						if(GlobalDataStore.allowPartialPortions){
       							// Locale.US keeps a dot as the decimal separator, so
       							// Double.parseDouble can read the formatted string back.
       							DecimalFormat df = new DecimalFormat("0.####", DecimalFormatSymbols.getInstance(Locale.US));
           						sPackage.extraAmount = Double.parseDouble(df.format(sPackage.extraAmount * sPackage.getDivisor()));
       						}
       						else{
           						sPackage.extraAmount = Math.round(sPackage.extraAmount * sPackage.getDivisor());
       						}
       					}
	       			}
       			}
       			
       			temp = resultRow.getValue("QuantityOut");
       			if(temp != null && temp.length() > 0){
       				
	       			sPackage.units = Double.parseDouble(temp);

       				if(GlobalDataStore.showPortions){
       					if(sPackage.count == 0){
	       					DecimalFormat df = new DecimalFormat("0.####", DecimalFormatSymbols.getInstance(Locale.US));
       						// Issued units are scaled the same way but always kept to 4 decimals,
       						// even when partial portions are off.
       						sPackage.units = Double.parseDouble(df.format(sPackage.units * sPackage.getDivisor()));
       					}
       				}

       			}
       			
       			temp = resultRow.getValue("ReorderLevel");
       			if(temp != null && temp.length() > 0){
	       			sPackage.rowIndex = Integer.parseInt(temp);
       			}
       			
       			temp = resultRow.getValue("UnitsOnOpenOrder");
       			if(temp != null && temp.length() > 0){
	       			sPackage.sortOrder = Integer.parseInt(temp);
       			}

       			temp = resultRow.getValue("PortionsPerPack");
       			sPackage.extraText = "1";
       			if(temp != null && temp.length() > 0){
           			sPackage.extraText = temp.replace(".00", "");
       			}
       			
       			// A null QuantityIn means nothing has been received yet. A value that fails to
       			// parse, such as an empty string, is skipped silently and not counted.
       			temp = resultRow.getValue("QuantityIn");
       			if(temp != null){
       	   			try{  
           				sPackage.hours = Double.parseDouble(temp);
       		       			
       		       			// extraTotal is the received amount shown to the user. It is scaled to
       		       			// portions like UnitsInStock, or equals hours when portions are off or
       		       			// count is non-zero.
       		       			if(GlobalDataStore.showPortions && sPackage.count == 0){
       		       					if(GlobalDataStore.allowPartialPortions){
       		       						DecimalFormat df = new DecimalFormat("0.####", DecimalFormatSymbols.getInstance(Locale.US));
       		       						sPackage.extraTotal = Double.parseDouble(df.format(sPackage.hours * sPackage.getDivisor()));
       		       					}
       		       					else{
       		       						sPackage.extraTotal = Math.round(sPackage.hours * sPackage.getDivisor());
       		       					}
           		       	}
               				else{
               					sPackage.extraTotal = sPackage.hours;
               				}
       		       		GlobalDataStore.receivedItemCount++;
       		       	}
           	        catch(Exception e){
           	        }
       			}

       			sPackage.checked = true;
       			
       			int status = Integer.parseInt(resultRow.getValue("Rec_Status"));
       			sPackage.recStatus = status;
       			// -1 marks the line as unchanged, and saveTransferLines skips it until startMinute
       			// becomes positive.
       			sPackage.startMinute = -1;
       			
       			temp = resultRow.getValue("Photo");
       			sPackage.sourceId = "";
       			if(temp != null && temp.length() > 0){
       				sPackage.sourceId = temp;
       			}
       			packageList.add(sPackage);
     	}

		    
		    // Add the last one in
		    tempGroup.shifts = packageList;
   			groups.add(tempGroup);

		}
			
    	// All groups start expanded after a load. The adapter gets the read-only flag, its inverse
    	// and canAdd.
    	if(!groups.isEmpty()){
			groupAdapter = new StockListAdapter(activity, groups, isReadOnly, !isReadOnly, groupList, canAdd);

			groupList.setAdapter(groupAdapter);

			for(int g = 0; g <  groups.size(); g++){
				groupList.expandGroup(g);
			}
			isExpanded = true;
		 }

		
	
	}

	/**
	 * Filters only for an empty box or two or more characters, so one letter leaves the list as it
	 * is. For example, 'a' does nothing, 'ab' filters, and clearing shows everything again.
	 */
	private TextWatcher searchWatcher = new TextWatcher() {
		public void afterTextChanged(Editable s) {
			if(groupAdapter != null){
				
		        if(searchField.getText().toString().length() == 0 || searchField.getText().toString().length() > 1){

	   				groupAdapter.getFilter().filter(s);
					isExpanded = true;
		        }
			}
		}

		public void beforeTextChanged(CharSequence s, int start, int count,int after) {

		}

		public void onTextChanged(CharSequence s, int start, int before, int count) {

		}

	};

	/**
	 * On any message, expands the groups from 0 up to the size of the adapter's visibleGroups.
	 */
	final Handler expandHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message inputMessage) {
			
			Thread expandThread = new Thread(new Runnable(){
				public void run() {
		    		for(int g = 0; g <  groupAdapter.visibleGroups.size(); g++){
		    			groupList.expandGroup(g);
		    		}
		
				}
			});
			expandThread.setPriority(Thread.MAX_PRIORITY);
			expandThread.start();
		}
	};   		

	@Override  
	 public boolean onCreateOptionsMenu(Menu menu) {
		
		// These item ids are matched in onOptionsItemSelected and onPrepareOptionsMenu. 10
		// confirms stock in, 3 toggles collapse, 8 finishes the transfer, and 7 is a disabled
		// action-bar label showing GlobalDataStore.StockAction.
		menu.add(0, 10, 0, R.string.cm_delete);
		menu.add(0, 3, 0, R.string.cm_collapse_all).setIcon(R.drawable.collapsegroups_icon); // Collapse All Menu
   		menu.add(0, 8, 0, R.string.issue_complete); // Finished Transfer

   		MenuItem mi = menu.add(0, 7, 0, GlobalDataStore.StockAction);
   		mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
   		mi.setEnabled(false);

    	return super.onCreateOptionsMenu(menu);
   	 
	 }
			    
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Back is consumed here. When pendingCount is 999, the screen closes with result 999
	    // without saving; otherwise edits are saved first.
	    if (keyCode == KeyEvent.KEYCODE_BACK ) {
	    	//
	    	// Normal Finish
	    	//         			
	    	if(GlobalDataStore.pendingCount == 999) {
	    		activity.setResult(999);
	    		finish();
	    	} 
	    	else{
				if(!isClosing){
					isClosing = true;
					saveIfDirty();
					isClosing = false;
				}
				finish();
	    	}

	    	return true;
	    }
	      
	    return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    
		switch (item.getItemId()) {

		case 3 :
	   			
	   			// The current title decides the direction: if it reads expand-all, the groups are
	   			// expanded and the item becomes collapse-all, and the reverse otherwise.
	   			String title = item.getTitle().toString();
	   			
	   			if(title.equalsIgnoreCase(getString(R.string.cm_expand_all))){
	   				isExpanded = true;
	   				item.setTitle(R.string.cm_collapse_all);
	   				item.setIcon(R.drawable.collapsegroups_icon); // CollapseAll Menu
	   			}
	   			else{
	   				isExpanded = false;
	   				item.setTitle(R.string.cm_expand_all);
	   				item.setIcon(R.drawable.expandgroups_icon); // ExpandAll Menu	   				
	   			}

	   			if(groups != null){ 
	   	    		for(int g = 0; g <  groups.size(); g++){
	   	    			if(isExpanded){
	   	    				groupList.expandGroup(g);
	   	    			}
	   	    			else{
	   	    				groupList.collapseGroup(g);
	   	    			}
	   	    		}
	   			}
	    	    break;

		case 8 :  // Finished Transfer
			
	   		// The finish prompt appears only when at least one category was loaded. On yes, the
	   		// transfer is finished and the caller gets result 13.
	   		if(groups.size() > 0){ 
			final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(R.string.issue_complete_transfer);
			builder.setMessage(R.string.issue_complete_warning);
			builder.setPositiveButton(R.string.yes_confirm, new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
	   	    			finishTransfer();
	   	    			activity.setResult(13);
		   	    		activity.finish();

		   	      }
		    });              
			builder.setNegativeButton(R.string.no_thanks, new DialogInterface.OnClickListener() {
				      public void onClick(DialogInterface dialog, int id) {
				      }
		    });              

			builder.show();  
	   	    }   
		
       	    break;	
		
		case 10 :  // Confirm Stock In
		
      	// Confirm works the same way but runs confirmTransfer, which moves received quantities
      	// into stock.
      	if(groups.size() > 0){ 
		final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.confirm_transfer);
		builder.setMessage(R.string.confirm_transfer_warning);
		builder.setPositiveButton(R.string.yes_confirm, new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int id) {
  	    			confirmTransfer();
       				activity.setResult(13);
              		activity.finish();
	      }
	    });              
		builder.setNegativeButton(R.string.no_thanks, new DialogInterface.OnClickListener() {
			      public void onClick(DialogInterface dialog, int id) {
			      }
	    });              

		builder.show();  
  	    }   
      	
   	    break;
      	
		}
		// Handled ids still fall through to the base class.
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		// Item 10 stays hidden unless the transfer is editable and some line has a received amount
		// above zero. The break leaves only the inner loop.
		MenuItem saveItem = menu.findItem(10);
		saveItem.setVisible(false);
		boolean canSave = false;
		
		if(!isReadOnly){
			for(int g = 0; g < groups.size(); ++g){
				ShiftGroup tempGroup = (ShiftGroup)groups.get(g);
				ArrayList groupShifts = tempGroup.shifts;
				for(int p = 0; p < groupShifts.size(); ++p){
					ShiftEntry pack = (ShiftEntry)groupShifts.get(p);
					
					if(pack.extraTotal > 0){
						canSave = true;
						break;
					}
				}
			}
			
			if(canSave){
			  saveItem = menu.findItem(10);
			  saveItem.setVisible(true);
			}

		}
		else{
			// Read-only transfers cannot be finished, so item 8 is hidden.
			saveItem = menu.findItem(8);
			saveItem.setVisible(false);
		}	
		
		
		MenuItem collapseItem = menu.findItem(3);

		// The item's label follows isExpanded, so it always offers the opposite action.
		if(isExpanded){
			collapseItem.setTitle(R.string.cm_collapse_all);
			collapseItem.setIcon(R.drawable.collapsegroups_icon); // Collapse Menu
		}
		else{
			collapseItem.setTitle(R.string.cm_expand_all);
			collapseItem.setIcon(R.drawable.expandgroups_icon); // Expand Menu
		}
		
		return true;
	}
	
	/**
	 * Saves pending edits, closes every line with StatusId 4, and sets the header to 5. The
	 * confirming user is the staff member logged in on the tablet when pinChangeAllowed is set. Errors are swallowed, so
	 * the lines may be updated without the header.
	 */
	private void finishTransfer(){
		
		// Saving first writes any edited quantities before the lines are closed.
		saveIfDirty();
		
		try{
			// Every line of the transfer gets StatusId 4, whatever was received.
			String updateTransferLines = "UPDATE StockTransferItems SET StatusId = '4', " +
					"Rec_Status = CASE WHEN Rec_Status = '-1' THEN '4' ELSE Rec_Status END " +
					"WHERE StockTransferGuid = '" + CommonUtils.escapeSql(stockTransferGuid) + "' ";

			GlobalDataStore.database.execute(updateTransferLines);
			
			String updateTransfer = "UPDATE StockTransfers SET " +
		    		"UpdatedOn = '" + DateUtils.getNowIso() + "', " +
		    		"StatusId = '5', " +
		    		"Rec_Status = CASE WHEN Rec_Status = '-1' THEN '4' ELSE Rec_Status END, " +
					"ConfirmedUserGuid = '" + CommonUtils.escapeSql( GlobalDataStore.pinChangeAllowed ? GlobalDataStore.alternateUserGuid : GlobalDataStore.userGuid) + "', " +
					"ConfirmedUserName = '" + CommonUtils.escapeSql( GlobalDataStore.pinChangeAllowed ? GlobalDataStore.staffName : GlobalDataStore.userName) + "' " +
		    		"WHERE StockTransferGuid = '" + CommonUtils.escapeSql(stockTransferGuid) + "'";
				
				GlobalDataStore.database.execute(updateTransfer);
				// transfersUpdated and dataUpdated are set only after both statements succeed.
				GlobalDataStore.transfersUpdated = GlobalDataStore.dataUpdated = true;
			

		}
		catch(Exception e){
	    	
		}

	}
	
	/**
	 * Saves edits, closes the lines with nothing received, and adds the received quantities to
	 * this location's stock. It then optionally logs the new levels and sets the header to 7 or 8,
	 * depending on whether any line is short.
	 */
	private void confirmTransfer(){
		
		saveIfDirty();

		try{
					
			// A line counts as not received when QuantityIn is null, empty or below 0.0001; those
			// lines get StatusId 4.
			String confirmTransfer = "UPDATE StockTransferItems SET StatusId = '4', " +
					"Rec_Status = CASE WHEN Rec_Status = '-1' THEN '4' ELSE Rec_Status END " +
					"WHERE StockTransferGuid = '" + CommonUtils.escapeSql(stockTransferGuid) + "' " +
					"AND (QuantityIn IS NULL OR QuantityIn = '' OR QuantityIn < 0.0001) ";

			GlobalDataStore.database.execute(confirmTransfer);

			// Each LocationStock row at this location gains the QuantityIn of its line on this
			// transfer. The EXISTS clause limits the update to stock that has such a line. Without
			// it, the subquery would give NULL for other rows, and UnitsInStock + NULL would set
			// their counts to NULL.
			String updateStockLevels = "UPDATE LocationStock SET Rec_Status = " +
					"CASE WHEN LocationStock.Rec_Status = '-1' THEN '4' ELSE LocationStock.Rec_Status END, " +
					"UnitsInStock = UnitsInStock + (SELECT QuantityIn FROM StockTransferItems " +
					"WHERE StockTransferItems.Rec_Status <> '5' " +
					"AND StockTransferItems.StockGuid = LocationStock.StockGuid " +
					"AND StockTransferItems.QuantityIn IS NOT NULL " +
					"AND StockTransferItems.StockTransferGuid = '" + CommonUtils.escapeSql(stockTransferGuid) + "') " +
					"WHERE EXISTS " +
					"(SELECT 1 FROM StockTransferItems " +
					"WHERE StockTransferItems.Rec_Status <> '5' " +
					"AND StockTransferItems.StockGuid = LocationStock.StockGuid " +
					"AND StockTransferItems.QuantityIn IS NOT NULL " +
					"AND StockTransferItems.StockTransferGuid = '" + CommonUtils.escapeSql(stockTransferGuid) + "') " +
					"AND LocationGuid = '" + CommonUtils.escapeSql(GlobalDataStore.locationGuid) + "'";

			GlobalDataStore.database.execute(updateStockLevels);
			
			// With event logging on, the updated totals are read back and logged for each affected
			// stock item.
			if(GlobalDataStore.locationStockEventLogging){
				String getStockAdj = "SELECT StockGuid, UnitsInStock FROM LocationStock " +
						"WHERE EXISTS " +
						"(SELECT 1 FROM StockTransferItems " +
						"WHERE StockTransferItems.Rec_Status <> '5' " +
						"AND StockTransferItems.StockGuid = LocationStock.StockGuid " +
						"AND StockTransferItems.QuantityIn IS NOT NULL " +
						"AND StockTransferItems.StockTransferGuid = '" + CommonUtils.escapeSql(stockTransferGuid) + "') " +
						"AND LocationGuid = '" + CommonUtils.escapeSql(GlobalDataStore.locationGuid) + "'";

				ArrayList newStocks = GlobalDataStore.database.query(getStockAdj);
				
				for (Row resultRow : (ArrayList<Row>)newStocks){
	    			String stockGuid = resultRow.getValue("StockGuid");
	    			String unitsInStock = resultRow.getValue("UnitsInStock");

	    			GlobalDataStore.logQuantityChange(GlobalDataStore.locationGuid, stockGuid, Double.parseDouble(unitsInStock), 1);

				}
				
				
			}
			
		// Looks for any line with StatusId above 1. That includes partly received lines (2) and
		// the unreceived lines just set to 4.
		String checkRecALl = "SELECT StockGuid AS Recs FROM " +
				  "StockTransferItems " +
				  "WHERE StockTransferGuid = '" + CommonUtils.escapeSql(stockTransferGuid) + "' " +
 				  "AND StatusId > 1 LIMIT 1";
           
			ArrayList<Row> resultSet = GlobalDataStore.database.query(checkRecALl);
			
			// The header gets 8 when every line is fully received, otherwise 7. For example, three
			// lines all at StatusId 1 give 8, and one line at 2 gives 7. onCreate shows 7 as
			// partial and 8 as issued.
			String statusId = "8";
			if(!resultSet.isEmpty()){
				statusId = "7";
			}

			
			// The confirming user's guid and name take the alternate user and staff name when
			// pinChangeAllowed is set, else the signed-in user.
			String updateTransfer = "UPDATE StockTransfers SET " +
		    		"UpdatedOn = '" + DateUtils.getNowIso() + "', " +
		    		"StatusId = '" + statusId + "', " +
		    		"Rec_Status = CASE WHEN Rec_Status = '-1' THEN '4' ELSE Rec_Status END, " +
					"ConfirmedUserGuid = '" + CommonUtils.escapeSql( GlobalDataStore.pinChangeAllowed ? GlobalDataStore.alternateUserGuid : GlobalDataStore.userGuid) + "', " +
					"ConfirmedUserName = '" + CommonUtils.escapeSql( GlobalDataStore.pinChangeAllowed ? GlobalDataStore.staffName : GlobalDataStore.userName) + "' " +
		    		"WHERE StockTransferGuid = '" + CommonUtils.escapeSql(stockTransferGuid) + "'";
				
				GlobalDataStore.database.execute(updateTransfer);
				GlobalDataStore.transfersUpdated = GlobalDataStore.dataUpdated = true;
			
		}

		catch(Exception e){
	    
		}

	}
	
}
