package com.zalvevel.mealreg;

import adapter.student.BluetoothService;
import adapter.student.DateSyncActivity;
import adapter.student.FormState;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;
import com.zalvevel.common.CypDatabase.DatabaseException;
import com.zalvevel.common.GlobalDataStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;
import java.util.UUID;
import app.util2.DateUtils;
import app.util2.Logger;
import app.util2.Row;

public class CyMRegStdYear extends DateSyncActivity {
	public static HashMap dietaryFlags;
	
	public static BluetoothService btConnection = null;
	
	public static Boolean btConnected = false;  //flagged on/off from BT connectivity
	public static int btDeviceStatus = 0;  //0 = not yet set up, 1 = secondary tablet, 2 = cook tablet

	public static Boolean btReconnecting = false;
	public static Boolean btAllowed = true; //true means user is allowed to enable bt
	
	private Activity activity;
	private ProgressDialog progressDialog = null;
	private AlertDialog alertDialog;
	
	private AlertDialog dialog;
	

	private int pendingRequestCode = -1;
	private boolean discoverable = false;

	private String btMasterAddress  = "";

	// dismisses the progress dialog on the main thread
	final Handler progressDismissHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message message) {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		}
	};

	private BluetoothAdapter bluetoothAdapter = null;
	
	ArrayList mealCategories;


	private static String quote(String value) {
		return DatabaseUtils.sqlEscapeString(String.valueOf(value));
	}
	
	/**
	 * Spreads the student's allowance for currentDate over that day's meals in query order,
	 * writing each meal's FreePortion, then stores what is left in Lnk_StudentFSMAllowance. The
	 * initialAllowance argument counts only when no allowance row exists for the date. A new row
	 * records GlobalDataStore.fsmAllowance as InitialAllowance, not this argument.
	 */
	public static void applyFreeMealAllowance(FormState formState, double initialAllowance, String currentDate) {
		// formState.dirty and formState.valid become the EntitledtoFreeSchoolLunch and UIFSM flags
		// below. With both false there is nothing to apply.
		if ((!formState.dirty && !formState.valid)) return;
		
    	// Category 2 with neither option enabled gets no allowance. With only one enabled, the
    	// matching form flag must be set. For example, fsmForCategory2 on, uifsmForCategory2 off
    	// and dirty false returns here.
    	if (GlobalDataStore.selectedMenuCategoryId == 2 && !GlobalDataStore.fsmForCategory2 && !GlobalDataStore.uifsmForCategory2) return;
		if (GlobalDataStore.selectedMenuCategoryId == 2 && (!GlobalDataStore.fsmForCategory2 || !GlobalDataStore.uifsmForCategory2)) {
			if (GlobalDataStore.fsmForCategory2 && !formState.dirty) return;
			if (GlobalDataStore.uifsmForCategory2 && !formState.valid) return;
		}
    	
    	if (GlobalDataStore.selectedMenuCategoryId == 3 && !GlobalDataStore.fsmForCategory3 && !GlobalDataStore.uifsmForCategory3) return;
		if (GlobalDataStore.selectedMenuCategoryId == 3 && (!GlobalDataStore.fsmForCategory3 || !GlobalDataStore.uifsmForCategory3)) {
			if (GlobalDataStore.fsmForCategory3 && !formState.dirty) return;
			if (GlobalDataStore.uifsmForCategory3 && !formState.valid) return;
		}
		
		// Saved forms are skipped, but only after the category checks.
		if (formState.saved) return;
    	
    	// Categories 1 and -1 are always eligible. Categories 2 and 3 are added under the same
    	// flag rules as above, and the string goes straight into the IN list.
    	String menuCategories = "1, -1";
	    if (GlobalDataStore.fsmForCategory2 || GlobalDataStore.uifsmForCategory2) {
	    	if (GlobalDataStore.fsmForCategory2 && formState.dirty) menuCategories += ", 2";
	    	else if (GlobalDataStore.uifsmForCategory2 && formState.valid) menuCategories += ", 2";
	    }
	    if (GlobalDataStore.fsmForCategory3 || GlobalDataStore.uifsmForCategory3) {
	    	if (GlobalDataStore.fsmForCategory3 && formState.dirty) menuCategories += ", 3";
	    	else if (GlobalDataStore.uifsmForCategory3 && formState.valid) menuCategories += ", 3";
	    }
	    
	    double pendingOrdersBalance = 0;
	    // total of the student's pending orders for the day
	    String sqlQry = "select SUM(MealOrderItems.Quantity * MealOrderItems.MenuItemPrice) AS totalPrice"
				+ " from MealOrders INNER JOIN MealOrderItems ON MealOrders.OrderGuid = MealOrderItems.OrderGuid "
	    		+ "WHERE MealOrders.StatusId = 1"
	    		+ " AND MealOrders.studentGuid = " + quote(formState.name) + " "
	    		+ "AND SUBSTR(MealOrders.TransactionDate, 0, 11) = " + quote(currentDate) + " "
	    		;
		ArrayList tempA = GlobalDataStore.database.executeQuery(sqlQry);
		if(!tempA.isEmpty()) {
			Row row = (Row) tempA.get(0);
			String total = row.getValue("totalPrice");	
			// SUM over no rows gives null, which leaves the balance at 0.
			if (total != null && !total.isEmpty()) pendingOrdersBalance = Double.parseDouble(total);
		}
		
	    sqlQry = "SELECT Rec_Id, InitialAllowance FROM Lnk_StudentFSMAllowance WHERE StudentGuid = " + quote(formState.name) + " AND SUBSTR(Date, 0, 11) = " + quote(currentDate) + " ";
    	tempA = GlobalDataStore.database.executeQuery(sqlQry);

    	if (!tempA.isEmpty()) {
    		Row row = (Row) tempA.get(0);
    		String allowance = row.getValue("InitialAllowance");
    		// An existing row with an empty InitialAllowance counts as 0, not as the argument.
    		if (allowance != null && !allowance.isEmpty()) initialAllowance = Double.parseDouble(allowance);
    		else initialAllowance = 0;
    	}
    	
    	// For example, allowance 5.00 with pending orders 2.00 leaves 3.00 for recorded meals.
    	double remAllowanceWithPendingOrders = initialAllowance - pendingOrdersBalance; // allowance left once pending orders are taken off
    	// Clamped so that pending orders exceeding the allowance leave every meal with a
    	// FreePortion of 0 instead of a negative one.
    	if (remAllowanceWithPendingOrders < 0) remAllowanceWithPendingOrders = 0;
    	
    	// X keeps one key per category for meals without an order guid, and one key per order guid
    	// for ordered meals. Y brings back every meal line for each key. Ordering by the key's
    	// earliest CreatedDateTime, then by cost descending, makes the earliest meal, and its
    	// dearest item, use the allowance first. Ordered lines join only when their category is 1,
    	// because X gives every order key category 1.
    	String MealsAndPaymentsQry = "SELECT Y.Cost, Y.TransactionGuid, Y.UploadedToExternal FROM "
    	+ "(SELECT MenuItemCategoryId, MIN(CreatedDateTime) AS CreatedDateTime, '00000000-0000-0000-0000-000000000000' AS MealOrderGuid FROM MealsAndPayments WHERE StudentGuid = " + quote(formState.name)
    	+ " AND SUBSTR(TransactionDate, 0, 11) = " + quote(currentDate)
    	+ " AND (MealOrderGuid IS NULL OR MealOrderGuid == '') AND TransactionTypeId = 10"
    	+ " AND (void = 'false' OR void IS NULL OR void = '')"
    	+ " AND (DutyMeal = 'false' OR DutyMeal IS NULL OR DutyMeal = '')"
    	+ " AND menuItemCategoryId IN (" + menuCategories + ")"
    	+ " GROUP BY MenuItemCategoryId "
    	+ "UNION SELECT 1 AS MenuItemCategoryId, MIN(CreatedDateTime) AS CreatedDateTime, MealOrderGuid FROM MealsAndPayments WHERE StudentGuid = " + quote(formState.name)
		+ " AND SUBSTR(TransactionDate, 0, 11) = " + quote(currentDate)
		+ " AND (MealOrderGuid IS NOT NULL AND MealOrderGuid != '')" 
		+ " AND TransactionTypeId = 10"
    	+ " AND (void = 'false' OR void IS NULL OR void = '')"
    	+ " AND (DutyMeal = 'false' OR DutyMeal IS NULL OR DutyMeal = '')"
    	+ " GROUP BY MealOrderGuid "
    	+ ") AS X "
    	+ "LEFT OUTER JOIN (SELECT (Quantity * MealPrice) AS Cost, menuItemCategoryId, TransactionGuid, UploadedToExternal, (CASE WHEN (MealOrderGuid IS NULL OR MealOrderGuid == '') THEN '00000000-0000-0000-0000-000000000000' ELSE MealOrderGuid END) AS MealOrderGuid, MenuItemTypeId" 
	    + " from mealsAndPayments WHERE studentGuid = " + quote(formState.name)
	    + " AND TransactionTypeId = 10"
	    + " AND SUBSTR(TransactionDate, 0, 11) = " + quote(currentDate)
        + " AND (void = 'false' OR void IS NULL OR void = '')"
        + " AND (DutyMeal = 'false' OR DutyMeal IS NULL OR DutyMeal = '')"
        + " ) Y ON X.MenuItemCategoryId = Y.MenuItemCategoryId AND X.MealOrderGuid = Y.MealOrderGuid "
    	+ "ORDER BY X.CreatedDateTime, Y.Cost DESC, Y.MenuItemTypeId ASC"
    	;
    	ArrayList mealRows = GlobalDataStore.database.executeQuery(MealsAndPaymentsQry);
    	
    	boolean allTransactionsUploadedToExternal = true;
    	for (Row row : (ArrayList<Row>) mealRows) {
			double price = Double.parseDouble(row.getValue("Cost"));
			String transactionGuid = row.getValue("TransactionGuid");
			String ExternalFlag = row.getValue("UploadedToExternal");
			
    		boolean dutyMeal = false, valid = false;
			String freeMealQry;
    		// A single row whose UploadedToExternal is null, empty or "false" clears the flag for
    		// the whole student and day.
    		if (ExternalFlag == null || ExternalFlag.equals("") || ExternalFlag.equalsIgnoreCase("false")) allTransactionsUploadedToExternal = false;
    		// A meal is covered in full only if the remaining allowance reaches its cost.
    		if (remAllowanceWithPendingOrders >= price) {
    			remAllowanceWithPendingOrders -= price;
				// Rounds to two decimals so repeated subtraction does not leave drift. For
				// example, 2.30 - 1.85 is stored as 0.45.
				remAllowanceWithPendingOrders = Double.parseDouble(String.format("%.2f", remAllowanceWithPendingOrders));
				// Only fully covered meals carry the form's flags. Partly covered meals keep both
				// flags false.
				dutyMeal = formState.dirty;
				valid = formState.valid;
    		}
    		else {
    			// only the remaining allowance is free, nothing is left afterwards
    			price = remAllowanceWithPendingOrders;
    			remAllowanceWithPendingOrders = 0; 
    		}
    		
			freeMealQry =
		    "UPDATE MealsAndPayments SET Rec_Status = CASE WHEN Rec_Status = '-1' THEN '4' ELSE Rec_Status END, FreePortion = '" + price + "', EntitledtoFreeSchoolLunch = '" + dutyMeal  + "', UIFSM = '" + valid + "', ModifiedOn = '" + DateUtils.getNowIso() + "' WHERE TransactionGuid = " + quote(transactionGuid);

			// A failed update is only logged, so the remaining meals are still processed.
			try {
				GlobalDataStore.database.executeNonQuery(freeMealQry);
			} catch (DatabaseException e) {
				e.printStackTrace();
			}
        } // end loop

		// The adjustment is written only for these two region keys, with at least one meal row,
		// and only when every row is already uploaded.
		if ((GlobalDataStore.regionGuid.equals("22222222-2222-2222-2222-222222222222") || GlobalDataStore.regionGuid.equals("33333333-3333-3333-3333-333333333333")) && allTransactionsUploadedToExternal && (!mealRows.isEmpty())) {
			// only create adjustment records once every transaction has been uploaded to the external system
			insertFsmAdjustment(formState.name, currentDate);
		}
		
		// Clear free portions on voided meals
		String resetQry =
		"UPDATE MealsAndPayments SET Rec_Status = CASE WHEN Rec_Status = '-1' THEN '4' ELSE Rec_Status END, FreePortion = '0', EntitledtoFreeSchoolLunch = 'false', UIFSM = 'false', DutyMeal = 'false', ModifiedOn = '" + DateUtils.getNowIso() + "' WHERE StudentGuid = " + quote(formState.name) + " AND Void = 'true' AND FreePortion > 0 ";

		try {
			GlobalDataStore.database.executeNonQuery(resetQry);
		} catch (DatabaseException e) {
			e.printStackTrace();
		}
		// Pending orders are added back so the stored RemainingAllowance does not count them. For
		// example, 5.00 - 2.00 pending - 1.50 in meals leaves 1.50, and 1.50 + 2.00 = 3.50 is
		// stored.
		double remAllowanceWithoutPendingOrders = remAllowanceWithPendingOrders + pendingOrdersBalance; // remaining balance with the pending orders added back
		Log.d("ddddddddddd", "pendingOrdersBalance " + pendingOrdersBalance);
		Log.d("ddddddddddd", "remAllowanceWithPendingOrders " + remAllowanceWithPendingOrders);
		Log.d("ddddddddddd", "realRemainingBalance " + remAllowanceWithoutPendingOrders);
		// Persist remaining allowance
		if (!tempA.isEmpty()) {
			Row row = (Row) tempA.get(0);
			String recordId = row.getValue("Rec_Id");
			String sqlQ = "UPDATE Lnk_StudentFSMAllowance SET Rec_Status = CASE WHEN Rec_Status = '-1' THEN '4' ELSE Rec_Status END, RemainingAllowance = '" + remAllowanceWithoutPendingOrders + "', ModifiedOn = '" + DateUtils.getNowIso() + "' WHERE Rec_Id = " + quote(recordId);
			
			try {
				GlobalDataStore.database.executeNonQuery(sqlQ);
			} catch (DatabaseException e) {
				e.printStackTrace();
			}
		}
		else {
			ContentValues values = new ContentValues();
			values.put("Rec_Status", "3");
			values.put("StudentGuid", formState.name);
			values.put("Date", currentDate);
			values.put("InitialAllowance", GlobalDataStore.fsmAllowance);
			
			values.put("RemainingAllowance", remAllowanceWithoutPendingOrders);
			values.put("CreatedOn", DateUtils.getNowIso());
			values.put("AddedFrom", "1");
			values.put("ModifiedOn", DateUtils.getNowIso());
			values.put("Rec_Id", UUID.randomUUID().toString());

			// insertOrThrow raises SQLException on failure, and that is not caught here.
			GlobalDataStore.database.database.insertOrThrow("Lnk_StudentFSMAllowance", null, values);
		}
	}

    /**
     * Rebuilds dietaryFlags from scratch as a map of DietaryID to IsInverted. A missing or empty
     * IsInverted counts as false, and a non-numeric id throws.
     */
    private void loadDietaryFlags() {
    	dietaryFlags = new HashMap();
    	
    	String sqlQuery = "SELECT DietaryID, IsInverted FROM Ref_Dietary";
    	
		ArrayList tempA = GlobalDataStore.database.executeQuery(sqlQuery);

		for (Object temp : tempA) {
    		Row row = (Row) temp;
    		
    		int dietaryId = Integer.parseInt(row.getValue("DietaryID"));
    		boolean isInverted = (row.getValue("IsInverted") != null && !row.getValue("IsInverted").equals("")) ? Boolean.parseBoolean(row.getValue("IsInverted")) : false;

    		dietaryFlags.put(dietaryId, isInverted);
    	}
	}
	
	/**
	 * Adds to StudentsSelected every student with an unsynced (Rec_Status -1), non-void, non-order
	 * meal today in the selected category. Any exception stops the remaining inserts.
	 */
	private void insertAlreadySelectedStudents() {
		Logger.log("CyMRegStdYear insertAlreadySelectedStuData ");
    	String currentDate = GlobalDataStore.transactionDateTime.substring(0, 10);

		try {
			String qry = "SELECT StudentGuid FROM MealsAndPayments WHERE Rec_Status = -1 AND MenuItemCategoryId = " + GlobalDataStore.selectedMenuCategoryId + " AND Void = 'false' AND (MealOrderGuid IS NULL OR MealOrderGuid == '') AND TransactionTypeId = 10 AND SUBSTR(TransactionDate, 1, 10) = " + quote(currentDate) + " ";
			ArrayList tempA = GlobalDataStore.database.executeQuery(qry);
			for (Object temp : tempA) {

				Row row = (Row)temp;
				String StudentGuid = row.getValue("StudentGuid");

				String selectQry = "INSERT INTO StudentsSelected (StudentGuid) VALUES(" + quote(StudentGuid) + ")";
				GlobalDataStore.database.executeNonQueryAutoSync(selectQry);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Resets the value to 0 first, so it stays 0 when no usable row is found. The default-location
	 * row is read only when the current location has no usable row.
	 */
	public static void loadFsmAllowance() {
    	GlobalDataStore.fsmAllowance = 0;
    	String sQry = "SELECT Allowance FROM FSMAllowances WHERE locationGuid = " + quote(GlobalDataStore.locationGuid) + " AND Allowance IS NOT NULL AND Allowance != '' ";
    	ArrayList tempA = GlobalDataStore.database.executeQuery(sQry);
    	
    	if (tempA.isEmpty()) {
    		sQry = "SELECT Allowance FROM FSMAllowances WHERE locationGuid = '00000000-0000-0000-0000-000000000000' ";
    		tempA = GlobalDataStore.database.executeQuery(sQry);
    	}
    	
    	if (!tempA.isEmpty()) {
    		Row row = (Row) tempA.get(0);
    		String allowance = row.getValue("Allowance");
    		if (allowance != null && !allowance.equals("")) {
    			GlobalDataStore.fsmAllowance = Double.parseDouble(allowance);
    		}
    	}
	}
	
	
	/**
	 * Loads the categories that have a week menu for the current template in the current week,
	 * ordered by category id.
	 */
	private void loadWeekMenus() {
		String sqlQry =
				"SELECT DISTINCT C.MenuCategoryId, C.Description, WC.WeekMenuGuid " +
				"FROM WeekMenu WM " +
				"INNER JOIN lnk_WeekMenuWC WC ON WM.WeekMenuGuid = WC.WeekMenuGuid AND WC.MenuTemplateGuid = " + quote(GlobalDataStore.menuTemplateGuid) + " AND SUBSTR(WC.WeekCommencingDate, 0, 11) = " + quote(DateUtils.getWeekStartString().substring(0,10)) + " " +
				"INNER JOIN Ref_MenuCategories C ON WM.CategoryId = C.MenuCategoryId " +
				"ORDER BY C.MenuCategoryId ASC";
		mealCategories = GlobalDataStore.database.executeQuery(sqlQry);
	}
	
	/**
	 * -1 clears the week menu. An id not present in mealCategories, or categories not yet loaded,
	 * returns without showing progress. progressDialog must already be created.
	 */
	private void selectMenuCategory(int menuCategId) {
		if (menuCategId == -1) {
			GlobalDataStore.selectedMenuCategoryId = -1; 
			GlobalDataStore.selectedWeekMenuGuid = ""; 
		}
		else {
			if (mealCategories == null) return;
			
			boolean found = false;
			for (Object temp : mealCategories) {
				Row row = (Row) temp;
				
				int catId = Integer.parseInt(row.getValue("MenuCategoryId"));
				if (catId != menuCategId) continue;
				GlobalDataStore.selectedMenuCategoryId = catId;
				GlobalDataStore.selectedWeekMenuGuid = row.getValue("WeekMenuGuid");
				found = true;
				break;
			}
			if (!found) return;
		}
		
    	progressDialog.setMessage(getString(R.string.please_wait));
		progressDialog.setIndeterminate(true);
	    progressDialog.setCancelable(false);
	    progressDialog.show();
		
		optionProgressHandler.sendEmptyMessage(0);	
	}
	
	
	//BT funcs from here
	private void makeDiscoverable() {

		Logger.log("CyMRegStdYear makeDiscoverable");
		bluetoothAdapter.setName(GlobalDataStore.deviceName + " - Master");
		if(bluetoothAdapter.getScanMode() != BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE){
			Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
			// A duration of 0 asks for discoverability with no timeout. The result arrives as
			// request code 4 in onActivityResult.
			discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 0);
			Log.v("ZalvevelSQM", "Discoverable ");
			startActivityForResult(discoverableIntent, 4); // discoverable request
		}
		else{
			discoverable = true;
		}

	}




	/**
	 * Reconnects to the master address saved in prefs. The retry thread is started only if that
	 * address is among the bonded devices.
	 */
	private void connectToSavedMaster(){
		//connect to the master tablet device if an address is stored for it in shared prefs
		// a thread retries the connection to the saved master every 8 seconds
		btReconnecting = true;

		// get the address of the current master device
		SharedPreferences settings = getSharedPreferences("CyStudentListPrefsFile", 0);
		btMasterAddress = settings.getString("BTMaster_Connected", "");
		
        if (btConnection != null) {
			// btConnection is static, so the previous service is stopped before the field is
			// replaced.
			btConnection.stop();
		}

		// Initialize the bluetooth service to perform bluetooth connections
        btConnection = new BluetoothService(activity, btMessageHandler);

        // Start the service if it is idle (state 0)
		if (btConnection.getState() == 0) {
        	btConnection.start2();
		}

		// If there are paired devices
		boolean found = false;
		BluetoothDevice target = null;
		if (!btMasterAddress.isEmpty()) {
			// Get the Bluetooth devices
			Set<BluetoothDevice> pairedDevices = BluetoothAdapter.getDefaultAdapter().getBondedDevices();
			if (!pairedDevices.isEmpty()) {
				for (BluetoothDevice device : pairedDevices) {

					// See if we connected previously to this device
					if (device.getAddress().equalsIgnoreCase(btMasterAddress)) {
						found = true;
						target = device;
						break;
					}
				}
			}
		}

		if (found) {
			final BluetoothDevice finalTarget = target;
			new Thread(new Runnable() {
				@Override
				public void run() {

					// Runs until a connection is made or btReconnecting is cleared. The first
					// attempt comes only after the 8 second wait.
					while (!btConnected && btReconnecting) {
						try {
							//sleep to allow connection on master if needed!
							Thread.sleep(8000);
							if (btReconnecting) {
								btConnection.connect(finalTarget, true);
							}
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}
					}
				}
			}).start();
		}

	}

	/**
	 * The message is dropped silently when there is no service, the state is not 3, or the message
	 * is empty.
	 */
	public static void sendBtMessage(String message){
		Logger.log("CyMRegStdYear sendBTMessage");
		if(btConnection == null){
			return;
		}
		// state 3 means connected
		if (btConnection.getState() != 3) {
			return;
		}
		if (message.length() > 0) {
			// getBytes() uses the platform default charset.
			byte[] send = message.getBytes();
			btConnection.write(send);
		}
	}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
		Logger.log("CyMRegStdYear onActivityResult "+requestCode+" / "+resultCode);

		GlobalDataStore.currentActivity = this;
        // This switch acts on the result code alone, whatever request produced it. The requestCode
        // switch below then runs as well.
        switch (resultCode) {

    		case 999:
    			// exit the app
    			btAllowed = false;
    			// "17" is sent before the adapter is disabled, because once disabled nothing more
    			// can be sent.
    			sendBtMessage("17");
    			BluetoothAdapter myBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    			if(myBluetoothAdapter.isEnabled()){ //only do this if BT was enabled
    				myBluetoothAdapter.disable();
    			}

					activity.setResult(999);
					activity.finish();


    			break;
    			
	        case 10:
	        	activity.setResult(10);
    			activity.finish();
	        	break;

	        case 23:
	        	startActivityForResult(new Intent(this, CyMRegStudentListFA.class), 0);
	        	break;


    		// A secondary tablet blocks behind a dialog that cannot be cancelled. A cook tablet
    		// records the students already selected before it reports ready.
    		case 12:

				//take a note if BT user is allowed to disable bluetooth
    			btAllowed= !GlobalDataStore.btToggleLocked;

				if (btConnected) {
					//ensure second tablet is prompted and the cook tab is informed
					if (btDeviceStatus == 1) {	//second tab
						sendBtMessage("12:");

						alertDialog = new AlertDialog.Builder(this)
								.setTitle(R.string.waiting)
								.setMessage(R.string.choose_category_from_master_tab)
								.setIcon(android.R.drawable.ic_dialog_alert)
								.setCancelable(false).create();

						if(!activity.isFinishing()){
							alertDialog.show();
						}

					} else if (btDeviceStatus == 2) {	//cook
						insertAlreadySelectedStudents();
						sendBtMessage("13:true");
						Toast.makeText(getApplicationContext(), "Cook tab ok", Toast.LENGTH_SHORT).show();
					}
				}
				else{	//no BT
					GlobalDataStore.classSelected = false;

					if(!GlobalDataStore.keepBluetoothOn){
						CyMRegMain.UnusedBoolean = false;
					}
				}

				// -1 means all categories, so week menus are not loaded.
				if (GlobalDataStore.selectedMenuCategoryId == -1) {
					getMealSession();
					break; //all menu categories chosen
				}

				loadWeekMenus();

    	    	progressDialog.setMessage(getString(R.string.please_wait));
    		    progressDialog.setIndeterminate(true);
    		    progressDialog.setCancelable(false);
    		    progressDialog.show();
			
    			optionProgressHandler.sendEmptyMessage(0);	
	        	break;
	        	
	        case 13:
				GlobalDataStore.classSelected = false;

				//show progress dialog first
    	    	progressDialog.setMessage(getString(R.string.please_wait));
    		    progressDialog.setIndeterminate(true);
    		    progressDialog.setCancelable(false);
    		    progressDialog.show();
    		    
    		    
    		    // load off the UI thread
    		    Thread thread = new Thread(new Runnable() {
					
					@Override
					public void run() {
						loadYears();
					}
				});
				thread.setPriority(Thread.MAX_PRIORITY);
				thread.start();
	    		
	        	break;
	        	
	        case 14:

	        	sendBtMessage("15");
	        	if (btDeviceStatus == 1) {
			    	final AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(R.string.information);
					builder.setMessage(R.string.cannot_exit_page_orders);
					builder.setIcon(android.R.drawable.ic_dialog_alert);
					
					builder.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
			        		
						}
					});
		        	if(!activity.isFinishing()){
	        			builder.show();
	      			}

					Toast.makeText(getApplicationContext(), R.string.bluetooth_reconnecting, Toast.LENGTH_LONG).show();
					sendBtMessage("0:"+GlobalDataStore.btSyncState);

				}
	        	
	        	break;
        }
        

        {
        	switch (requestCode) {
        	
        	case 1: // connect device request
        		
        		if (resultCode == Activity.RESULT_OK){
        			connectDevice(data, true);
        		}
            	
        		break;
        
        	case 3: // enable bluetooth request

            	// When the request to enable Bluetooth returns
            	if (resultCode == Activity.RESULT_OK) {
            		onBluetoothEnabled();
            	} else {
						// User did not enable Bluetooth or an error occurred
            			Toast.makeText(activity, "BT not enabled", Toast.LENGTH_LONG).show();
            			btDeviceStatus = 0; //not setup yet as a master/secondary tab
            	}
        		break;
        	}
        }
        // Any result for request 4 marks the device discoverable, whatever the result code.
        if(requestCode == 4){
			// if been granted discovery request
			discoverable = true;
			if(btConnected){
				syncBluetoothDevices();
			}
		}
        
    }
}
