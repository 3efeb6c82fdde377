/*
 * Lists the staff expected at the current location today and lets a user clock them in or out by
 * tapping an NFC tag while this screen is in front. loadStaffList builds one SQL query from
 * GlobalDataStore state and today's date and hands the rows to a fresh StaffListAdapter. It runs
 * again after a data refresh, after certain child results, after an accepted tag and after a staff
 * member is added. onCreate prepares the pending intent, filters and tech lists; onResume passes
 * them to foreground dispatch and onPause withdraws it, so tags arrive through onNewIntent. The
 * options menu adds staff by employee number and flips a download flag that is kept in shared
 * preferences.
 */
package com.zalvevel.kit;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.nfc.NfcAdapter;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Iterator;

import app.staff.Staff;

import app.util2.DateUtils;
import app.util2.NfcTimesheetHelper;
import app.util2.Refreshable;
import app.util2.Row;

import app.list2.BaseActivity;
import app.list2.StaffListAdapter;

import com.zalvevel.common.GlobalDataStore;

/**
 * Shows today's staff for the location held in GlobalDataStore.currentLocationGuid, handles Zalvevel NFC tags
 * while in the foreground, and offers menu actions to add a staff member by employee number and to
 * toggle the download flag.
 */
@SuppressWarnings("unchecked")
public class CyKitAttendanceList extends BaseActivity implements Refreshable {
	private ListView listView;
	private Activity activity;
	/**
	 * Rows from the most recent query. The add-staff dialog searches them for an employee number
	 * that is already listed before it queries the database.
	 */
	private ArrayList staffList = null;
	private StaffListAdapter adapter = null;
	/**
	 * The employee-number prompt from menu item 21, kept in a field so the OK, Cancel and focus
	 * listeners all act on the same instance.
	 */
	private Dialog dialog;
    /**
     * Null when the device has no NFC adapter; every NFC step below checks for this before use.
     */
    private NfcAdapter nfc;
    /**
     * Built once in onCreate and reused by each onResume when foreground dispatch is enabled.
     */
    private PendingIntent pendingIntent;
    private IntentFilter[] writeFiltersArray;
    private String[][] techListsArray;
    
	/**
	 * Reads the download flag from the "ZalvevelDEVICE" preferences, defaulting to false. Menu item
	 * 26 writes the same file and key.
	 */
	private void loadSettings(){
		SharedPreferences prefs = getSharedPreferences("ZalvevelDEVICE", Context.MODE_PRIVATE);
		boolean e = prefs.getBoolean(GlobalDataStore.downloadEnabledPrefKey, false);
		GlobalDataStore.downloadEnabled = e;
	}
	
	@Override
	public void onDataRefreshed() {
		// Posted to the UI thread because loadStaffList replaces the ListView adapter, which
		// Android allows only on that thread.
		runOnUiThread(new Runnable() {
			public void run() {
				loadStaffList();
			}
		});
	}
	
	public void loadStaffList(){
		String sql = "SELECT * FROM (";
		// The date part of an ISO timestamp. The SQL compares it against SUBSTR(x,0,11), which in
		// SQLite also returns the first ten characters, because start 0 counts as before the first
		// character. Dates in this year-month-day form sort correctly as plain strings.
		String sDate = DateUtils.getNowIso().substring(0,10);
		// First half of the UNION: staff tied to this location by a StaffLocationTrace period that
		// covers today, where a null or empty DurationEnd means the period is open-ended. These
		// rows carry MobileStaff 0. The text from getDayAbbrev is inserted unquoted, so SQL reads
		// it as a column and returns it as ContractedHrsForToday.
		sql += "SELECT UPPER(Staff.Name) AS Saman, Staff.EmployeeNumber, Staff.StaffGuid, Staff.Name, Staff.PinCode, X.StartTime, "+ DateUtils.getDayAbbrev() +" AS ContractedHrsForToday, X.EndTime, X.TimeSheetGuid, X.Rec_Status, StaffImages.Data AS StaffImage, Staff.PayPerHour AS StaffPayPerHour , 0 AS MobileStaff, X.RoleGuid AS TimeSheetRoleGuid, Lnk_StaffRoles.RoleGuid AS StaffRoleGuid FROM Staff LEFT OUTER JOIN StaffImages ON Staff.StaffGuid = StaffImages.StaffGuid AND StaffImages.Type = 0 INNER JOIN StaffLocationTrace ON StaffLocationTrace.StaffGuid = Staff.StaffGuid AND StaffLocationTrace.LocationGuid = '" + GlobalDataStore.currentLocationGuid + "' AND SUBSTR(DurationStart,0,11) <= '" + sDate + "' AND (DurationEnd IS NULL OR DurationEnd = '' OR SUBSTR(DurationEnd,0,11) >= '" + sDate + "')" ;
		// Subquery X keeps one row per staff member, the latest StartTime among today's timesheets
		// at this location. With a lone MAX aggregate, SQLite takes the other bare columns from
		// the row that holds that maximum. The LEFT JOIN keeps staff who have no timesheet today,
		// with the X columns left null.
		sql += "LEFT OUTER JOIN (SELECT StaffTimeSheet.StaffGuid, MAX(StaffTimeSheet.StartTime) AS StartTime, StaffTimeSheet.EndTime, StaffTimeSheet.TimeSheetGuid, StaffTimeSheet.Rec_Status, StaffTimeSheet.RoleGuid FROM StaffTimeSheet WHERE StaffTimeSheet.LocationGuid = '" + GlobalDataStore.currentLocationGuid + "' AND SUBSTR(StaffTimeSheet.CreatedFor,0,11) = '" + sDate + "' GROUP BY StaffTimeSheet.StaffGuid) X ON X.StaffGuid = Staff.StaffGuid ";
		// These INNER JOINs drop staff who have no role and repeat a person once for each role
		// they hold.
		sql += "INNER JOIN Lnk_StaffRoles ON Lnk_StaffRoles.StaffGuid = Staff.StaffGuid " ;
		sql += "INNER JOIN Ref_StaffRoles ON Ref_StaffRoles.RoleGuid = Lnk_StaffRoles.RoleGuid WHERE Staff.Rec_Status <> '5' ";
		// In PIN-change mode both halves are narrowed to the single staff member in
		// alternateUserGuid.
		if(GlobalDataStore.pinChangeAllowed == true){
			sql += " AND Staff.StaffGuid = '" + GlobalDataStore.alternateUserGuid + "'";
		}
		// Second half: staff named by Staff.getMobileStaff, whatever their location trace, marked
		// with MobileStaff 1. UNION removes only identical rows, so a person who qualifies for
		// both halves appears twice, once with 0 and once with 1.
		sql += "UNION SELECT UPPER(Staff.Name) AS Saman, Staff.EmployeeNumber, Staff.StaffGuid, Staff.Name, Staff.PinCode, X.StartTime, "+ DateUtils.getDayAbbrev() +" AS ContractedHrsForToday, X.EndTime, X.TimeSheetGuid, X.Rec_Status, StaffImages.Data AS StaffImage, Staff.PayPerHour AS StaffPayPerHour , 1 AS MobileStaff, X.RoleGuid AS TimeSheetRoleGuid, Lnk_StaffRoles.RoleGuid AS StaffRoleGuid FROM Staff LEFT OUTER JOIN StaffImages ON Staff.StaffGuid = StaffImages.StaffGuid AND StaffImages.Type = 0 ";
		sql += "LEFT OUTER JOIN (SELECT StaffTimeSheet.StaffGuid, MAX(StaffTimeSheet.StartTime) AS StartTime, StaffTimeSheet.EndTime, StaffTimeSheet.TimeSheetGuid, StaffTimeSheet.Rec_Status, StaffTimeSheet.RoleGuid FROM StaffTimeSheet WHERE StaffTimeSheet.LocationGuid = '" + GlobalDataStore.currentLocationGuid + "' AND SUBSTR(StaffTimeSheet.CreatedFor,0,11) = '" + sDate + "' GROUP BY StaffTimeSheet.StaffGuid) X ON X.StaffGuid = Staff.StaffGuid " ;
		sql += "INNER JOIN Lnk_StaffRoles ON Lnk_StaffRoles.StaffGuid = Staff.StaffGuid " ;
		sql += "INNER JOIN Ref_StaffRoles ON Ref_StaffRoles.RoleGuid = Lnk_StaffRoles.RoleGuid ";
		sql += "WHERE Staff.StaffTypeId = 1 AND Staff.StaffGuid In (" + Staff.getMobileStaff() + ")";
		if(GlobalDataStore.pinChangeAllowed == true){
			sql += " AND Staff.StaffGuid = '" + GlobalDataStore.alternateUserGuid + "' ";
		}
		// Wrapping the UNION lets ORDER BY 1 sort the combined rows by their first column, the
		// upper-cased name, which gives an order that ignores letter case.
		sql += ")";
		sql += " ORDER BY 1 ";
		
		// A failing query is logged and swallowed, and the adapter already on screen stays in
		// place.
		try{
			staffList = GlobalDataStore.database.query(sql);
			// The adapter is rebuilt for every result, so an empty result clears the rows on
			// screen.
			if(staffList != null){
				adapter = new StaffListAdapter(activity, staffList);	
				listView.setAdapter(adapter);
			}
		}catch(Exception e){
			Log.v("ZalvevelSQM", "LoadAttendanceList() - " + e.getMessage());
		}	
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent i) {
		super.onActivityResult(requestCode, resultCode, i);
		// Points the shared current-activity reference back at this screen whenever a child screen
		// returns. Results 13 and 113 both reload. Result 999 is set as this screen's own result
		// before it finishes, so the same code reaches its caller.
		GlobalDataStore.currentActivity2 = this;
		if (resultCode == 13) {
			loadStaffList();
		}else if(resultCode == 113) {
			loadStaffList();
		}else if (resultCode == 999) {
			activity.setResult(999);
			activity.finish();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.member_list);
		this.setTitle(getString(R.string.app_name) + " " + GlobalDataStore.locationAddress);
		activity = this;

		GlobalDataStore.checkInModuleUsage(108);

		listView = (ListView) findViewById(R.id.listRoot);
		GlobalDataStore.currentActivity2 = this;
		loadSettings();
		loadStaffList();

        // The NFC menu item and all dispatch calls depend on this returning non-null.
        nfc = NfcAdapter.getDefaultAdapter(this);
        if(nfc != null){
            if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {	// API 31+ requires an explicit mutability flag
                // SINGLE_TOP means a tag scanned while this screen is on top is delivered to this
                // same instance through onNewIntent instead of starting a new one.
                pendingIntent = PendingIntent.getActivity(this, 0,
                        new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_MUTABLE);
            }else{
                pendingIntent = PendingIntent.getActivity(this, 0,
                        new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
            }

            // Matches NDEF_DISCOVERED with any MIME type. addDataType declares a checked exception
            // for a malformed type, and that exception is ignored here.
            IntentFilter tech = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);
            try { tech.addDataType("*/*");} catch (Exception e) {}
            writeFiltersArray = new IntentFilter[] { tech};
            // Each inner array lists technologies that must all be present, and the outer array
            // ORs them, so a tag matches if it supports Ndef or NdefFormatable.
            techListsArray = new String[][] {new String[] {Ndef.class.getName()}, new String[] {NdefFormatable.class.getName()}};
        }
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		String currentDate = "";
		try{
			// If parsing fails, the date item below is added with an empty title.
			currentDate = DateUtils.formatDayMonthYear(DateUtils.parseDate(DateUtils.getNowIso()));
		}catch (ParseException e) {
			e.printStackTrace();
		}

		MenuItem itemCurrentDate = menu.add(Menu.NONE, 1, Menu.NONE, currentDate);
		// Item 1 is disabled, so it acts only as a date label in the action bar and never reaches
		// onOptionsItemSelected.
		itemCurrentDate.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		itemCurrentDate.setEnabled(false);

        // Item 2 exists only when NFC hardware is present.
        if(nfc != null){
            menu.add(Menu.NONE, 2, Menu.NONE, R.string.menu_nfc);
        }

		menu.add(Menu.NONE, 21, Menu.NONE, R.string.menu_AddStaffMember);
		menu.add(Menu.NONE, 26, Menu.NONE, R.string.menu_EnableDownload);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK ) {
			// Back finishes at once. When pendingCount equals 999 it first sets result 999, which
			// is the same value onActivityResult passes upward.
			if(GlobalDataStore.pendingCount == 999){
				activity.setResult(999);
			}
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

    @Override
    public void onNewIntent(Intent intent){
        super.onNewIntent(intent);

        if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction())) {
            // The tag's text is accepted only if NfcTimesheetHelper.isNfcRecord approves it;
            // anything else is only logged.
            String s = NfcTimesheetHelper.readNdefText(intent);
            if (NfcTimesheetHelper.isNfcRecord(s)) {
                Log.v("ZalvevelSQM", s);

                // The text is split on colons, and field 1 must equal "3". For a payload that
                // splits into [p, 3, g1, g2], checkInOut receives g1 and g2. If there is no field
                // 1, the caught exception leaves v false.
                String[] r = s.split(":");
                boolean v = false;
                try {
                    v = r[1].equals("3");
                }catch (Exception ignored){
                }

                if(v){
                    boolean check = NfcTimesheetHelper.checkInOut(r[2], r[3]);
                    // The list reloads only when checkInOut reports success.
                    if(check){
                        loadStaffList();
                    }
                }
            } else {
                Log.v("ZalvevelSQM", "Not a valid Zalvevel NFC Tag");
            }
        }

    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case 2:
                if(nfc != null){
                    // If NFC is turned off, the user is offered the wireless settings screen. If
                    // it is on, CyNFCStaffTagCreator is started with request code 1101.
                    if(!nfc.isEnabled()){
                        AlertDialog.Builder confirmationDialog = new AlertDialog.Builder(activity);
                        confirmationDialog.setTitle(R.string.s_NFCSettings);
                        confirmationDialog.setMessage(R.string.confirm_nfc_enable_nfc);
                        confirmationDialog.setPositiveButton(R.string.s_Settings, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                                Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                                startActivity(intent);
                            }
                        });

                        // An AlertDialog button closes the dialog by itself, so the empty listener
                        // only cancels.
                        confirmationDialog.setNegativeButton(R.string.s_Cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        });

                        confirmationDialog.create().show();
                    }else{
                        Intent startSharing= new Intent(activity, CyNFCStaffTagCreator.class);
                        activity.startActivityForResult(startSharing, 1101);
                    }
                }
			break;

			case 21:
				LayoutInflater li = LayoutInflater.from(activity);
				View promptsView = li.inflate(R.layout.dialog_search_by_employee_no, null);
				final EditText mUserInput = (EditText) promptsView.findViewById(R.id.txtValue);
				Button bOK = (Button) promptsView.findViewById(R.id.btnOK);
				Button bCancel = (Button) promptsView.findViewById(R.id.btnCancel);
				
				dialog = new Dialog(activity);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				
				TextView pinLabel = (TextView) promptsView.findViewById(R.id.lblPinTitle);
				pinLabel.setText(R.string.attendance_pin_title);
				
				dialog.setContentView(promptsView);
				
				// Forces the soft keyboard to appear as soon as the number field gains focus.
				mUserInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					public void onFocusChange(View v, boolean hasFocus) {
						if (hasFocus){
							dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
						}
					}
				});
	
				bOK.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v){
						// Lower-casing is needed for the SQL below, which compares against
						// LOWER(EmployeeNumber). The in-list check is case-insensitive anyway.
						String eId = mUserInput.getText().toString().trim().toLowerCase();
						boolean bFound = false;

						// An employee number that is already on screen blocks the database lookup,
						// so the same person is not added twice through this prompt.
						for(Iterator it = staffList.iterator(); it.hasNext();){
							Row r = (Row)it.next();
							if(r.getValue("EmployeeNumber") != null){
								if(r.getValue("EmployeeNumber").equalsIgnoreCase(eId)){
									bFound = true;
									break;
								}
							}
						}
						

						AlertDialog.Builder dlg = new AlertDialog.Builder(activity);
						dlg.setTitle(R.string.so_Search);
						
						if(bFound){
							dialog.cancel();
							dlg.setMessage(R.string.so_ExistingEmployeeNumber);
							dlg.setPositiveButton(R.string.s_Ok, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
								}
							});
						}else{
							// Quotes are doubled so the typed number cannot break out of the SQL literal
							String sql = "SELECT StaffGuid, Name FROM Staff WHERE StaffTypeId = 1 AND LOWER(EmployeeNumber) = '" + eId.replace("'", "''") + "' ";
							// StaffTypeId = 1 matches the filter of the mobile half of the list
							// query. If several staff share the number, only the first row is
							// offered.
							final ArrayList list = GlobalDataStore.database.query(sql);
							if(list.isEmpty()){
								// The prompt stays open when nothing is found, so the user can
								// correct the number.
								dlg.setMessage(R.string.so_NoEmployeeFound);
								dlg.setPositiveButton(R.string.s_Ok, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										
									}
								});
							}else{
								dialog.cancel();
								dlg.setMessage("Do you want to add " + ((Row)list.get(0)).getValue("Name") + " to the list?");
								dlg.setPositiveButton(R.string.s_Yes, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										// After the guid is registered as mobile staff, the list
										// is queried again so the addition shows up.
										Staff.addMobileStaff(((Row)list.get(0)).getValue("StaffGuid"));
										loadStaffList();
									}
								});
								dlg.setNegativeButton(R.string.s_No, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {

									}
								});
							}
						}
						// Every branch above sets a message on dlg, so one show call covers all of
						// them.
						dlg.show();
					}
				});
				
				bCancel.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v){
						dialog.cancel();
					}
				});
				dialog.show();
			break;
			
			case 26:
				// Toggles the flag, writes it synchronously with commit, then redraws the rows.
				// The menu title follows on the next onPrepareOptionsMenu.
				GlobalDataStore.downloadEnabled = !GlobalDataStore.downloadEnabled;

				SharedPreferences prefs = getSharedPreferences("ZalvevelDEVICE", Context.MODE_PRIVATE);
				SharedPreferences.Editor prefEditor = prefs.edit();
				prefEditor.putBoolean(GlobalDataStore.downloadEnabledPrefKey, GlobalDataStore.downloadEnabled);
				prefEditor.commit();
				if(adapter != null){
					adapter.notifyDataSetChanged();
				}
			break;	

		}
		// Each case breaks to here, so the superclass's return value is always the one reported.
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		
		// Item 21 is always added in onCreateOptionsMenu, so findItem never returns null here; it
		// is hidden in PIN-change mode.
		if(GlobalDataStore.pinChangeAllowed){
			menu.findItem(21).setVisible(false);
		}
		
		MenuItem download = menu.findItem(26);
		if(GlobalDataStore.downloadEnabled){
			download.setTitle(R.string.menu_DisableDownload);
		}else{
			download.setTitle(R.string.menu_EnableDownload);
		}
		
		// Returning true lets the menu be shown.
		return true;
	}


    @Override
    public void onPause(){
        super.onPause();

        if(nfc != null) {
            // Foreground dispatch may only be active while the activity is resumed, so it is
            // disabled here and enabled again in onResume.
            nfc.disableForegroundDispatch(activity);
        }
    }

    @Override
    protected void onResume(){
        super.onResume();

        if(nfc != null) {
            // Uses the pending intent, filters and tech lists built in onCreate.
            nfc.enableForegroundDispatch(activity, pendingIntent, writeFiltersArray, techListsArray);
        }
    }


}
