/*
 * A dashboard activity that shows the kitchen modules this device is configured for as a grid, and
 * refreshes them when child screens return. refreshScreen is the central path: it reads the user's
 * location from Users and loads that location's row into GlobalDataStore statics through
 * loadLocationDetails. It then sets the window title and the area email list, sets the content
 * flags in loadFlags, builds the button list in buildAppList and binds a new DashboardAdapter.
 * State is shared mostly through GlobalDataStore statics, which other screens read after this one
 * sets them. onCreate needs a database and a user, or it finishes at once; it may also open the
 * activity screen at most once a day.
 */
package com.zalvevel.kit;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.GridView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.list2.BaseActivity;
import app.staff.Staff;
import app.util2.DashboardAdapter;
import app.util2.DownloadItem;
import app.util2.NfcTimesheetHelper;
import app.util2.Refreshable;
import app.util2.Row;

import com.zalvevel.chat.ChatService;
import com.zalvevel.common.CyLocationDetails;
import com.zalvevel.common.CySync;
import com.zalvevel.common.GlobalDataStore;
import com.zalvevel.common.LocationDetailStore;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Locale;

public class CyKitMain extends BaseActivity implements Refreshable {

	private TextView titleView = null;
	/**
	 * Raw list of DownloadItem buttons. buildAppList replaces it on each refresh, and
	 * onActivityResult hands the new list to the adapter.
	 */
	private ArrayList appList = null;
	private DashboardAdapter adapter = null;
	private GridView gridView;
	private Activity activity;
	/**
	 * Set by buildAppList when app 100 is in the list. onCreate reuses it for the once-a-day
	 * decision, so buildAppList must run first, through refreshScreen.
	 */
	private boolean shouldShowActivity = false;

	/**
	 * Static content flags written by loadFlags. buildAppList reads hasDocuments when deciding on
	 * app 888.
	 */
	public static boolean hasQuestionnaires;
	public static boolean hasDocuments;
	public static boolean hasMedia;

	/**
	 * Device details filled by loadDeviceInfo. Each stays empty when its lookup fails or
	 * permission is missing.
	 */
	private String organisation = "";
	private String versionName = "";
	private String imei = "";
	private String simSerial = "";
	private String deviceInfo = "";
	private BroadcastReceiver receiver;

	/**
	 * Sets the three static flags from a questionnaire query, a document query scoped to the
	 * current location, and two media folder listings.
	 */
	private void loadFlags() {

		String sQL = "SELECT StaffQuestionnaires.QuestionnaireGuid FROM StaffQuestionnaires WHERE StaffQuestionnaires.TypeId = 4";
		ArrayList list = GlobalDataStore.database.query(sQL);
		hasQuestionnaires = false;
		if (list.size() > 0) hasQuestionnaires = true;

		// Counts only category 2 documents attached to currentLocationGuid, so loadLocationDetails
		// must have run first.
		String docSQL = "SELECT DISTINCT Documents.DocumentGuid FROM Documents INNER JOIN DocumentsForSite ON DocumentsForSite.DocumentGuid = Documents.DocumentGuid WHERE Documents.Category = 2 AND DocumentsForSite.LocationGuid = '" + GlobalDataStore.currentLocationGuid + "'";
		ArrayList docList = GlobalDataStore.database.query(docSQL);
		hasDocuments = false;
		if (docList.size() > 0) hasDocuments = true;

		try {

			File directoryFiles = new File(GlobalDataStore.storagePath + "/ZalvevelMedia/");
			File[] files = directoryFiles.listFiles();
			// listFiles returns null when the path is not a readable directory. Both folders are
			// checked for null before their lengths are read.
			if (files != null) {
				if (files.length > 0) {
					hasMedia = true;
				}
			}

			// A fixed external card path is checked too, so media on either storage location sets
			// hasMedia.
			File directoryFiles2 = new File("/mnt/extSdCard/ZalvevelMedia/");
			if (directoryFiles2.exists()) {
				File[] files2 = directoryFiles2.listFiles();
				if (files2 != null) {
					if (files2.length > 0) hasMedia = true;
				}

			}

		} catch (Exception e) {
		}

	}

	/**
	 * True when at least one distinct questionnaire with TypeId 115 exists. A failed query returns
	 * false, which hides app 115.
	 */
	private boolean hasKitQuestionnaires() {
		boolean bFlag = false;
		try {
			String sql = "SELECT DISTINCT(QuestionnaireGuid) FROM KitQuestionnaires WHERE TypeId = 115 ";
			ArrayList dbList = GlobalDataStore.database.query(sql);
			if (!dbList.isEmpty()) bFlag = true;
		} catch (Exception e) {
		}
		return bFlag;
	}

	/**
	 * Returns result code 10 to the caller. Code 10 is also the code that makes onActivityResult
	 * here finish this screen.
	 */
	private void exitWithResult() {
		setResult(10);
		finish();
	}

	/**
	 * Returns 1 when any order has Status 10 and a positive Rec_Status, else 0. A query failure
	 * also returns 0.
	 */
	private int hasOrdersToSend() {
		int retVal = 0;
		try {
			String sql = "SELECT OrderGuid FROM Orders WHERE Status = 10 AND Rec_Status > 0 ";
			ArrayList dbList = GlobalDataStore.database.query(sql);
			if (!dbList.isEmpty()) retVal = 1;
		} catch (Exception e) {
		}
		return retVal;
	}

	/**
	 * Needs the activity field set, because the TelephonyManager lookup goes through it; onCreate
	 * assigns activity just before calling this. Any exception inside the try leaves the remaining
	 * fields as they were.
	 */
	private void loadDeviceInfo() {

		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), PackageManager.GET_META_DATA);
			versionName = pInfo.versionName;

			String sql = "SELECT ConfigValue FROM AppData WHERE ConfigName = 'DBName';";
			ArrayList dbList = GlobalDataStore.database.query(sql);
			if (!dbList.isEmpty()) {
				Row configRow = (Row) dbList.get(0);
				organisation = configRow.getValue("ConfigValue");
			}
			TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
			// Without READ_PHONE_STATE the IMEI and SIM serial stay empty strings.
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
				imei = tm.getDeviceId();
				simSerial = tm.getSimSerialNumber();
			}

		} catch (Exception e) {
		}
		String crlf = System.getProperty("line.separator");
		// Each label ends with a space and a platform line break. With organisation "Acme" and no
		// phone data, the result is three lines: "Organisation: Acme ", "IMEI No:  " and "SIM No:
		// ".
		deviceInfo = "Organisation: " + organisation + " " + crlf + "IMEI No: " + imei + " " + crlf + "SIM No: " + simSerial;


	}

	/**
	 * Makes one button per selected AppsForModule row, in ascending numeric ZOrder. The switch
	 * drops rows that fail a condition and sets GlobalDataStore show flags as a side effect.
	 */
	private void buildAppList() {
		appList = new ArrayList();
		boolean bAdd = false;
		String appInfoSQL = "SELECT AppId, Name, Icon FROM AppsForModule WHERE Selected = 'true' ORDER BY CAST(ZOrder AS INT)";
		ArrayList list = GlobalDataStore.database.query(appInfoSQL);

		// With no selected apps, a dialog is shown and appList stays empty, not null, so the
		// adapter still gets a list. The chat button is not added in this case.
		if (list.size() == 0) {
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
			alertDialog.setTitle(getString(R.string.device_not_configured));
			alertDialog.setMessage(getString(R.string.device_not_assigned_a_package));
			alertDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			alertDialog.show();
			return;
		}

		// Cleared before the loop, so it ends true only when app 106 appears in the current list.
		GlobalDataStore.showDeliveries = false;
		Row row = null;
		Iterator it = list.iterator();
		while (it.hasNext()) {
			// Every row starts as shown; only the switch cases turn it off.
			bAdd = true;
			row = (Row) it.next();
			// A non-numeric AppId throws NumberFormatException, which is not caught here and
			// leaves this method early.
			int appId = Integer.parseInt(row.getValue("AppId"));
			DownloadItem btnItem = new DownloadItem();
			// DownloadItem fields are reused for the dashboard: totalBytes carries the app id,
			// guid the icon name, and fileName the label.
			btnItem.totalBytes = appId;
			btnItem.guid = row.getValue("Icon");
			if (btnItem.guid == null) btnItem.guid = "";
			btnItem.fileName = row.getValue("Name");

			switch (appId) {

				case 181:
					// App 181 is shown only once the config has loaded.
					bAdd = GlobalDataStore.isConfigLoaded;
					break;
				case 102: //Purchases
					GlobalDataStore.showPurchases = true;
					break;
				case 103: //StockTake
					GlobalDataStore.showStockTake = true;
					break;

				case 910: //preorders
					bAdd = false;
					// Shown when either preorder flag is set.
					if (GlobalDataStore.autoApplyPreorders || GlobalDataStore.allowPreorderFlag) bAdd = true;
					break;

				case 104:
					int unReadCount = getUnreadCategory1Count();
					if (unReadCount > 0) {
						// localPath carries a count suffix for the label, and retryCount flags
						// unread items. For example, 3 unread gives " (3)" and retryCount 1, while
						// 0 unread leaves localPath unset and retryCount 0.
						btnItem.localPath = " (" + String.valueOf(unReadCount) + ")";
					}
					btnItem.retryCount = (unReadCount > 0 ? 1 : 0);
					break;

				case 888: //Documents
					bAdd = hasDocuments;
					break;

				case 115: //Questionnaires
					bAdd = hasKitQuestionnaires();
					break;

				case 105:
					GlobalDataStore.showUnreadDocs = true;
					// Reuses the unReadCount variable declared under case 104, which is legal
					// because the switch body is one scope and the variable is assigned here
					// before use. This count is always limited to the current location.
					unReadCount = getUnreadCategory0Count();
					if (unReadCount > 0) {
						btnItem.localPath = " (" + String.valueOf(unReadCount) + ")";
					}
					btnItem.retryCount = (unReadCount > 0 ? 1 : 0);
					break;

				case 100:
					// Only records the request; onCreate decides whether to open the activity
					// screen today.
					shouldShowActivity = true;
					break;

				case 106: //Deliveries
					GlobalDataStore.showDeliveries = true;
					break;

				case 151: //Orders to Send
					// retryCount becomes 1 when hasOrdersToSend finds pending orders.
					btnItem.retryCount = (hasOrdersToSend() > 0 ? 1 : 0);
					break;

				case 152: //Recipes
					// Recipes are shown only when enableRecipes is set.
					if (GlobalDataStore.enableRecipes) {
						bAdd = true;
					} else {
						bAdd = false;
					}
					break;

				case 150: //Menu Planner
					GlobalDataStore.showMenuPlanner = true;
					break;

				default:
					break;
			}

			if (bAdd) appList.add(btnItem);
		}

		// The chat button is appended after the module buttons, with pseudo id 1000. Its icon is a
		// drawable resource id held in fileSize instead of an icon name, and the label reflects
		// ChatService.connected at build time.
		if (GlobalDataStore.chatOptions == 1) {
			DownloadItem btnItem = new DownloadItem();
			btnItem.totalBytes = 1000;
			btnItem.fileSize = R.drawable.ic_chat;
			btnItem.fileName = "Chat";
			if (!ChatService.connected) btnItem.fileName = "Chat offline";
			appList.add(btnItem);

		}

	}

	private void refreshScreen() {

		// Reset first so stale values do not survive when Users is empty or the area has no
		// addresses.
		GlobalDataStore.areaEmailAddresses = null;
		GlobalDataStore.locationGuid = "";
		// Only the first Users row is used, and its LocationGuid drives the rest of the refresh.
		ArrayList list = GlobalDataStore.database.query("SELECT LocationGuid FROM Users");
		if (list.size() > 0) {
			Row row = (Row) list.get(0);
			GlobalDataStore.locationGuid = row.getValue("LocationGuid");
		}

		// Returns false when no Locations row joins Ref_UptakeLocationDetails for this guid. The
		// dialog is then shown and the grid keeps its previous adapter, if any.
		if (loadLocationDetails(GlobalDataStore.locationGuid)) {

			titleView = (TextView) findViewById(R.id.textViewTitle);
			if (GlobalDataStore.kitchenManagerAs.length() > 0) {
				// For example, kitchenManagerAs "Chef", address "Main Site", pinChangeAllowed true
				// and environment "Test" give the title "Zalvevel Chef - Main Site (Test)".
				activity.setTitle("Zalvevel " + GlobalDataStore.kitchenManagerAs + " - " + GlobalDataStore.locationAddress + (GlobalDataStore.pinChangeAllowed ? " (" + GlobalDataStore.environmentLabel + ")" : ""));
			} else {
				activity.setTitle("Zalvevel Kitchen Manager - " + GlobalDataStore.locationAddress + (GlobalDataStore.pinChangeAllowed ? " (" + GlobalDataStore.environmentLabel + ")" : ""));
			}

			String sql = "SELECT EmailAddresses FROM Ref_Area WHERE AreaGuid = '" + GlobalDataStore.areaGuid + "'";
			ArrayList areaList = GlobalDataStore.database.query(sql);
			if (areaList.isEmpty() != true && areaList.size() > 0) {
				Row listRow = (Row) areaList.get(0);
				String sValue = listRow.getValue("EmailAddresses");
				if (sValue != null && sValue.length() > 0) {
					// The addresses are split on semicolons, so "a;b" gives two entries.
					GlobalDataStore.areaEmailAddresses = sValue.split(";");
				}
			}

			// loadFlags reads currentLocationGuid set by loadLocationDetails and must run before
			// buildAppList, which uses hasDocuments to decide whether to show app 888.
			loadFlags();
			buildAppList();
			// A new adapter is built on each refresh rather than updating the old one.
			adapter = new DashboardAdapter(activity, appList);
			gridView.setAdapter(adapter);

		} else {
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
			alertDialog.setTitle(getString(R.string.device_not_configured));
			alertDialog.setMessage(getString(R.string.device_has_no_location));
			alertDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			alertDialog.show();
		}


	}

	/**
	 * Static and public, so other screens can call it. It fills GlobalDataStore from the joined
	 * location row and returns false without changing those fields when no row matches.
	 */
	public static boolean loadLocationDetails(String locationGuid) {

		boolean bLoaded = false;

		String sql = "SELECT Locations.LocationGuid, LocationTypeGuid, Address1, AreaGuid, Identifier, SingleSite, SubscriptionLevel, NumberOnSchoolRole, FreeSchoolMealEligibility, KitchenTypeGuid, UIFSMEligibility, KS1PupilPremium, KS2PupilPremium, NominalStaffHourlyRate, NominalAgencyHourlyRate, ShowInUptake, ContractStaffHours, FurnitureHours, CalendarTemplateGuid, NurseryFree, NurseryPaid, NurseryTotal, SecondaryFree, SecondaryPaid, SecondaryTotal, KS2Paid, AddDeliveriesToStock FROM Locations INNER JOIN Ref_UptakeLocationDetails ON Ref_UptakeLocationDetails.LocationGuid = Locations.LocationGuid WHERE Locations.LocationGuid = '" + locationGuid + "' ";

		ArrayList list = GlobalDataStore.database.query(sql);

		if (!list.isEmpty()) {

			Row row = (Row) list.get(0);
			// currentLocationGuid holds the current location's LocationGuid and is used as that key by the
			// document queries in this class.
			GlobalDataStore.currentLocationGuid = row.getValue("LocationGuid");
			GlobalDataStore.deviceSeed = row.getValue("Identifier");
			// Must follow the deviceSeed assignment, because the code build happens after the seed
			// is set from Identifier.
			GlobalDataStore.buildDeviceCode();
			GlobalDataStore.locationAddress = row.getValue("Address1");
			GlobalDataStore.areaGuid = row.getValue("AreaGuid");
			GlobalDataStore.locationTypeGuid = row.getValue("LocationTypeGuid");

			// Each value falls back to 0 when it is missing or not a number
			int nVal = 0;
			try {
				nVal = Integer.parseInt(row.getValue("NumberOnSchoolRole"));
			} catch (Exception e) {
			}
			GlobalDataStore.numberOnSchoolRole = nVal;

			nVal = 0;
			try {
				nVal = Integer.parseInt(row.getValue("FreeSchoolMealEligibility"));
			} catch (Exception e) {
			}
			GlobalDataStore.freeSchoolMealEligibility = nVal;

			nVal = 0;
			try {
				nVal = Integer.parseInt(row.getValue("NurseryFree"));
			} catch (Exception e) {
			}
			GlobalDataStore.nurseryFree = nVal;

			nVal = 0;
			try {
				nVal = Integer.parseInt(row.getValue("NurseryPaid"));
			} catch (Exception e) {
			}
			GlobalDataStore.nurseryPaid = nVal;

			nVal = 0;
			try {
				nVal = Integer.parseInt(row.getValue("NurseryTotal"));
			} catch (Exception e) {
			}
			GlobalDataStore.nurseryTotal = nVal;

			nVal = 0;
			try {
				nVal = Integer.parseInt(row.getValue("SecondaryFree"));
			} catch (Exception e) {
			}
			GlobalDataStore.secondaryFree = nVal;

			nVal = 0;
			try {
				nVal = Integer.parseInt(row.getValue("SecondaryPaid"));
			} catch (Exception e) {
			}
			GlobalDataStore.secondaryPaid = nVal;

			nVal = 0;
			try {
				nVal = Integer.parseInt(row.getValue("SecondaryTotal"));
			} catch (Exception e) {
			}
			GlobalDataStore.secondaryTotal = nVal;

			nVal = 0;
			try {
				nVal = Integer.parseInt(row.getValue("UIFSMEligibility"));
			} catch (Exception e) {
			}
			GlobalDataStore.uifsmEligibility = nVal;

			nVal = 0;
			try {
				nVal = Integer.parseInt(row.getValue("KS1PupilPremium"));
			} catch (Exception e) {
			}
			GlobalDataStore.ks1PupilPremium = nVal;

			nVal = 0;
			try {
				nVal = Integer.parseInt(row.getValue("KS2PupilPremium"));
			} catch (Exception e) {
			}
			GlobalDataStore.ks2PupilPremium = nVal;

			nVal = 0;
			try {
				nVal = Integer.parseInt(row.getValue("KS2Paid"));
			} catch (Exception e) {
			}
			GlobalDataStore.ks2Paid = nVal;


			try {
				// The three flags are cleared before parsing. A null SingleSite or
				// AddDeliveriesToStock throws inside the try and leaves the flags not yet set to
				// true as false. SubscriptionLevel is read only for single-site locations.
				GlobalDataStore.pinBypass = false;
				GlobalDataStore.subscriptionLevelTwo = false;
				GlobalDataStore.addDeliveriesToStock = false;
				if (row.getValue("SingleSite").equalsIgnoreCase("true")) {
					GlobalDataStore.pinBypass = true;
					if (row.getValue("SubscriptionLevel").equalsIgnoreCase("2")) {
						GlobalDataStore.subscriptionLevelTwo = true;
					}
				}

				if (row.getValue("AddDeliveriesToStock").equalsIgnoreCase("true")) {
					GlobalDataStore.addDeliveriesToStock = true;
				}
			} catch (Exception e) {
			}

			nVal = 0;
			try {
				nVal = Integer.parseInt(row.getValue("ShowInUptake"));
			} catch (Exception e) {
			}
			// ShowInUptake is stored in errorCount, and falls back to 0 when it is missing or not
			// a number.
			GlobalDataStore.errorCount = nVal;

			String sVal = row.getValue("NominalStaffHourlyRate");
			// The two hourly rates keep their previous values when the column is null. deviceName
			// and appVersion are cleared to "" first instead.
			if (sVal != null) GlobalDataStore.nominalStaffHourlyRate = sVal;

			GlobalDataStore.deviceName = "";
			sVal = row.getValue("KitchenTypeGuid");
			if (sVal != null) GlobalDataStore.deviceName = sVal;

			sVal = row.getValue("NominalAgencyHourlyRate");
			if (sVal != null) GlobalDataStore.nominalAgencyHourlyRate = sVal;

			GlobalDataStore.appVersion = "";
			sVal = row.getValue("CalendarTemplateGuid");
			if (sVal != null) GlobalDataStore.appVersion = sVal;

			sVal = row.getValue("ContractStaffHours");
			GlobalDataStore.contractHours = sVal;
			// contractHours and furnitureHours fall back to the string "0.0" when null.
			GlobalDataStore.contractHours = (GlobalDataStore.contractHours == null ? "0.0" : GlobalDataStore.contractHours);

			sVal = row.getValue("FurnitureHours");
			GlobalDataStore.furnitureHours = sVal;
			GlobalDataStore.furnitureHours = (GlobalDataStore.furnitureHours != null ? GlobalDataStore.furnitureHours : "0.0");

			bLoaded = true;
		}
		return bLoaded;
	}

	/**
	 * Posts refreshScreen to the UI thread, because it touches views and may be triggered from
	 * another thread through Refreshable.
	 */
	@Override
	public void refresh() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
				refreshScreen();
			}
		});

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		// The activity reclaims currentActivity2 and logs module usage again each time a child
		// returns.
		GlobalDataStore.currentActivity2 = this;
		GlobalDataStore.checkInModuleUsage(21);

		if (titleView != null) {
			titleView.setFocusableInTouchMode(true);
			titleView.requestFocus();
		}

		// A single-module setup exits as soon as the screen opened with code 1101 returns 10. The
		// next check then also sees result 10 and finishes again with the same code.
		if (requestCode == 1101 && resultCode == 10 && GlobalDataStore.moduleCount == 1) {
			exitWithResult();
		}

		// Results 999 and 10 are passed up to the caller. Any other result triggers a refresh and
		// a grid update.
		if (resultCode == 999 || resultCode == 10) {
			activity.setResult(resultCode);
			activity.finish();
		} else {
			refreshScreen();
			try {
				// adapter is null if no refresh has bound one yet, for example when the location
				// failed to load. The catch then only logs a setup hint.
				adapter.items = appList;
				adapter.notifyDataSetChanged();
			} catch (Exception e) {
				Log.v("ZalvevelSQM", "Check if you have attached this location to a package");
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without a database or a logged-in user the screen closes before any layout is set.
		if (GlobalDataStore.database == null || GlobalDataStore.userGuid == null) {
			finish();
			return;
		}

		if (GlobalDataStore.useLargeLayout) {
			setContentView(R.layout.grid_dashboard_large);
		} else {
			setContentView(R.layout.grid_dashboard);
		}

		// gridView and activity must be set before loadDeviceInfo and refreshScreen, which both
		// use them.
		gridView = findViewById(R.id.gridview2);
		activity = this;

		loadDeviceInfo();
		GlobalDataStore.checkInModuleUsage(21);
		refreshScreen();
		GlobalDataStore.keepLoggedIn = true;
		GlobalDataStore.currentActivity2 = this;

		// Show the activity screen at most once per day
		if (shouldShowActivity) {
			SharedPreferences settings = getSharedPreferences("ZalvevelDEVICE", Context.MODE_PRIVATE);
			String lastActivityShown = settings.getString("LastActivityShown", "");

			Calendar now = Calendar.getInstance();
			SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
			String todaysDate = dateFormatter.format(now.getTime());
			shouldShowActivity = false;
			// The stored date is compared as a yyyy-MM-dd string. An empty value or any other
			// day's string means the screen is shown.
			if (lastActivityShown.length() == 0) {
				shouldShowActivity = true;
			} else {
				if (!lastActivityShown.equalsIgnoreCase(todaysDate)) {
					shouldShowActivity = true;
				}
			}
			if (shouldShowActivity) {
				SharedPreferences settings2 = getSharedPreferences("ZalvevelDEVICE", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = settings2.edit();
				// The date is committed before the screen starts, so another onCreate later the
				// same day skips it.
				editor.putString("LastActivityShown", todaysDate);
				editor.commit();
				Intent myIntent2 = new Intent(activity, CyKitActivityMain.class);
				myIntent2.putExtra("CalledFromKitMain", true);
				// Request code 1101 ties into the single-module exit check in onActivityResult.
				activity.startActivityForResult(myIntent2, 1101);
			}

		}

		Intent nfcIntent = getIntent();
		String action = nfcIntent.getAction();
		// When launched by an NDEF tag, the text is read and only logged.
		if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {
			String timesheet = NfcTimesheetHelper.readNdefText(nfcIntent);
			Log.v("ZalvevelSQM", "OnCreate: " + timesheet);
		}
		Staff.clearMobileStaff();

		// The auto logout timer starts after mobile staff are cleared.
		GlobalDataStore.startAutoLogoutTimer();

	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater mi = getMenuInflater(); mi.inflate(R.menu.menu,menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.v("ZalvevelSQM","onDestroy KM main");
		if(receiver!=null) {unregisterReceiver(receiver);}
		// The floating widget service is stopped whenever this activity is destroyed.
		this.stopService(new Intent(this, FloatingWidgetService.class));
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back is always consumed. pendingCount 999 returns 999, a single module asks for
		// confirmation before returning 10, and otherwise the screen just finishes.
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			if (GlobalDataStore.pendingCount == 999) {
				activity.setResult(999);
				finish();
			} else if (GlobalDataStore.moduleCount == 1) {
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
				alertDialog.setTitle("Exit");
				alertDialog.setMessage("Do you want to exit? ");
				alertDialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						exitWithResult();
					}
				});

				alertDialog.setNegativeButton("No", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

					}
				});

				alertDialog.show();
			} else {
				finish();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_main:
			case R.id.menu_reset:
			case R.id.menu_logout:
			case R.id.menu_stockcontrol:
			case R.id.menu_stockcontrol_consolidated:
				// These items are delegated to GlobalDataStore with request code 1101, so their
				// results come back through onActivityResult.
				GlobalDataStore.handleMenuClick(item.getItemId(), this, 1101);
				break;
			case R.id.menu_sync:
				Intent myIntent = new Intent(this, CySync.class);
				// Sync also uses 1101; a normal result there leads to a full refresh.
				startActivityForResult(myIntent, 1101);
				break;
			// Item id 3 loads the current location into a fresh LocationDetailStore before the
			// details screen opens. Its request code 3 gives no exit path on return, only a
			// refresh unless the result is 10 or 999.
			case 3:
				GlobalDataStore.currentRecordGuid = "00000000-0000-0000-0000-000000000000";
				GlobalDataStore.activityReady = false;
				GlobalDataStore.currentLocation = new LocationDetailStore();
				GlobalDataStore.currentLocation.loadLocation(GlobalDataStore.currentLocationGuid);
				Intent locationIntent = new Intent(activity, CyLocationDetails.class);
				activity.startActivityForResult(locationIntent, 3);
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// When PIN change is allowed, reset gets the full title and consolidated stock control is
		// hidden.
		if (GlobalDataStore.pinChangeAllowed) {
			MenuItem menuReset = menu.findItem(R.id.menu_reset);
			menuReset.setTitle(R.string.menu_resetfull);
			menu.findItem(R.id.menu_stockcontrol_consolidated).setVisible(false);
			menu.findItem(R.id.menu_logout).setVisible(false);
		}
		// Logout visibility is finally set by pinBypass, overriding the branch above. With
		// pinChangeAllowed true and pinBypass false, logout ends up visible.
		if (GlobalDataStore.pinBypass) {
			menu.findItem(R.id.menu_logout).setVisible(false);
		} else {
			menu.findItem(R.id.menu_logout).setVisible(true);
		}
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Counts distinct unread category 1 documents, limited to the current location only when
	 * locationDocsOnly is set. A failed query or parse returns 0.
	 */
	public static int getUnreadCategory1Count() {
		int unReadCount = 0;
		try {
			String sql = "";
			if (GlobalDataStore.locationDocsOnly) {
				sql = "SELECT COUNT(DISTINCT DocumentsForSite.DocumentGuid) AS DocUnReadCount FROM DocumentsForSite INNER JOIN Documents ON Documents.DocumentGuid = DocumentsForSite.DocumentGuid AND Documents.Category = 1 WHERE DocumentsForSite.LocationGuid = '" + GlobalDataStore.currentLocationGuid + "' AND DocumentsForSite.LookedAt = 'false' ";
			} else {
				sql = "SELECT COUNT(DISTINCT DocumentsForSite.DocumentGuid) AS DocUnReadCount FROM DocumentsForSite INNER JOIN Documents ON Documents.DocumentGuid = DocumentsForSite.DocumentGuid AND Documents.Category = 1 WHERE DocumentsForSite.LookedAt = 'false' ";
			}

			ArrayList unreadList = GlobalDataStore.database.query(sql);
			if (!unreadList.isEmpty()) {
				String sCount = ((Row) unreadList.get(0)).getValue("DocUnReadCount");
				if (sCount != null) unReadCount = Integer.parseInt(sCount);
			}

		} catch (Exception e) {
		}

		return unReadCount;

	}

	/**
	 * Same count for category 0 documents, but always limited to currentLocationGuid. Any failure
	 * returns 0.
	 */
	private int getUnreadCategory0Count() {

		int unReadCount = 0;
		try {

			String sql = "SELECT COUNT(DISTINCT DocumentsForSite.DocumentGuid) AS DocUnReadCount FROM DocumentsForSite INNER JOIN Documents ON Documents.DocumentGuid = DocumentsForSite.DocumentGuid AND Documents.Category = 0 WHERE DocumentsForSite.LocationGuid = '" + GlobalDataStore.currentLocationGuid + "' AND DocumentsForSite.LookedAt = 'false' ";
			ArrayList unreadList = GlobalDataStore.database.query(sql);
			if (!unreadList.isEmpty()) {
				String sCount = ((Row) unreadList.get(0)).getValue("DocUnReadCount");
				if (sCount != null) unReadCount = Integer.parseInt(sCount);
			}

		} catch (Exception e) {
		}

		return unReadCount;

	}

}
