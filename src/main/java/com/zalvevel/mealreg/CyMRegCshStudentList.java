/*
 * Shows a searchable list of students with their recorded cash payment at the current location,
 * and writes changed auto flags back to the database. onCreate reads the name order, binds the
 * list and search box, and calls loadStudents. loadStudents queries Students filtered by year and
 * class, attaches the first matching PDAMealsAndPayments row to each student, and hands the list
 * to CashListAdapter. updateTotal sums those amounts into a menu title. Back and several menu
 * actions go through saveData, which updates rows on a worker thread and then posts to
 * saveDoneHandler, where pendingAction chooses between finishing and reloading. The database,
 * filters and location come from GlobalDataStore.
 */
package com.zalvevel.mealreg;

import adapter.student.CashListAdapter;
import adapter.student.DateSyncActivity;
import adapter.student.FormState;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.zalvevel.common.CypDatabase;
import com.zalvevel.common.GlobalDataStore;

import java.util.ArrayList;
import java.util.Iterator;

import app.util2.CommonUtils;
import app.util2.DateUtils;
import app.util2.Logger;
import app.util2.Refreshable;
import app.util2.Row;

public class CyMRegCshStudentList extends DateSyncActivity implements Refreshable {

	/**
	 * Chooses which rows the adapter shows and whether search filtering applies: 0 is the full
	 * list, 2 is the grouped list, and onPrepareOptionsMenu checks the matching menu item.
	 */
	private int viewMode = 0;
	/**
	 * Passed as the mode on the first load only; any mode other than 2 keeps every student, so the
	 * first load always shows the full list.
	 */
	private int loadMode = 1;
	/**
	 * 1 sorts by and displays first name first; any other value sorts by last name and displays
	 * "Last, First". It is persisted under StudentNameOrder.
	 */
	private int nameOrder = 1;
	/**
	 * Both counters are reset at the start of each loadStudents call and passed to the adapter.
	 * autoCount counts only students whose payment row has Auto set to true.
	 */
	private int autoCount = 0;
	private int totalCount = 0;
		
	private CashListAdapter adapter = null;
	private ArrayList students = null;
	private EditText searchBox = null;
	ListView listView;
	private ProgressDialog progressDialog = null;
	private String totalText;
	private Activity parentActivity;

	/**
	 * Set by saveData to "Back" or "Reload" and read by saveDoneHandler once the save finishes;
	 * any other value only dismisses the dialog.
	 */
	private String pendingAction = "";
	/**
	 * Filled by saveListState and applied once by the next loadStudents that builds an adapter,
	 * then cleared so later reloads keep their own scroll position.
	 */
	public Parcelable listState = null;
	private PopupWindow popupWindow;

    private TextWatcher searchWatcher = new TextWatcher()
    {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
            // Only the full list is filtered; typing in grouped mode has no effect on the adapter.
            if (viewMode == 0) {
                adapter.getFilter().filter(s);
            }
        }
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {
        }
        @Override
        public void afterTextChanged(Editable s)
        {
        }
    };

    /**
     * Bound to the main looper because dismissing the dialog, finishing and reloading the list
     * must run on the UI thread, while saveData's worker sends the message.
     */
    final Handler saveDoneHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            progressDialog.dismiss();
            		    	
	    	if (pendingAction.equalsIgnoreCase("Back"))
	    	{
                // onKeyDown has already set result 13; a pending count of 999 replaces it so the
                // caller sees 999.
                if (GlobalDataStore.pendingCount == 999)
                    parentActivity.setResult(999);

                parentActivity.finish();
	    	}
	    	else if (pendingAction.equalsIgnoreCase("Reload"))
	    	{
	    		loadStudents(viewMode, nameOrder);
	    	}
        }
    };

    /**
     * Builds the same year and class filter as loadStudents, so it deletes the current location's
     * payment rows for exactly the students the list would show. Database errors are printed and
     * swallowed.
     */
    private void deletePdaTransactions() {

		Logger.log("CyMRegCshStudentList DeletePDATxns ");
        String sSql;
    	String whereClause = "";

    	if (GlobalDataStore.yearClassView == 0) {
    		whereClause += " Students.YearGuid = '" + GlobalDataStore.selectedGuId + "' ";
    	}

    	// An empty class filter leaves the year clause as it is; otherwise the class test is
    	// joined with AND when a year clause exists, or stands alone when it does not.
    	if (GlobalDataStore.classFilter.length() == 0)
    		whereClause = whereClause;
    	else
    	if (whereClause.length() > 0)
    		whereClause += " AND Class = '" + CommonUtils.escapeSql(GlobalDataStore.classFilter) + "' ";
    	else
    		whereClause = " Class = '" + CommonUtils.escapeSql(GlobalDataStore.classFilter) + "' ";

		sSql = "DELETE FROM PDAMealsAndPayments" +
				" WHERE LocationGuid = '" + GlobalDataStore.currentLocationGuid + "' AND StudentGuid IN (SELECT StudentGuid FROM Students" +
						" WHERE " + whereClause + "AND StudentStatusId = '1' AND Students.Type2Id = 0)";
		try {
            GlobalDataStore.database.executeNonQuery(sSql);
		} catch (CypDatabase.DatabaseException e) {
			e.printStackTrace();
		}
    
    }
    
    /**
     * Only the name order comes from the preferences file, defaulting to 1; the view and load
     * modes are reset on every start, so the list always opens in full view.
     */
    private void loadPreferences() {
		Logger.log("CyMRegCshStudentList GetPreferences ");
        SharedPreferences prefs = this.getSharedPreferences("CyStudentListPrefsFile",MODE_PRIVATE);

        viewMode = 0;
    	loadMode = 1;
        GlobalDataStore.groupedView = false;

        nameOrder = prefs.getInt("StudentNameOrder",1);		
    }
    
    /**
     * Adds up each student's latitude, which loadStudents fills from the payment Amount, and
     * formats it with two decimals after a pound sign. For example, amounts 2.5 and 1.25 give
     * "£3.75". invalidateOptionsMenu rebuilds the menu so onCreateOptionsMenu shows the new text.
     */
    private void updateTotal () {
    	Logger.log("CyMRegCshStudentList GetTotal ");
    	double amount = 0.0;
    	FormState student;

    	for (Iterator iterator = students.iterator(); iterator.hasNext();) {
			student = (FormState) iterator.next();
			amount += student.latitude;
		}
    	
    	totalText = "\u00A3" + String.format("%1.2f", amount);
    	invalidateOptionsMenu();
    }

	private void loadStudents(int mode, int order) {

		Logger.log("CyMRegCshStudentList LoadStudents " + mode + " / " + order);
		FormState student;
		
        String sSql;
        String sOrderBy = "";
        String whereClause = "";
		// The column named by the current day's abbreviation is selected and aliased as Profile,
		// so each student's ready flag reflects today's entry.
		String profileField = DateUtils.getDayAbbrev();
		
		if (order == 1)
	    	sOrderBy = " LOWER(FirstNames)";
	    else
		    sOrderBy = " LOWER(LastName)";

		if (GlobalDataStore.yearClassView == 0) {
			whereClause += " Students.YearGuid = '" + GlobalDataStore.selectedGuId + "' ";
		}

		if (GlobalDataStore.classFilter.length() == 0)
			whereClause = whereClause;
		else
			if (whereClause.length() > 0)
				whereClause += " AND Class = '" + CommonUtils.escapeSql(GlobalDataStore.classFilter) + "' ";
			else
				whereClause = " Class = '" + CommonUtils.escapeSql(GlobalDataStore.classFilter) + "' ";


        sSql = "SELECT StudentGuid, FirstNames, LastName, StudentStatusId, TypeId, ParentGuid, YearGuid, Class, EntitledtoFreeSchoolLunch, CurrentBalance, " +
        		profileField + " Profile " +
				"FROM Students " +
				"WHERE " + whereClause + 
				"AND StudentStatusId = '1' AND Students.Type2Id = 0 " +
        		"ORDER BY " + sOrderBy + ";";
                    	
		ArrayList rows = GlobalDataStore.database.executeQuery(sSql);
            
		autoCount = 0;
        totalCount = 0;
        
        // When the query returns no rows, students and the adapter keep whatever the previous load
        // left, which is null on the first load.
        if (!rows.isEmpty()) {
        	students = new ArrayList();

        	Row studentRow;
        	for (Iterator iterator = rows.iterator(); iterator.hasNext();) {
				studentRow = (Row) iterator.next();
				
				student = new FormState();				
				student.name = studentRow.getValue("StudentGuid");

                String firstName = studentRow.getValue("FirstNames");
                if (firstName == null) firstName = "";
                String lastName = studentRow.getValue("LastName");
                if (lastName == null) lastName = "";
				
				// With order 1, "Ann" and "Lee" give "Ann Lee"; otherwise they give "Lee, Ann",
				// and an empty last name gives just "Ann" with no leading comma.
				if (order == 1)
					student.phone = firstName + " " + lastName;
				else {
					String sStudent;
			    	
					if (lastName.isEmpty())
			    		sStudent = "";
			    	else
			    		sStudent = lastName + ", ";
			    	
			    	student.phone = sStudent + firstName;
			    }

				// Unlike the other numeric columns, this parse is not guarded, so a non-numeric
				// status would abort the whole load.
				student.count = Integer.parseInt(studentRow.getValue("StudentStatusId"));

                String sProfile = studentRow.getValue("Profile");
                if (sProfile != null) {
                    if (sProfile.equalsIgnoreCase("true")) {
                        student.ready = true;
                    }
                }

                String sDirty = studentRow.getValue("EntitledtoFreeSchoolLunch");
                if (sDirty != null) {
                    if (sDirty.equalsIgnoreCase("true")) {
                        student.dirty = true;
                    }
                }

                String sPayer = studentRow.getValue("ParentGuid");
                if (sPayer != null) {
                    student.key = sPayer;
                }

                String sYear = studentRow.getValue("TypeId");
                try {
                    student.step = Integer.parseInt(sYear);
                } catch (Exception e) { }

				String bal = studentRow.getValue("CurrentBalance");
                try {
                    // Reset to zero before parsing, so a null or unparsable balance leaves 0.0
                    // rather than an earlier value.
                    student.amount = 0.0;
                    student.amount = Double.valueOf(bal);
                } catch (Exception e) { }

                String yGuid = studentRow.getValue("YearGuid");
                if (yGuid != null) {
                    if (yGuid.length() > 0) {
                        student.email = yGuid;
                    }
                }

                String sClass = studentRow.getValue("Class");
                if (sClass != null) {
                    if (sClass.length() > 0) {
                        student.city = sClass;
                    }
                }

				student.url = DateUtils.getDayAbbrev();
				student.token = GlobalDataStore.staffGuid;

                try{

                    // Only the first matching row is used. It has to belong to the current
                    // currentLocationGuid location and have a non-null Amount.
                    String  paymentSql = "SELECT TransactionGuid, Amount, ChequeTotal, PaymentTypeId, RefNumber, Auto, ParentTransactionGuid FROM PDAMealsAndPayments" +
                            " WHERE LocationGuid = '" + GlobalDataStore.currentLocationGuid + "' AND StudentGuid = '" + student.name + "' AND Amount IS NOT NULL";

       				ArrayList paymentRows = GlobalDataStore.database.executeQuery(paymentSql);

                    // A student with no matching row keeps its default signature, page and amount
                    // fields, and so contributes nothing to the total or to autoCount.
                    if (!paymentRows.isEmpty()) {
                        Row  paymentRow = (Row) paymentRows.get(0);

                        student.signature = paymentRow.getValue("TransactionGuid");
                        // Marks that a transaction row was found for this student.
                        student.page = 1;
                        String sAuto = paymentRow.getValue("Auto");
                        if (sAuto != null ) {
                            if (sAuto.equalsIgnoreCase("true")) {
                                student.loading = true;
                                autoCount ++;
                            }
                        }

                        try {
                            student.latitude = Double.parseDouble(paymentRow.getValue("Amount"));
                            String cashPaid = paymentRow.getValue("ChequeTotal");
                            if (cashPaid != null ) {
                                if (cashPaid.length() > 0) {
                                    student.longitude = Double.parseDouble(cashPaid);
                                }
                            }
                        } catch (Exception e) { }

                        String paymentTypeId = paymentRow.getValue("PaymentTypeId");
                        try {
                            student.retries = Integer.parseInt(paymentTypeId);
                        } catch (Exception e) { }

                        String parentTxn = paymentRow.getValue("ParentTransactionGuid");
                        if (parentTxn != null) {
                            student.source = parentTxn;
                        }

                        // The reference number is kept only for payment type 2; every other type,
                        // including an unparsable one, leaves an empty tag.
                        student.tag = "";

                        if (student.retries == 2) {
                            student.tag = paymentRow.getValue("RefNumber");
                        }
                    }
                } catch (Exception e) {
                    Log.v("ZalvevelSQM", "Loading Student PDAMealsAndPayments - " + e.getMessage());
                }
                
                // Mode 2 keeps only students that already have a transaction; every other mode
                // keeps all students.
                if (mode != 2)
                {
	                students.add(student);
	                totalCount += 1;
                }
                else
                {
                	if (student.signature.length() > 0)
                	{
                		students.add(student);
                		totalCount += 1;
                	}
                }
			}
        }
        
        if (!rows.isEmpty()) {
        	// Tests viewMode, not the mode argument, so the first load from onCreate, with mode 1
        	// and viewMode 0, still builds an adapter.
        	if (viewMode == 0 || viewMode == 2) {
				adapter = new CashListAdapter(this, students, autoCount , totalCount, viewMode);
				listView.setAdapter(adapter);
        	
	        	if (listState != null)
	        	{
	        		listView.onRestoreInstanceState(listState);
	        		listState = null;
	        	}
	        	
	        	// In read-only mode the total is not computed, so the menu keeps its previous
	        	// total text.
	        	if (!GlobalDataStore.readOnlyMode)
	        	{
			    	updateTotal();
	        	}
			}
        	// Clearing the search box also fires the watcher, which in full view resets the filter
        	// on the new adapter.
        	searchBox.setText("");		
        }
        
    }
		
	/**
	 * Without a loaded list there is nothing to save, so the activity finishes at once and
	 * saveDoneHandler is never called, whatever the direction.
	 */
	private void saveData(String direction) {
		
		Logger.log("CyMRegCshStudentList SaveData ");
		pendingAction = direction;

		if (students == null)
	   	{
	   		parentActivity.finish();
	   		return;
	   	}

		progressDialog.setMessage(getString(R.string.saving_data));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.show();
        
        Thread thread = new Thread(new Runnable(){
			public void run() {

                FormState student;

                for (Iterator iterator = students.iterator(); iterator.hasNext();) {
					student = (FormState) iterator.next();

                    try{
                        // Save data
                        if (student.signature.length() > 0)
                        {
                            if (student.hasPhoto)
                            {
                                ContentValues args;
                                args = new ContentValues();
                                args.put("Auto", String.valueOf(student.loading).toLowerCase());
                                args.put("DataDirty", "1");
                                GlobalDataStore.database.database.update("PDAMealsAndPayments", args, "TransactionGuid = '" + student.signature + "'", null);

                                GlobalDataStore.debugEnabled = true;
                            }
                        }
                    } catch (Exception e) {
                        Log.v("ZalvevelSQM", "Save MealsAndPayments - " + e.getMessage());
                    }

				}
	    	                
	    	// Use the handler to tell the main (UI) thread that the data has been saved and we're done.
	    	saveDoneHandler.sendEmptyMessage(0);
			}
        	
        });
        
        thread.setPriority(Thread.MAX_PRIORITY);
        thread.start();
        
    }
	
	@Override
	public void reloadStudents() {

		// Refreshable callers may run on any thread, and the list and adapter must be rebuilt on
		// the UI thread.
		runOnUiThread(new Runnable() {
	        public void run() {
	        	loadStudents(viewMode, nameOrder);
	        }
	      });
	}
	
	public void saveListState()
	{
		Logger.log("CyMRegCshStudentList GetListStatus");
		listState = listView.onSaveInstanceState();
	}
	
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	Logger.log("CyMRegCshStudentList onActivityResult " + resultCode);
        super.onActivityResult(requestCode, resultCode, data);

        GlobalDataStore.currentActivity2 = this;

        // Codes 999 and 10 are passed on to this activity's caller before finishing. Code 13
        // reloads from the database. Code 113 only redraws the current adapter and recomputes the
        // total from the in-memory list.
        switch (resultCode) {
            case 999:
                setResult(999);
                finish();
                break;

	        case 13:
	            loadStudents(viewMode, nameOrder);
	        	break;
	        case 113:
	        	// Assumes a load has already built an adapter.
	        	adapter.notifyDataSetChanged();
	        	updateTotal ();
	    		break;
	        case 10:
	        	setResult(10);
	        	finish();
	        	break;
            
        } 
    }

    @Override    
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		Logger.log("CyMRegCshStudentList onCreate");

		// Created before loadPreferences and loadStudents, because saveData and saveDoneHandler
		// use it later.
		progressDialog = new ProgressDialog(this);

    	loadPreferences();

		setContentView(R.layout.cym_reg_cash_stud_list);

        listView = (ListView) findViewById(R.id.listview);
		
        searchBox = (EditText) findViewById(R.id.search_query);
        searchBox.addTextChangedListener(searchWatcher);
        
        parentActivity = this;
        
        final InputMethodManager inputManager = (InputMethodManager)
	    getSystemService(INPUT_METHOD_SERVICE);

		ImageView clearSearch = (ImageView) findViewById(R.id.search_clear);
		clearSearch.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				searchBox.setText("");
				inputManager.hideSoftInputFromWindow(searchBox.getWindowToken(),0);	            	
	        }
	    });
        
        // The search box cannot take focus until it is first touched; the touch listener then
        // enables focus and returns false, so normal touch handling continues.
        searchBox.setFocusableInTouchMode(false);
        searchBox.setOnTouchListener(new View.OnTouchListener(){        
            public boolean onTouch(View v, MotionEvent event) {
            	v.setFocusableInTouchMode(true);
            	return false;        
            }
        });
                            
        // The list view and search box must already be bound, because loadStudents sets the
        // adapter and clears the search text.
        loadStudents(loadMode, nameOrder);

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View popUpView = inflater.inflate(R.layout.save_popup, null, false);
		
		int width = 320;
		int height = 240;
		// The size is in pixels. The trailing true makes the popup focusable, and the interceptor
		// below dismisses it on any touch while returning false, so the touch is still delivered.
		popupWindow = new PopupWindow(popUpView, width, height, true);
		popupWindow.setOutsideTouchable(false);
		popupWindow.setTouchable(true);
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.setTouchInterceptor(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if(popupWindow != null) {
				    popupWindow.dismiss();
				}
				return false;
			}
		});						

		GlobalDataStore.currentActivity2 = this;

    	
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		Logger.log("CyMRegCshStudentList onCreateOptionsMenu ");
        getMenuInflater().inflate(R.menu.cash_menu, menu);
        // totalText is null until updateTotal first runs, so the title may be empty before a total
        // exists.
        menu.findItem(R.id.menu_total).setTitle(totalText);
		return super.onCreateOptionsMenu(menu);
	}

    @Override
	protected void onDestroy () {		
		super.onDestroy();
		Logger.log("CyMRegCshStudentList onDestroy ");
        searchBox.removeTextChangedListener(searchWatcher);

	}

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		Logger.log("CyMRegCshStudentList onKeyDown ");
        // Back is consumed here instead of closing the activity directly. Result 13 is set first,
        // the save runs, and saveDoneHandler finishes the activity afterwards.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            setResult(13);
        	saveData("Back");

        	if (CyMRegStdYear.btDeviceStatus == 1) {
           		CyMRegStdYear.sendBtMessage("-1");
           	}
            return true;
        }
        return super.onKeyDown(keyCode, event);   
    }
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
    	Logger.log("CyMRegCshStudentList onOptionsItemSelected " + item.getItemId());
        SharedPreferences.Editor prefsEditor = this.getSharedPreferences("CyStudentListPrefsFile",MODE_PRIVATE).edit();

        // Handle item selection
        switch (item.getItemId()) {

    		// Returning to full view saves first and reloads only after the save completes,
    		// whereas grouped view below reloads at once without saving.
    		case R.id.menu_staff:
    				item.setChecked(true);
    				if (viewMode != 0) {
    					viewMode = 0;
                        GlobalDataStore.groupedView = false;
    				
    					saveData("Reload");
    				}
    				break;
    		case R.id.menu_log: 
    			item.setChecked(true);
    			if (viewMode != 2) {
    				viewMode = 2;
                    GlobalDataStore.groupedView = true;
    			    
    			    loadStudents(viewMode, nameOrder);
    			}
    			break;
            case R.id.menu_name:
            	
            	// Toggles between 1 and 0 and persists the choice, then saves and reloads so names
            	// are re-sorted and reformatted.
            	if (nameOrder == 1)
            		nameOrder = 0;
            	else
            		nameOrder = 1;

            	prefsEditor.putInt("StudentNameOrder", nameOrder);
                prefsEditor.commit();
                
                saveData("Reload");
                
                break;
            case R.id.menu_revert_saved:
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(parentActivity);
	        	alertDialog.setTitle(R.string.menu_revert_saved);
	        	alertDialog.setMessage(R.string.revert_saved_confirm);
	        	// Deleting and reloading run on the UI thread only after the user confirms; the
	        	// negative button just closes the dialog.
	        	alertDialog.setPositiveButton(R.string.yes,new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
                    deletePdaTransactions();
			    	loadStudents(viewMode, nameOrder);
		        	}
	        	});
	        	alertDialog.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
	        	public void onClick(DialogInterface dialog, int which) {
		            	}
		        });
	        	alertDialog.show();

            break;
        }
        
        return super.onOptionsItemSelected(item);
    }

    @Override
	public boolean onPrepareOptionsMenu(Menu menu) {
        Logger.log("CyMRegCshStudentList onPrepareOptionsMenu ");
		super.onPrepareOptionsMenu(menu);
        // Only modes 0 and 2 have a menu item to check; any other value leaves the checks as they
        // are.
        switch (viewMode) {
        case 0:
        	menu.findItem(R.id.menu_staff).setChecked(true);
        	break;
        case 2:
        	menu.findItem(R.id.menu_log).setChecked(true);
        	break;
        }
        
        // Read-only mode hides the revert and picture actions so the stored payments cannot be
        // changed from this screen.
        if (GlobalDataStore.readOnlyMode)
        {
        	menu.findItem(R.id.menu_revert_saved).setVisible(false);
        	menu.findItem(R.id.menu_picture).setVisible(false);
        }
        
        MenuItem item = menu.findItem(R.id.menu_name);
        // The title offers the order not in use: when nameOrder is 0, meaning sorted by last name,
        // the item offers first name.
        if (nameOrder == 0)
        	item.setTitle(R.string.menu_firstname);
        else	
        	item.setTitle(R.string.menu_lastname);
        
		return true;
	}
	
}
