/*
 * Builds the main launcher grid from the UserModules table and the selected rows of AppsForModule,
 * and sets GlobalDataStore flags for each module it finds. loadItems runs from onCreate, from
 * refreshData on the UI thread, and again when a child returns result 12. When only one entry
 * results, it opens that module directly with request code 1000. Child results come back through
 * onActivityResult, which uses the moduleCount stored by loadItems to decide whether result 999
 * keeps the dashboard open or closes it. All shared state lives in GlobalDataStore.
 */
package com.zalvevel.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.GridView;

import com.zalvevel.asset.CyAssetLocationList;
import com.zalvevel.kit.CyKitMain;
import com.zalvevel.mealreg.CyMRegMain;
import com.zalvevel.sqm.CyPackageList;
import com.zalvevel.staff.CyStaffLocationList;

import java.util.ArrayList;
import java.util.Iterator;

import app.util2.CyBaseActivity;
import app.util2.DashboardAdapter;
import app.util2.DownloadItem;
import app.util2.Logger;
import app.util2.Refreshable;
import app.util2.Row;

public class CyMainDashboard extends CyBaseActivity implements Refreshable {
	
	/**
	 * Holds DownloadItem entries whose fields carry other data here: totalBytes is the module or
	 * app ID, guid the icon, fileName the label, fileSize a local drawable resource, localPath a
	 * badge suffix and retryCount an unread marker.
	 */
	private ArrayList moduleItems;
	private GridView modulesGrid;
	private DashboardAdapter moduleAdapter;
	/**
	 * Taken from the launching intent's btDevicesNeedReConnect extra. loadItems clears it before
	 * opening CyMRegMain, so a later reload does not reopen that screen.
	 */
	private boolean reconnectBtDevices = false;
	/**
	 * Set to this in onCreate before loadItems runs, because the adapter and the module launches
	 * use it.
	 */
	private Activity hostActivity;
	
	//==============================================================================================
	
	private void exitApp(boolean shouldClose)
	{
		Logger.log("CyMainDashboard ExitApp " );
		
		// The launching activity reads this code: 999 when shouldClose is true, otherwise 10.
		// onActivityResult in this class reacts to the same two codes when they come from its own
		// children.
		if (shouldClose)
			setResult(999);
		else
			setResult(10);
		finish();
	}
	
	//==============================================================================================
	
	private boolean isDocumentsPresent()
	{
		Logger.log("CyMainDashboard IsDocumentsPresent " );
		
		boolean enabled = false;
		String sql = "SELECT COUNT(DocumentGuid) AS Docs FROM Documents WHERE Category = 1";
		ArrayList qryResult = GlobalDataStore.database.runQuery(sql);
		if (!qryResult.isEmpty())
		{
			Row resultRow = (Row)qryResult.get(0);
			String value = resultRow.getValue("Docs");
			
			// The COUNT comes back as text, so a null, empty or "0" value means no documents. For
			// example "3" gives true and "0" gives false; an empty result set also leaves false.
			if (value != null && value.length() > 0 && !value.equalsIgnoreCase("0"))
				enabled = true;
		}
		
		return enabled;
	}
	
	//==============================================================================================
	
	private boolean isUrlPresent()
	{
		Logger.log("CyMainDashboard IsURLPresent " );
		
		boolean enabled = false;
		String sql = "SELECT DISTINCT Documents.DocumentGuid FROM Documents WHERE Documents.Category = 2";
		ArrayList qryResult = GlobalDataStore.database.runQuery(sql);
		// Any category 2 row is enough to return true; the rows are not counted.
		if (!qryResult.isEmpty())
		{
			enabled = true;
		}
		return enabled;
	}
	
	//==============================================================================================
	
	private void loadItems()
	{
		Logger.log("CyMainDashboard LoadItems " );
		
		// Each reload resets these globals to their defaults before any rows are read. Only the
		// kitchen case below switches the show flags off again.
		GlobalDataStore.priorityLevel = 0;
		GlobalDataStore.isKitMode = false;
		
		GlobalDataStore.showUrls = true;
		GlobalDataStore.showDocuments = true;
		GlobalDataStore.deletedIds = true;		
		
		GlobalDataStore.showStaffModule = true;
		GlobalDataStore.showAssetModule = true;
		GlobalDataStore.showKitModule = true;
		GlobalDataStore.showMealModule = true;
		GlobalDataStore.showPackageModule = true;		
		
		// A new list on every call, so repeated loads never add duplicate entries.
		moduleItems = new ArrayList();		
		
		try
		{
			// ZOrder sets the order of the grid. Module 181 is kept explicitly alongside every ID
			// below 50.
			String sql = "SELECT U.ModuleID, T.Icon, T.ModuleName FROM UserModules U LEFT OUTER JOIN TabletModuleIcons T ON U.ModuleID = T.ModuleID WHERE U.ModuleID = 181 OR U.ModuleID < 50 ORDER BY U.ZOrder";
			ArrayList qryResult = GlobalDataStore.database.runQuery(sql);
			
			// An empty grid is still attached before the warning, so the screen shows no stale
			// modules. This path returns before moduleCount is set.
			if (qryResult.size() == 0)
			{
				moduleAdapter = new DashboardAdapter(hostActivity, moduleItems);
				modulesGrid.setAdapter(moduleAdapter);
				
				//show a warning
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(getString(R.string.no_access_rights));
				builder.setMessage(getString(R.string.no_tablet_access));
				builder.setPositiveButton("Ok", 
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
							}
				});
				builder.show();
				
				return;
			}
			
			//Clear flags for main dashboard			
			GlobalDataStore.mealRegisterEnabled = false;
			// Only the switch below sets these flags, so each reload recomputes them from the rows
			// now in the table.
			GlobalDataStore.pinBypassFlag = false;
			GlobalDataStore.blockLoaded = false;
			GlobalDataStore.isDebug = false;
			GlobalDataStore.hasFreeMeals = false;
			
			boolean canAddModule = false;
			boolean removeTimeAttendance = false;
			DownloadItem dItem;
			int moduleId = 0;
			
			Iterator iterator = qryResult.iterator();
			while (iterator.hasNext())
			{
				// Reset to true for each row. Only module 11 can turn it false, which happens when
				// mealRegister is off.
				canAddModule = true;
				
				Row resultRow = (Row)iterator.next();
				
				dItem = new DownloadItem();
				// A null or non-numeric ModuleID throws here; the catch then exits with result 10.
				dItem.totalBytes = Integer.parseInt(resultRow.getValue("ModuleID"));
				dItem.guid = resultRow.getValue("Icon");
				dItem.fileName = resultRow.getValue("ModuleName");
				
				moduleId = dItem.totalBytes;
				switch (moduleId) {
					case 11 :
					{
						GlobalDataStore.mealRegisterEnabled = GlobalDataStore.mealRegister;
						canAddModule = GlobalDataStore.mealRegister;
						break;
					}
					
					case 2 : //asset
					{
						GlobalDataStore.isDebug = true;
					}
					break;
					
					case 181 :
					{
						GlobalDataStore.pinBypassFlag = true;
					}
					break;
					
					case 9 :
					{
						GlobalDataStore.blockLoaded = true;
					}
					break;					
					
					case 21 : //kitchen
					{
						GlobalDataStore.hasFreeMeals = true;
						
						// A non-empty kitchenManagerAs replaces the database label and switches to
						// the local icon21 drawable. Otherwise the row's own name and icon stay.
						if (GlobalDataStore.kitchenManagerAs.length() > 0)
						{
							dItem.fileSize = R.drawable.icon21;
							dItem.fileName = GlobalDataStore.kitchenManagerAs;
						}
						
						// Marks the kitchen path. Because module rows are read before apps, the
						// flags cleared just below keep apps 104, 888, 107 and 899 off the grid.
						removeTimeAttendance = true;
						
						GlobalDataStore.enabledDocuments = false;
						GlobalDataStore.deletedIds = false;
						GlobalDataStore.showUrls = false;
						GlobalDataStore.showDocuments = false;
						GlobalDataStore.showStaffModule = false;
						GlobalDataStore.showAssetModule = false;
						GlobalDataStore.showKitModule = false;
						GlobalDataStore.showMealModule = false;
						GlobalDataStore.showPackageModule = false;						
					}
					break;
				}
				if (canAddModule)
				{
					moduleItems.add(dItem);
				}
			}
			
			//Now add apps
			boolean close;
			// ZOrder is cast to INT so that, for example, "10" sorts after "9" and not before it.
			sql = "SELECT AppId, Name, Icon FROM AppsForModule WHERE Selected = 'true' AND ModuleId = 0 ORDER BY CAST(ZOrder AS INT)";
			qryResult = GlobalDataStore.database.runQuery(sql);
			iterator = qryResult.iterator();
			while (iterator.hasNext())
			{
				close = true;
				Row resultRow = (Row)iterator.next();
				
				int appId = Integer.parseInt( resultRow.getValue("AppId"));
				dItem = new DownloadItem();
				dItem.totalBytes = appId;
				dItem.guid = resultRow.getValue("Icon");
				// A null icon becomes an empty string; the name is left as returned.
				if (dItem.guid == null) dItem.guid = "";
				dItem.fileName = resultRow.getValue("Name");
				
				switch (appId)
				{
					case 104 :
					case 105 :
						// 104 is added only when documents are enabled and a category 1 document
						// exists. 105 is never added, because the totalBytes == 105 test always
						// fails it.
						if (!GlobalDataStore.enabledDocuments || dItem.totalBytes == 105 || !isDocumentsPresent())
							close = false;
						else
						{
							int dotCount = CyKitMain.getUnreadCategory1Count();
							// The unread count is shown as a suffix, and retryCount flags it. For
							// example, 3 unread gives " (3)" and retryCount 1; 0 unread gives no
							// suffix and retryCount 0.
							if (dotCount > 0) dItem.localPath = " (" + String.valueOf(dotCount) + ")";
							dItem.retryCount = (dotCount > 0 ? 1 : 0);
						}
						break;
					
					case 888 :
						if (!GlobalDataStore.appsEnabled || !GlobalDataStore.showUrls || !isUrlPresent())
							close = false;					
						break;
					
					case 107 :
						close = GlobalDataStore.appsEnabled && GlobalDataStore.deletedIds;
						break;
						
					case 899 :						
						close = GlobalDataStore.appsEnabled && GlobalDataStore.showPackageModule;
						break;
					
					default :
						// Any app ID not listed above stays off the grid.
						close = false;
						break;
				}
				
				if (close)
				{
					moduleItems.add(dItem);
				}
			}
			
			if (removeTimeAttendance)
			{
				//For kitchen, remove staff register, asset and module 181 while only two items remain
				if (moduleItems.size() == 2)
				{
					dItem = null;
					iterator = moduleItems.iterator();
					while (iterator.hasNext())
					{
						DownloadItem item = (DownloadItem)iterator.next();
						if (item.totalBytes == 3)
						{
							dItem = item;
							break;
						}
					}
					
					if (dItem != null)
						moduleItems.remove(dItem);
				}
				
				if (moduleItems.size() == 2)
				{
					dItem = null;
					iterator = moduleItems.iterator();
					while (iterator.hasNext())
					{
						DownloadItem item = (DownloadItem)iterator.next();
						if (item.totalBytes == 2)
						{
							dItem = item;
							break;
						}
					}
					
					if (dItem != null)
						moduleItems.remove(dItem);
				}
				
				if (moduleItems.size() == 2)
				{
					dItem = null;
					iterator = moduleItems.iterator();
					while (iterator.hasNext())
					{
						DownloadItem item = (DownloadItem)iterator.next();
						if (item.totalBytes == 181)
						{
							dItem = item;
							break;
						}
					}
					
					if (dItem != null)
						moduleItems.remove(dItem);
				}
			}
			else
			{
				// Adds the chat entry as ID 1000, with a local drawable, after all modules and
				// apps.
				if (GlobalDataStore.chatOptions == 1) //add chat, only if not kitchen
				{
					dItem = new DownloadItem();
					dItem.totalBytes = 1000;
					dItem.fileSize = R.drawable.icon799;
					dItem.fileName = "Chat";
					
					moduleItems.add(dItem);
				}
			}			
			// A new adapter replaces the old one on each load.
			moduleAdapter = new DashboardAdapter(hostActivity, moduleItems);
			modulesGrid.setAdapter(moduleAdapter);
			
			int modulesCount = moduleItems.size();
			// The only entry's ID becomes priorityLevel, which picks the activity to open below.
			if (modulesCount == 1)
			{
				dItem = (DownloadItem)moduleItems.get(0);
				if (dItem != null)
					GlobalDataStore.priorityLevel = dItem.totalBytes;
			}			
			
			// onActivityResult reads this value to decide whether result 999 returns to the
			// dashboard.
			GlobalDataStore.moduleCount = modulesCount;
		}
		catch (Exception e)
		{
			// 1 keeps moduleCount above 0 for onActivityResult; the dashboard then closes with
			// result 10.
			GlobalDataStore.moduleCount = 1;
			Log.v("ZalvevelSQM", "Error loading modules" + e.getMessage());
			exitApp(false);
			return;
		}
		
		if (GlobalDataStore.moduleCount == 0)
		{
			// With no entries, moduleCount becomes 1 while priorityLevel stays 0. That reaches
			// case 0 and its no-access dialog, provided checkUserAccess allows level 0.
			GlobalDataStore.moduleCount = 1;
		}
		
		// The reconnect request takes priority over the single-module launch.
		if (reconnectBtDevices)
		{
			reconnectBtDevices = false;
			
			Intent moduleIntent;
			moduleIntent = new Intent(hostActivity, CyMRegMain.class);
			moduleIntent.putExtra("btDevicesNeedReConnect", true);
			hostActivity.startActivityForResult(moduleIntent, 1000);
		}					
		else if (GlobalDataStore.moduleCount == 1)
		{
			GlobalDataStore.isKitMode = false;
			
			// IDs with no case below, such as 181, 1000 or an app ID, open nothing and leave the
			// grid showing.
			if (GlobalDataStore.checkUserAccess(GlobalDataStore.priorityLevel, true))
			{
				Intent moduleIntent;
				switch (GlobalDataStore.priorityLevel)
				{
					case 9 : //package queue manager
						moduleIntent = new Intent(this, CyPackageList.class);
						hostActivity.startActivityForResult(moduleIntent, 1000);
						break;					
					
					case 11 : //meal register
						moduleIntent = new Intent(hostActivity, CyMRegMain.class);
						hostActivity.startActivityForResult(moduleIntent, 1000);
					break;
					
					case 21 : //kitchen
						// Only the kitchen sets isKitMode; every other path leaves it false.
						GlobalDataStore.isKitMode = true;
						moduleIntent = new Intent(this, CyKitMain.class);
						// hostActivity is this after onCreate, so launching from this is the same
						// as the other cases.
						startActivityForResult(moduleIntent, 1000);
						break;
					
					case 2 : //asset
						moduleIntent = new Intent(this, CyAssetLocationList.class);
						hostActivity.startActivityForResult(moduleIntent, 1000);
						break;
					
					case 3 : //staff register
						moduleIntent = new Intent(this, CyStaffLocationList.class);
						hostActivity.startActivityForResult(moduleIntent, 1000);
						break;
					
					case 0 : //no module
					{
						AlertDialog.Builder builder = new AlertDialog.Builder(this);
						builder.setTitle(getString(R.string.no_access_rights));
						builder.setMessage(getString(R.string.no_tablet_access));
						builder.setPositiveButton("Ok", 
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
									}
						});
						builder.show();
						break;
					}
				}
			}
		}
	}
		
	//==============================================================================================

	@Override
	public void refreshData()
    {
    	// Callers of refreshData can be on any thread. Posting to the UI thread keeps the grid and
    	// adapter changes on the UI thread.
    	runOnUiThread(new Runnable() {
    		@Override
    		public void run()
    		{
    			loadItems();
    		}
        });
    }
	
	//==============================================================================================

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {	
		
		Logger.log("CyMainDashboard onActivityResult " + resultCode + " / " + requestCode );
		
		super.onActivityResult(requestCode, resultCode, data);
		// Points the global current activity back at this dashboard once a child returns.
		GlobalDataStore.currentActivity2 = this;

		// This check comes before the requestCode test, so 999 is handled for any request.
		if (resultCode == 999) {
			
			Log.d("dddddddddd", "GlobalDataStore.pendingCount "+GlobalDataStore.moduleCount);

			// With returnToDashboard set and more than one module, the dashboard stays open.
			// Otherwise 999 is passed up; for example, moduleCount 1 exits.
			if (GlobalDataStore.returnToDashboard && GlobalDataStore.moduleCount > 1)
				GlobalDataStore.pendingCount = 1;
			else
				exitApp(true);
		} else if (requestCode == 1000)
		{
			// A child's result 10 is passed up as 10 as well.
			if (resultCode == 10)
				exitApp(false);
			else if (resultCode == 12) //refresh icons
			{
				loadItems();
				// loadItems has already attached a new adapter, so this notifies that new one.
				if (moduleAdapter != null)
					moduleAdapter.notifyDataSetChanged();
			}
		} 
	}

	//==============================================================================================

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		Logger.log("CyMainDashboard onCreate " );

		GlobalDataStore.currentActivity2 = this;
		if (GlobalDataStore.database == null) { //No database available, close the app
			// With no database, every activity in the task closes and no layout is set up.
			this.finishAffinity();
			return;
		}
		ArrayList qryResult;
		Row resultRow;
		
		reconnectBtDevices = getIntent().getBooleanExtra("btDevicesNeedReConnect", false);
		
		//Fill in debug info
		String sql = "Select U.Name, U.UserName, U.UserGuid, U.LocationGuid, L.Address1 FROM users AS U LEFT OUTER JOIN Locations AS L ON U.LocationGuid = L.LocationGuid;";
		// Only the first user row is used. Address1 and LocationGuid are copied only when Address1
		// is non-null; otherwise both stay empty.
		qryResult = GlobalDataStore.database.runQuery(sql);
		if (!qryResult.isEmpty())
		{
			String userName = "";
			String fullName = "";
			String locationName = "";
			String userGuidVar = "";
			String locationGuidVar = "";
			
			resultRow = (Row)qryResult.get(0);
			fullName = resultRow.getValue("Name");
			userName = resultRow.getValue("UserName");
			userGuidVar = resultRow.getValue("UserGuid");
			
			if (resultRow.getValue("Address1") != null) {
				locationName = resultRow.getValue("Address1");
				locationGuidVar = resultRow.getValue("LocationGuid");
			}
			
			// These keys tag crash reports. "Version" is set only when adbWarningShown is true.
			if (GlobalDataStore.adbWarningShown)
				GlobalDataStore.crashReporter.setCustomKey("Version", "Debug");
			
			GlobalDataStore.crashReporter.setCustomKey("Username", fullName);
			GlobalDataStore.crashReporter.setCustomKey("UserGuid", userGuidVar);
			GlobalDataStore.crashReporter.setCustomKey("Database name", GlobalDataStore.databaseName);
			GlobalDataStore.crashReporter.setCustomKey("Site", locationName);
			GlobalDataStore.crashReporter.setCustomKey("LocationGuid", locationGuidVar);
		}
			
		if (GlobalDataStore.useTabletLayout)
		{
			// Both layouts must contain idGrid, which is looked up next.
			setContentView(R.layout.dashboard_tab);
		}
		else {
			setContentView(R.layout.dashboard);
		}
		
		this.hostActivity = this;		
		// The grid must be found before loadItems, which sets its adapter.
		this.modulesGrid = (GridView) this.findViewById(R.id.idGrid);
		
		GlobalDataStore.selectedGuid = "00000000-0000-0000-0000-000000000000";
		GlobalDataStore.packageGuid = "00000000-0000-0000-0000-000000000000";
		// Starts the auto-logout timer on each creation of the dashboard.
		GlobalDataStore.startAutoLogoutTimer();
				
		loadItems();
	}

	//==============================================================================================

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		Logger.log("CyMainDashboard onCreateOptionsMenu " );

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.dashboard, menu);
		return super.onCreateOptionsMenu(menu);
	}

	//==============================================================================================

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		Logger.log("CyMainDashboard onKeyDown " );
		Log.d("ddddddddddd", "cyMainDashboard "+keyCode);

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Log.d("ddddddddddd", "cyMainDashboard onKeyDown");

			// When pendingCount is 999, the app closes with result 999 without asking.
			if (GlobalDataStore.pendingCount == 999) {
				exitApp(true);
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.exit_program);
				builder.setMessage(R.string.exit_program_sure);
				builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Confirming exits with result 10. Pressing "no" just closes the dialog.
						exitApp(false);
					}
				});
				builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				});
				builder.show();
			}

			// The back key is consumed either way, so the default finish never runs.
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	//==============================================================================================

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {

		Logger.log("CyMainDashboard onOptionsItemSelected " + item.getItemId() );

        switch (item.getItemId()) {
        
        case R.id.menu_settings:
        case R.id.menu_timers:
        case R.id.menu_reports:
        case R.id.menu_printer:
        case R.id.menu_module_list:
        case R.id.menu_email:
        case R.id.menu_external_apps:
        	
        	// Shared menu actions use request code 1000, so their results reach the requestCode
        	// 1000 branch of onActivityResult.
        	GlobalDataStore.handleMenuClick(item.getItemId(), this, 1000);
        	break;
        	
        case R.id.menu_sync:
			{
        		Intent intent = new Intent(this, CySync.class);
        		// Sync also uses 1000, so a result of 12 reloads the icons.
        		startActivityForResult(intent, 1000);
			}
			break;
        }
        return super.onOptionsItemSelected(item);
    }
	
	//==============================================================================================
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		
		super.onPrepareOptionsMenu(menu);
		
		// Runs each time the menu is shown, so a change to pinBypass takes effect on the next
		// open.
		if (GlobalDataStore.pinBypass)
			menu.findItem(R.id.menu_settings).setVisible(false);
		else
			menu.findItem(R.id.menu_settings).setVisible(true);
			
		return true;
	}	
}
