/*
 * Shows the staff timesheet screen for the location in GlobalDataStore.currentLocationGuid: a
 * staff list and a timesheet list that line up row for row and scroll together, both filled from
 * the local SQLite database. onCreate builds the layout, wires the fill and clear buttons, shows a
 * progress dialog and posts to loadHandler. loadHandler runs prepareDateRange and loadStaffList on
 * a background thread, and uiHandler then binds both adapters on the main thread. The fill and
 * clear buttons rewrite the highlighted day of every roster through saveTimesheet, which inserts,
 * updates, marks or deletes the StaffTimeSheet row according to the entry's breakMinutes and
 * overtimeMinutes values. The static helpers bindHoursCell, bindRoleCell and addTimesheetRows
 * share state through static fields, and much shared state, such as collectionStep, lives in
 * GlobalDataStore.
 */
package com.zalvevel.kit;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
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
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalvevel.common.CyNumberPicker;
import com.zalvevel.common.GlobalDataStore;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import app.list2.BaseActivity;
import app.list2.StaffListAdapter2;
import app.list2.StaffRoster;
import app.list2.TimeEntry;
import app.staff.Staff;
import app.util2.CommonUtils;
import app.util2.DateUtils;
import app.util2.Logger;
import app.util2.Row;

/**
 * Staff timesheet screen. It shows a staff list and a timesheet list scrolled together, with rows
 * loaded from the local database for the location in GlobalDataStore.currentLocationGuid. Loading runs on
 * a background thread behind a progress dialog.
 */
public class CyKitStaffMain extends BaseActivity {
    private ListView staffListView;
    private ListView timesheetListView;
	private Button fillButton;
	private Button clearButton;
	private LinearLayout extraHoursPanel;
	private Activity activity;
	private RelativeLayout contentPanel;
	private LinearLayout leftPanel;
	private TextView dateLabel;
	private TextView titleText;
	/**
	 * Row results of the staff query, including the totals row. They are bound to the staff list
	 * and also scanned for employee numbers in the mobile staff dialog.
	 */
	private ArrayList staffRecords = null;
	public StaffListAdapter2 staffAdapter = null;
	/**
	 * One StaffRoster per staffRecords row, built in the same order, so position n in both lists
	 * refers to the same staff member. It stays null until a load returns at least one record, and
	 * an empty result leaves the previous list in place.
	 */
	private ArrayList staffRows = null;
	public static String staffNameFilter = "";
	public static String staffCodeFilter = "";
	public static int pendingCount = 0;
	private StaffHoursAdapter rowAdapter = null;
	/**
	 * These two flags stop the two scroll listeners from bouncing positions back and forth. Each
	 * listener sets the other side's flag before it moves that list, and clears its own flag after
	 * every callback.
	 */
	private boolean suppressStaffScroll = false;
	private boolean suppressTimesheetScroll = false;
	/**
	 * Static role choice made through bindRoleCell. It is reset to null each time a cell is bound.
	 */
	public static String selectedRoleDescription = null;
	public static String selectedRoleGuid = null;
	/**
	 * Date of the week or day shown. prepareDateRange sets it and uiHandler prints it in the
	 * header.
	 */
	private Date selectedDate = null;
	private Date startDate = null;
	/**
	 * Latest timesheet day before today at this location. It is only overwritten when such a row
	 * exists, so an empty lookup keeps the previous value, which starts as null.
	 */
	private Date previousDate = null;
	/**
	 * A new dialog is assigned each time a reload starts. uiHandler or onDestroy dismisses
	 * whichever one is current.
	 */
	private ProgressDialog mDialog = null;
	private Dialog searchDialog = null;
    /**
     * Static values shared by every cell bound through bindHoursCell, so the most recent bind or
     * picker choice overwrites them for all cells.
     */
    static int pickedHour;
    static int pickedMinute;
    static int pickedTotalMinutes;
    static String maxHoursText = "";
    /**
     * Same object as activity, typed as this class. Inner listeners use it where "this" would
     * refer to the listener rather than the screen.
     */
    private CyKitStaffMain staffActivity = null;

    // Shows the warning for the fill (1) or clear (2) action
    private void showWarningDialog(int type) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        if (type == 1) {
            builder.setTitle(R.string.warning_title_fill);
        } else
            builder.setTitle(R.string.warning_title_clear);

        builder.setMessage(R.string.warning_message);
        builder.setPositiveButton(R.string.ok_text, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cykit_staff_main);
        // The title is built once from the locationAddress value held at creation time.
        this.setTitle("Staff - " + GlobalDataStore.locationAddress);

		activity = this;
        staffActivity = this;

		GlobalDataStore.checkInModuleUsage(102);
		GlobalDataStore.currentActivity2 = this;

		dateLabel = (TextView) findViewById(R.id.DateLabel);

		titleText = (TextView) findViewById(R.id.HeaderLabel);

		titleText.setText(getResources().getString(R.string.staff_main));

		leftPanel = (LinearLayout) findViewById(R.id.LeftColumn);
		// Both side panels start hidden. The orientation check below shows leftPanel in landscape
		// only when showSaturdaySunday is set, and the extra hours panel only when
		// enableStaffExtraHours is set.
		leftPanel.setVisibility(View.GONE);
		
		extraHoursPanel = (LinearLayout) findViewById(R.id.LeftColumnExtra);
		extraHoursPanel.setVisibility(View.GONE);

		contentPanel = (RelativeLayout) findViewById(R.id.MainContent);

		// Makes the staff list fit left-over space.
        if (!GlobalDataStore.isLandscapeOrientation(activity)) {
            GlobalDataStore.landscapeFlag = false;
			leftPanel.setVisibility(View.GONE);
            if (GlobalDataStore.showSaturdaySunday)
                titleText.setText(getResources().getString(R.string.staff_main_two_days));
			// The width is written into the panel's existing LayoutParams object: mobile_width in
			// portrait, mobile_width_land in landscape. onConfigurationChanged makes the same
			// choice again after rotation.
			LayoutParams lp = contentPanel.getLayoutParams();
            lp.width = (int) getResources().getDimension(R.dimen.mobile_width);
		} else {
            GlobalDataStore.landscapeFlag = true;
            if (GlobalDataStore.showSaturdaySunday)
                leftPanel.setVisibility(View.VISIBLE);
			LayoutParams lp = contentPanel.getLayoutParams();
            lp.width = (int) getResources().getDimension(R.dimen.mobile_width_land);
		}
		
		if (GlobalDataStore.enableStaffExtraHours) {
			extraHoursPanel.setVisibility(View.VISIBLE);
		} 

		staffListView = (ListView) findViewById(R.id.StaffListView);
		timesheetListView = (ListView) findViewById(R.id.StaffRowsView);

		fillButton = (Button) findViewById(R.id.fillBtn);
		clearButton = (Button) findViewById(R.id.clearBtn);

        // When hours come from attendance, both buttons stay hidden, and uiHandler also skips
        // re-enabling them in this mode.
        if (GlobalDataStore.populateHoursFromAttendance) {
            clearButton.setVisibility(View.GONE);
            fillButton.setVisibility(View.GONE);
        }

        // The names are compared exactly against "Saturday" and "Sunday", so the buttons are
        // hidden only when getDayName returns them in that form and showSaturdaySunday is off.
        String dayName = DateUtils.getDayName();
        // If the current date is not sunday or saturday, leave the filling buttons enabled 
        if ((dayName.equals("Saturday") || dayName.equals("Sunday")) && !GlobalDataStore.showSaturdaySunday) {
            clearButton.setVisibility(View.GONE);
            fillButton.setVisibility(View.GONE);
        }

		staffListView.setOnScrollListener(new OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				
				// Position and pixel offset are read from the list itself rather than from the
				// callback arguments. The offset is the top of the first child, which is zero or
				// negative when that row is partly scrolled off, and 0 when the list has no
				// children.
				final int position = staffListView.getFirstVisiblePosition();
				View item = staffListView.getChildAt(0);
				final int offset = (item == null) ? 0 : item.getTop();
				
				// Moving the timesheet list fires its own onScroll. Because suppressStaffScroll is
				// set first, that callback does not push the position back to this list, and it
				// clears the flag again when it runs.
				if (suppressTimesheetScroll == false) {
					suppressStaffScroll = true;
					timesheetListView.setSelectionFromTop(position, offset);
				}

				// Cleared after every callback, so a block set by the other listener lasts for one
				// callback only.
				suppressTimesheetScroll = false;
			}
		});

		// Mirrors the staff list listener, except that the staff list is moved in a Runnable
		// posted to its message queue instead of immediately.
		timesheetListView.setOnScrollListener(new OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				final int position = timesheetListView.getFirstVisiblePosition();
				View item = timesheetListView.getChildAt(0);
				final int offset = (item == null) ? 0 : item.getTop();
									
				if (suppressStaffScroll == false) {
					suppressTimesheetScroll = true;
					staffListView.post(new Runnable() {
						  @Override
						  public void run() {
						    staffListView.setSelectionFromTop(position, offset);
						  }
						});
				}

				suppressStaffScroll = false;
			}
		});

		fillButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// return if the staff rows are null
				if (staffRows == null)
					return;
				
				// reload the staff rows first
				loadStaffList();

				// check whether any staff already has entries on the selected day
				boolean breakAll = true;
				int lastDateIndex = 0;
				TimeEntry dl = null;
				
				// Scans every roster for its first day flagged highlighted (the selected day). lastDateIndex ends
				// up holding that position for the last roster scanned, and the same position is
				// then used for every roster below.
				for (StaffRoster st : (ArrayList<StaffRoster>)staffRows) {
					// Each roster restarts the index count. Once a roster is found whose
					// highlighted day blocks the fill, the loop breaks, and that index is kept.
					lastDateIndex = 0;
					dl = null;
					
					for (Object item : st.days) {
						TimeEntry dld = (TimeEntry) item;
						if (dld.highlighted) {
							dl = dld;
							break;
						}

						lastDateIndex++;
					}
					
					if (dl == null)
						continue;  
					
					// A highlighted day blocks the fill when it has already been saved
					// (saveTimesheet sets breakMinutes to 1 after saving) and either has minutes
					// or has an absent type (pendingMinutes other than -100). For example, a saved
					// day with 0 minutes and pendingMinutes -100 does not block.
					if (dl.breakMinutes == 1 && (dl.minutes > 0 || dl.pendingMinutes != -100)) {
						breakAll = false;
						break;
					}
				}
				
				// When nothing blocks, every roster's day at lastDateIndex is overwritten, unless
				// that day is locked.
				if (breakAll == true) { 
					for (StaffRoster st : (ArrayList<StaffRoster>)staffRows) {
						TimeEntry day = st.days.get(lastDateIndex);
						
						// skip locked days
						if (day.locked)
							continue;
						
						// The entry at index 8 supplies the values, and only when it has been
						// saved (breakMinutes 1). Every roster needs at least nine day entries, or
						// get throws IndexOutOfBoundsException inside this click handler.
						TimeEntry l = st.days.get(8);

						if (l.breakMinutes == 1) {
							day.minutes = l.minutes;
							day.blankIfZero = l.blankIfZero;
							day.contractedMinutes = l.contractedMinutes;
							day.pendingMinutes = l.pendingMinutes;
							day.role =  l.role;

							day.overtimeMinutes = CommonUtils.normalizeType(day.overtimeMinutes);
							// The copied blankIfZero flag is passed as isDelete, so when it is
							// true the save goes through the clear or delete branch of
							// saveTimesheet instead of insert or update.
							CyKitStaffMain.saveTimesheet(day, day.blankIfZero, 0);
						}
					}

					// The rows are reloaded from the database and the timesheet adapter is rebuilt
					// so that it shows the saved values. The staff list adapter is left as it is.
					loadStaffList();
					rowAdapter = new StaffHoursAdapter(staffActivity, staffRows);
					timesheetListView.setAdapter(rowAdapter);
				}
				// display warning pop-up, if required
				else {
					showWarningDialog(1);
				}	  
			}				
		});
		
		clearButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// return if the staff rows are null
				if (staffRows == null)
					return;
				
				// reload the staff rows first
				loadStaffList();

				// check whether any staff already has entries on the selected day
				boolean breakAll = true;
				int lastDateIndex = 0;
				TimeEntry dl = null;
				// Same blocking scan as in the fill handler: a saved highlighted day with minutes
				// or an absent type stops the clear and shows warning 2.
				for (StaffRoster st : (ArrayList<StaffRoster>)staffRows) {
					lastDateIndex = 0;
					dl = null;
					
					for (Object item : st.days) {
						TimeEntry dld = (TimeEntry) item;
						if (dld.highlighted) {
							dl = dld;
							break;
						}

						lastDateIndex++;
					}
					
					if (dl == null)
						continue;  
					
					if (dl.breakMinutes == 1 && (dl.minutes > 0 || dl.pendingMinutes != -100)) {
						breakAll = false;
						break;
					}
				}
				
				if (breakAll == true) { 
					for (StaffRoster st : (ArrayList<StaffRoster>)staffRows) {
						TimeEntry day = st.days.get(lastDateIndex);
						if (!day.locked) {
							// Clearing resets minutes to workedMinutes rather than zero, drops the
							// contracted minutes, and sets pendingMinutes to -100 so that
							// saveTimesheet writes a NULL AbsentTypeId.
							day.minutes = day.workedMinutes;
							day.contractedMinutes = 0;
							day.pendingMinutes = -100;
							day.role = "";
							day.overtimeMinutes = CommonUtils.normalizeType(day.overtimeMinutes);
							// isDelete is false here, so a day that has never been saved
							// (breakMinutes 0) gets a new row inserted with the cleared values.
							CyKitStaffMain.saveTimesheet(day, false, 0);
						}
					}

					loadStaffList();
					rowAdapter = new StaffHoursAdapter(staffActivity, staffRows);
					timesheetListView.setAdapter(rowAdapter);
				}
				else {
					showWarningDialog(2);
				}	   
			}				
		});

		// Every opening of the screen starts with collectionStep 1: buttons enabled and dates not
		// shifted back by a week.
		GlobalDataStore.collectionStep = 1;

        // Reads the download flag before the options menu is first prepared, because
        // onPrepareOptionsMenu picks the title of item 26 from it.
        loadDeviceSettings();

        // Not cancelable, so the screen stays blocked until uiHandler dismisses the dialog after
        // the background load.
        mDialog = new ProgressDialog(this);
        mDialog.setMessage(getResources().getString(R.string.please_wait_fill_data));
        mDialog.setIndeterminate(true);
        mDialog.setCancelable(false);
        mDialog.show();

        loadHandler.sendEmptyMessage(0);
	}

	/**
	 * Each message starts a new thread on which prepareDateRange, and through it loadStaffList,
	 * write the date and list fields. The thread then signals uiHandler, which reads those fields
	 * on the main thread.
	 */
	final Handler loadHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			Thread thread = new Thread(new Runnable() {
				public void run() {
                    prepareDateRange();
					uiHandler.sendEmptyMessage(0);
				}
			});
			thread.setPriority(Thread.MAX_PRIORITY);
			thread.start();	
		}
	};

	/**
	 * Runs on the main thread after a load. In collectionStep 1 the buttons are enabled, unless
	 * hours come from attendance; in any other step both are disabled.
	 */
	final Handler uiHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// Any exception from the button or label update is ignored, so the adapter binding
			// below still runs.
			try {
                if (GlobalDataStore.collectionStep != 1) {
                    fillButton.setEnabled(false);
                    clearButton.setEnabled(false);
                }
                else {
                    if (!GlobalDataStore.populateHoursFromAttendance) {
                        fillButton.setEnabled(true);
                        clearButton.setEnabled(true);
                    }
                }

                dateLabel.setText(getResources().getString(R.string.week_is_ending,
                        DateUtils.formatDateShort(selectedDate, false)));
            } catch (Exception e) {
            }

			// Adapters are replaced only when the query returned rows. On an empty or failed load,
			// the previous adapters and their data stay on screen.
			if (staffRecords != null) {
				if (!staffRecords.isEmpty()) {
					staffAdapter = new StaffListAdapter2(activity, staffRecords);
					staffListView.setAdapter(staffAdapter);

					rowAdapter = new StaffHoursAdapter(staffActivity, staffRows);
					timesheetListView.setAdapter(rowAdapter);
				}
			}
			
			// The dialog is dismissed only while the activity is not finishing. onDestroy handles
			// the finishing case.
			if (activity.isFinishing() == false) {
				if (mDialog.isShowing())
					mDialog.dismiss();	
			}
		}
	};

	private void loadDeviceSettings() {
        // When the key has never been written, getBoolean returns false, so downloads start
        // disabled.
        SharedPreferences devicePrefs = this.getSharedPreferences("ZalvevelDEVICE", Context.MODE_PRIVATE);

        GlobalDataStore.downloadEnabled = devicePrefs.getBoolean(GlobalDataStore.downloadEnabledKey, false);
	}

	/**
	 * Builds a single UNION query of three SELECTs with matching columns. The first takes staff
	 * traced to the current location and not in the mobile staff list (MobileStaff 0). The second
	 * takes type 1 staff in the mobile list, whatever their location trace (MobileStaff 1). The
	 * third adds one totals row (MobileStaff -1). The inner joins on roles yield one row per
	 * linked role. PayPerHour falls back to the role's Rate when the staff value is NULL, '0.0000'
	 * or empty.
	 */
	private void loadStaffList() {

		// Mobile
		String mobileStaffOthers = "SELECT UPPER(Staff.Name) AS Saman, Staff.EmployeeNumber, Staff.StaffGuid, "
				+ "Staff.Name, Mo, Tu, We, Th, Fr, Sa, Su, "
				+ "DurationStart, (SELECT COUNT(1) FROM StaffImages WHERE Type = 1 AND StaffGuid = Staff.StaffGuid ) AS docCount, DurationEnd, Staff.PinCode, "
				+ "StaffImages.Data AS StaffImage, Lnk_StaffRoles.RoleGuid, "
				+ "Ref_StaffRoles.Description AS RoleDescription,  CASE WHEN (Staff.PayPerHour IS NULL OR Staff.PayPerHour = '0.0000' OR Staff.PayPerHour = '') THEN Ref_StaffRoles.Rate ELSE Staff.PayPerHour END AS PayPerHour , "
				+ "Ex.Hours AS ExtraHours, Ex.Rec_Id AS ExtraHrRecId , Training.StaffGuid AS TrainingPresent, 0 AS MobileStaff, Staff.StaffTypeId "
				+ "FROM Staff LEFT OUTER JOIN StaffImages ON Staff.StaffGuid = StaffImages.StaffGuid AND StaffImages.Type = 0 "
				+ "LEFT OUTER JOIN (SELECT DISTINCT StaffGuid FROM StaffTraining WHERE StaffTraining.Rec_Status <> '5') Training ON Staff.StaffGuid = Training.StaffGuid "
				+ "INNER JOIN Lnk_StaffRoles ON Lnk_StaffRoles.StaffGuid = Staff.StaffGuid "
				+ "INNER JOIN Ref_StaffRoles ON Ref_StaffRoles.RoleGuid = Lnk_StaffRoles.RoleGuid "
                + "INNER JOIN StaffLocationTrace ON StaffLocationTrace.StaffGuid = Staff.StaffGuid AND StaffLocationTrace.LocationGuid = '" + GlobalDataStore.currentLocationGuid + "' "
				+ "LEFT OUTER JOIN Lnk_StaffLocationExtraHours Ex ON Ex.LocationGuid = '" + GlobalDataStore.currentLocationGuid + "' AND Ex.StaffGuid = Staff.StaffGuid "
				+ "WHERE Staff.Rec_Status <> '5' "
				+ "AND Staff.StaffGuid NOT IN ("
				+ Staff.getMobileStaff()
				+ ") "
				+ (GlobalDataStore.pinChangeAllowed ? (" AND Staff.StaffGuid = '" + GlobalDataStore.alternateUserGuid + "'") : "");

		// Mobile staff get a duration running from yesterday to today, taken from
		// DateUtils.nowPlusDays, instead of their stored DurationStart and DurationEnd.
		String mobileStaffRecords = "UNION SELECT UPPER(Staff.Name) AS Saman, Staff.EmployeeNumber, Staff.StaffGuid, "
				+ "Staff.Name, Mo, Tu, We, Th, Fr, Sa, Su, "
				+ "'"
				+ DateUtils.nowPlusDays(-1)
				+ "' AS DurationStart, "
				+ "(SELECT COUNT(1) FROM StaffImages WHERE Type = 1 AND StaffGuid = Staff.StaffGuid ) AS docCount, "
				+ "'"
				+ DateUtils.nowPlusDays(0)
				+ "' AS DurationEnd, "
				+ "Staff.PinCode, "
				+ "StaffImages.Data AS StaffImage, Lnk_StaffRoles.RoleGuid, "
				+ "Ref_StaffRoles.Description AS RoleDescription,  CASE WHEN (Staff.PayPerHour IS NULL OR Staff.PayPerHour = '0.0000' OR Staff.PayPerHour = '') THEN Ref_StaffRoles.Rate ELSE Staff.PayPerHour END AS PayPerHour , "
				+ "Ex.Hours AS ExtraHours, Ex.Rec_Id AS ExtraHrRecId , Training.StaffGuid AS TrainingPresent, 1 AS MobileStaff, Staff.StaffTypeId "
				+ "FROM Staff LEFT OUTER JOIN StaffImages ON Staff.StaffGuid = StaffImages.StaffGuid AND StaffImages.Type = 0 "
				+ "LEFT OUTER JOIN (SELECT DISTINCT StaffGuid FROM StaffTraining WHERE StaffTraining.Rec_Status <> '5') Training ON Staff.StaffGuid = Training.StaffGuid "
				+ "INNER JOIN Lnk_StaffRoles ON Lnk_StaffRoles.StaffGuid = Staff.StaffGuid "
				+ "INNER JOIN Ref_StaffRoles ON Ref_StaffRoles.RoleGuid = Lnk_StaffRoles.RoleGuid "
				+ "LEFT OUTER JOIN Lnk_StaffLocationExtraHours Ex ON Ex.LocationGuid = '" + GlobalDataStore.currentLocationGuid + "' AND Ex.StaffGuid = Staff.StaffGuid "
				+ "WHERE Staff.StaffTypeId = 1 "
				+ "AND Staff.StaffGuid IN ("
				+ Staff.getMobileStaff()
				+ ")"
				+ (GlobalDataStore.pinChangeAllowed ? (" AND Staff.StaffGuid = '" + GlobalDataStore.alternateUserGuid + "' ") : "");


		// The totals row sorts by the name key 'ZZZ', which puts it after every upper-cased staff
		// name that compares lower. The trailing ")" closes the derived table opened in
		// sqlRecords.
		String totalsRecord = " UNION " + " SELECT UPPER('Zzz') AS Saman,'' AS EmployeeNumber, '' AS StaffGuid, 'Total' AS Name, " +
				"0 AS Mo, 0 AS Tu, 0 AS We, 0 AS Th, 0 AS Fr, 0 AS Sa, 0 AS Su, " + "'2015-12-15T00:00:00.000+0000' AS DurationStart, " + "0 AS docCount, " + "'2015-12-15T00:00:00.000+0000' AS DurationEnd, "
				+ "'' AS PinCode, " + "'' AS StaffImage, '' AS RoleGuid, " + "'' AS RoleDescription,  '' AS PayPerHour , "
				+ "0 AS ExtraHours, '' AS ExtraHrRecId , 0 AS TrainingPresent, -1 AS MobileStaff, -1 AS StaffTypeId "  + ")";

		// ORDER BY 1 sorts on the upper-cased name, so staff come out alphabetically, independent
		// of letter case.
		String sqlRecords = "SELECT * FROM (" + mobileStaffOthers + mobileStaffRecords + totalsRecord + " ORDER BY 1 " ;
		
		try {
			// If the query throws, the catch below logs the message and both lists keep their
			// earlier values.
			staffRecords = GlobalDataStore.database.queryList(sqlRecords);
			
			if (!staffRecords.isEmpty()) {
				staffRows = new ArrayList();
				
				// Build the previous date here
				
				String currentDate = DateUtils.getNowIso().substring(0, 10);
				// SQLite's SUBSTR(x,0,11) returns the first 10 characters, so the comparison is on
				// the yyyy-MM-dd part. The query finds the latest timesheet day strictly before
				// today at this location.
				String prevDateSql = "SELECT DISTINCT CreatedFor FROM StaffTimeSheet WHERE LocationGuid = '" + GlobalDataStore.currentLocationGuid
						+ "' AND Rec_Status <> '5' AND SUBSTR(CreatedFor,0,11) < '" + currentDate + "' ORDER BY CreatedFor DESC LIMIT 1";			
				ArrayList list = GlobalDataStore.database.queryList(prevDateSql);
				
				if (!list.isEmpty()) {
					Row oInfo = (Row)list.get(0);
					String temp = oInfo.getValue("CreatedFor");
					if (temp != null)
						previousDate = DateUtils.parseDateOnly(temp.substring(0, 10));
				}
				
				for (Row oInfo : (ArrayList<Row>)staffRecords) {
					// Each roster is built from the startDate set by the most recent
					// prepareDateRange. When a button reload runs, the dates from the last full
					// load are reused.
					StaffRoster oSt = new StaffRoster(oInfo, startDate, previousDate);
					staffRows.add(oSt);
				}
				
				
			}    

		} 
		catch (Exception e) {
			Log.v("ZalvevelSQM", "Load Staff list - " + e.getMessage());
		}
	}

	// Prepare the date range, then load the staff list
	private void prepareDateRange() {
		try {
            selectedDate = DateUtils.parseDate(DateUtils.getAdjustedDate());
			startDate = DateUtils.parseDate(DateUtils.addDaysFormatted(DateUtils.formatIso(selectedDate), -4));
			if (GlobalDataStore.collectionStep != 1) {
				selectedDate = DateUtils.parseDate(DateUtils.addDaysFormatted(DateUtils.formatIso(selectedDate), -7));	
				startDate = DateUtils.parseDate(DateUtils.addDaysFormatted(DateUtils.formatIso(startDate), -7));	
			}
			
			// Only startDate is truncated to midnight. selectedDate keeps any time part that
			// getAdjustedDate returns.
			startDate = DateUtils.truncateToDay(startDate);
			GlobalDataStore.validatedAt = DateUtils.truncateToDay(new Date());
		} catch (ParseException e) {
			e.printStackTrace();
		}
        loadStaffList();
	}

    // Shows the worked hours of a timesheet cell and, where allowed, lets them be edited
    public static void bindHoursCell(View convertView, TimeEntry oInfo, int position, Activity activity) {
        RelativeLayout hoursLayout = (RelativeLayout) convertView.findViewById(R.id.timeSheetLayoutHours);
        hoursLayout.setVisibility(View.VISIBLE);

        TextView hoursLabel = (TextView) convertView.findViewById(R.id.timeSheetLabel);

        // Set the original hours
        int initialTotalMinutes = oInfo.workedMinutes;
        pickedTotalMinutes = initialTotalMinutes;
        pickedHour = initialTotalMinutes/60;
        pickedMinute = initialTotalMinutes%60;
        String fr = pickedHour + ":" + String.format("%02d", pickedMinute);
        hoursLabel.setText(activity.getString(R.string.act) + " " + fr);

        // If the hours are customizable, enable the hours select
        if (GlobalDataStore.mobileStaffContractHours && !GlobalDataStore.populateHoursFromAttendance && position == 1) {
            ImageView editIcon = (ImageView) convertView.findViewById(R.id.editHrs);
            TextView contractLabel = (TextView) convertView.findViewById(R.id.timeSheetLabel1);
            editIcon.setVisibility(View.VISIBLE);
            contractLabel.setVisibility(View.VISIBLE);

            int contractedTotalMinutes = oInfo.paidMinutes;
            maxHoursText = (contractedTotalMinutes / 60) + ":" + String.format("%02d", contractedTotalMinutes % 60);
            contractLabel.setText(activity.getString(R.string.contsacters) + " " + maxHoursText);

            hoursLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LayoutInflater li = LayoutInflater.from(activity);

                    // A fresh picker layout and dialog are inflated on every tap. The hoursLayout
                    // variable inside refers to the dialog's own layout, not the cell's layout.
                    View layout = li.inflate(R.layout.number_picker2, null);

                    final CyNumberPicker picker = (CyNumberPicker) layout.findViewById(R.id.months_picker);
                    Button ok = (Button) layout.findViewById(R.id.ok);
                    Button cancel = (Button) layout.findViewById(R.id.cancel);
                    Button zalvevelLogoBorderless1 = (Button) layout.findViewById(R.id.zalvevelLogoBorderless1);
                    RelativeLayout hoursLayout = (RelativeLayout) layout.findViewById(R.id.timeSheetLayoutHours);
                    TextView hLbl = (TextView) layout.findViewById(R.id.timeSheetLabel);
                    TextView hLbl1 = (TextView) layout.findViewById(R.id.timeSheetLabel1);
                    zalvevelLogoBorderless1.setVisibility(View.GONE);
                    hoursLayout.setVisibility(View.VISIBLE);
                    hLbl.setVisibility(View.GONE);
                    hLbl1.setVisibility(View.VISIBLE);
                    hLbl1.setText(activity.getString(R.string.contsacters) + " " + (oInfo.paidMinutes / 60) + ":" + String.format("%02d", oInfo.paidMinutes % 60));


                    final Dialog dialog = new Dialog(activity);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    TextView titleText = (TextView) layout.findViewById(R.id.TitleLabel);
                    titleText.setText(activity.getString(R.string.hrs_picker_title));
                    picker.setHeader("");
                    dialog.setContentView(layout);

                    picker.setLength("2,2");
                    picker.setType(true);
                    picker.setTimeFormat(true);
                    if (GlobalDataStore.exactMinuteTimesheet) {
                        picker.setTimeEntry(true);
                    }
                    // The picker starts from the stored workedMinutes, not from any earlier pick.
                    picker.setHour(oInfo.workedMinutes / 60);
                    picker.setMinute(oInfo.workedMinutes % 60);

                    ok.setOnClickListener(new OnClickListener() {
                        public void onClick(View v) {
                            pickedHour = picker.getHour();
                            pickedMinute = picker.getMinute();

                            // Only totals strictly above paidMinutes are rejected. With
                            // paidMinutes 450, 8:00 (480) is rejected and pickedTotalMinutes falls
                            // back to workedMinutes, while 7:30 (450) is accepted.
                            pickedTotalMinutes = pickedHour * 60 + pickedMinute;
                            if (pickedTotalMinutes > oInfo.paidMinutes) {
                                pickedTotalMinutes = oInfo.workedMinutes;
                                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                                builder.setTitle(R.string.exceed_title);
                                builder.setMessage(R.string.exceed_lbl);
                                builder.setPositiveButton(R.string.ok_text, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                    }
                                });
                                // The alert opens over the picker, which stays open so the user
                                // can choose again.
                                builder.show();
                            } else {
                                String fr = pickedHour + ":" + String.format("%02d", pickedMinute);
                                // Updates the cell's label captured from the outer method and
                                // closes the picker. The choice stays in the static fields;
                                // nothing is written to the database here.
                                hoursLabel.setText(activity.getString(R.string.act) + " " + fr);
                                dialog.cancel();
                            }
                        }
                    });
                    cancel.setOnClickListener(new OnClickListener() {
                        public void onClick(View v) {
                            dialog.cancel();
                        }
                    });

                    dialog.show();
                }

            });
        }
    }

    // Shows the role of a timesheet cell and lets it be changed by role code or reset to the default role
    public static void bindRoleCell(View convertView, TimeEntry oInfo, Activity activity) {
        selectedRoleDescription = null;
        selectedRoleGuid = null;

        RelativeLayout roleLayout = (RelativeLayout) convertView.findViewById(R.id.timeSheetLayoutRole);
        roleLayout.setVisibility(View.VISIBLE);

        TextView roleLabel = (TextView) convertView.findViewById(R.id.timeSheetRole);
        // The role text shown comes from sourceGuid, the same field that saveTimesheet writes to
        // RoleDescription.
        roleLabel.setText("Role - " + oInfo.sourceGuid);

        // roleLayout1 holds the display row and roleLayout2 the code entry row. Edit, clear and a
        // successful search switch between the two.
        final RelativeLayout roleLayout1 = (RelativeLayout) convertView.findViewById(R.id.timeSheetLayoutRole1);
        final RelativeLayout roleLayout2 = (RelativeLayout) convertView.findViewById(R.id.timeSheetLayoutRole2);
        final View editLabel = (ImageView) convertView.findViewById(R.id.editRole);
        final ImageView undoLabel = (ImageView) convertView.findViewById(R.id.deleteRole);
        final TextView searhcCode = (TextView) convertView.findViewById(R.id.searchCode);
        final View searchRole = (ImageView) convertView.findViewById(R.id.searchRole);
        final View clearRole = (ImageView) convertView.findViewById(R.id.clearRole);

        editLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searhcCode.setText("");
                searhcCode.setTextColor(Color.BLACK);
                searhcCode.setError(null);
                roleLayout1.setVisibility(View.GONE);
                roleLayout2.setVisibility(View.VISIBLE);
                searhcCode.requestFocus();

                // The keyboard is requested through the input service of
                // GlobalDataStore.currentActivity2, which onCreate and onActivityResult set to
                // this screen.
                InputMethodManager imm = (InputMethodManager) GlobalDataStore.currentActivity2.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(searhcCode, InputMethodManager.SHOW_IMPLICIT);
            }
        });

        clearRole.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                searhcCode.setText("");
                searhcCode.setTextColor(Color.BLACK);
                roleLayout1.setVisibility(View.VISIBLE);
                roleLayout2.setVisibility(View.GONE);
            }
        });

        // The default role guid comes from timeSheetGuid and its description from staffGuid.
        // saveTimesheet writes timeSheetGuid to DefaultRoleGuid. The equals call below needs
        // timeSheetGuid to be non-null.
        final String defaultRoleGuid = oInfo.timeSheetGuid;
        final String defaultRoleDescription = oInfo.staffGuid;

        // Displays the undo button when the default role and current role are not matching
        if (!defaultRoleGuid.equals(oInfo.guid)) {
            // Undo is offered only when the entry's current role guid differs from the default
            // role guid.
            undoLabel.setVisibility(View.VISIBLE);
        } else
            undoLabel.setVisibility(View.GONE);

        // Handles the click event for the undo button
        undoLabel.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Undo only changes the static selection and the label back to the default; the
                // entry itself is not modified here.
                undoLabel.setVisibility(View.GONE);
                selectedRoleDescription = defaultRoleDescription;
                selectedRoleGuid = defaultRoleGuid;
                roleLabel.setText("Role - " + defaultRoleDescription);
            }
        });

        // Looks up the entered role code and warns when no role matches
        searchRole.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String value = searhcCode.getText().toString();
                // Loads every non-void role on each search. Void is compared with the text
                // 'false'.
                String roleSql = "SELECT RoleGuid, Description, RoleCode AS Code FROM Ref_StaffRoles WHERE Void = 'false' ";
                ArrayList records = GlobalDataStore.database.queryList(roleSql);

                for (Object record : records) {
                    // This Row is a local variable of the listener and is separate from the
                    // TimeEntry parameter of the same name.
                    Row oInfo = (Row) record;
                    String temp = oInfo.getValue("Code");

                    // The entered text is compared case-insensitively but without trimming, and
                    // the first role whose code matches wins.
                    if (temp != null && temp.equalsIgnoreCase(value)) {

                        // Revise the role details in the tile and undo button
                        selectedRoleDescription = oInfo.getValue("Description");
                        selectedRoleGuid = oInfo.getValue("RoleGuid");
                        roleLayout1.setVisibility(View.VISIBLE);
                        roleLayout2.setVisibility(View.GONE);
                        undoLabel.setVisibility(View.VISIBLE);
                        roleLabel.setText("Role - " + selectedRoleDescription);
                        searhcCode.setError(null);
                        searhcCode.setTextColor(Color.BLACK);
                        return;
                    }
                }

                // When no code matches, the search row stays open and a validation alert is shown.
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(R.string.validate_title);
                builder.setMessage(R.string.role_validate);
                builder.setPositiveButton(R.string.ok_text, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
                builder.show();
            }
        });
    }

    // Adds all the timesheet rows from the sqlite table for the specific staff guid
	public static void addTimesheetRows(LinearLayout timesheetContainer, String staffGuid, Date date, Context context) {
		DateFormat sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
		String dayText = new SimpleDateFormat("yyyy-MM-dd").format(date);
		String sql = "SELECT TimeSheetGuid, RoleDescription, StartTime, EndTime, HoursWorked FROM StaffTimeSheet WHERE StaffGuid = '" + staffGuid
				+ "' AND LocationGuid = '" + GlobalDataStore.currentLocationGuid + "' " + "AND SUBSTR(CreatedFor,0,11) = '" + dayText + "' "
				+ "AND (StartTime IS NOT NULL AND StartTime != '') ORDER BY StaffTimeSheet.StartTime ";

		ArrayList records = GlobalDataStore.database.queryList(sql);

		if (records.size() > 0)
			timesheetContainer.setVisibility(View.VISIBLE);

		// The "Z" pattern formats the current instant in the formatter's default zone, so
		// zoneOffset holds the device's current offset, such as "+0100", whatever zone the
		// Calendar uses.
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.getDefault());
		Date currentTimeZone = cal.getTime();
		SimpleDateFormat offsetFormat = new SimpleDateFormat("Z");
		String zoneOffset = offsetFormat.format(currentTimeZone);

		LayoutInflater mInflater = LayoutInflater.from(context);
		for (Object obj : records) {
			Row info = (Row) obj;
			View view = mInflater.inflate(R.layout.row_timesheet_time, null);

			TextView startText = (TextView) view.findViewById(R.id.startTime);
			TextView endText = (TextView) view.findViewById(R.id.endTime);
			TextView workedText = (TextView) view.findViewById(R.id.workTime);

			LinearLayout timeLayout = (LinearLayout) view.findViewById(R.id.rowLayout);

			String startTime = info.getValue("StartTime");
			if (startTime != null && startTime.length() > 5) {
				// The stored offset is cut off at '+', or at the last '-' when there is no '+'
				// past position 1, and the device offset is appended. The clock time is then read
				// as local time. Strings of five characters or fewer are left unchanged.
				startTime = startTime.substring(0, startTime.indexOf('+')>1?startTime.indexOf('+'):startTime.lastIndexOf('-'))
						+ zoneOffset;
			}

			// Same offset replacement as for StartTime. For example, a value ending
			// "09:30:00+0000" on a device at +0100 becomes "09:30:00+0100" and is shown as 09:30.
			String endTime = info.getValue("EndTime");
			if (endTime != null && endTime.length() > 5) {
				endTime = endTime.substring(0, endTime.indexOf('+')>1?endTime.indexOf('+'):endTime.lastIndexOf('-'))
						+ zoneOffset;
			}

			// The texts are cleared first, so a row whose times fail to parse is still added, with
			// blank fields.
			startText.setText("");
			endText.setText("");
			workedText.setText("");

			try {
				Date startClock = null;
				Date endClock = null;

				if (startTime != null && startTime.length() > 0) {
					// Each time is formatted to HH:mm and parsed back, which puts both values on
					// the same epoch day, so the difference covers only the time of day.
					String formatted = sdf.format(DateUtils.parseDate(startTime));
					startText.setText(formatted);
					startClock = sdf.parse(formatted);
				}

				if (endTime != null && endTime.length() > 0) {
					String formatted = sdf.format(DateUtils.parseDate(endTime));
					endText.setText(formatted);
					endClock = sdf.parse(formatted);
				}

				if (endClock != null && startClock != null) {

					// The difference is formatted as a UTC HH:mm clock, so 5,400,000 ms shows as
					// "01:30".
					long diff = DateUtils.millisBetween(endClock, startClock);
					DateFormat formatter = new SimpleDateFormat("HH:mm", java.util.Locale.US);
					formatter.setTimeZone(TimeZone.getTimeZone("UTC"));

					workedText.setText(formatter.format(new Date(diff)));
				} else {
					// When either time is missing, the time layout inside the row is hidden, but
					// the row is still added to the container.
					timeLayout.setVisibility(View.GONE);
				}
			} catch (ParseException e) {
				e.printStackTrace();
			}
			timesheetContainer.addView(view);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Makes this screen the current activity again, so bindRoleCell's keyboard request goes to
		// it after a child screen returns.
		GlobalDataStore.currentActivity2 = this;

			// Result 999 is passed on to this screen's caller and the screen closes. Result 13
			// only redraws the existing adapters. Result 113 reloads the lists on the main thread
			// and rebuilds both adapters.
			if (resultCode == 999) {
				activity.setResult(999);
				activity.finish();
			} else if (resultCode == 13) {
				if (staffAdapter != null) {
					staffAdapter.notifyDataSetChanged();
				}

				if (rowAdapter != null) {
					rowAdapter.notifyDataSetChanged();
				}
			}
			else if (resultCode == 113) {
				
				
				// Unlike the startup load, this reload runs synchronously on the main thread and
				// reuses the current startDate and previousDate.
				loadStaffList();
				
				if (staffRows != null) {
					rowAdapter = new StaffHoursAdapter(this, staffRows);
					timesheetListView.setAdapter(rowAdapter);
				}
				
				if (staffRows != null) {
					rowAdapter = new StaffHoursAdapter(this, staffRows);
					timesheetListView.setAdapter(rowAdapter);
				}
				
				if (staffRecords != null) {
					staffAdapter = new StaffListAdapter2(activity, staffRecords);
					staffListView.setAdapter(staffAdapter);
				}
			}
		
	}


	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Repeats onCreate's orientation layout. In landscape the title goes back to staff_main;
		// in portrait with showSaturdaySunday it switches to the two-day title.
		if (GlobalDataStore.isLandscapeOrientation(this)) {
            GlobalDataStore.landscapeFlag = true;
			titleText.setText(getResources().getString(R.string.staff_main));
            if (GlobalDataStore.showSaturdaySunday)
                leftPanel.setVisibility(View.VISIBLE);
            LayoutParams lp = contentPanel.getLayoutParams();
            lp.width = (int) getResources().getDimension(R.dimen.mobile_width_land);
		} else {
            GlobalDataStore.landscapeFlag = false;
            leftPanel.setVisibility(View.GONE);
            if (GlobalDataStore.showSaturdaySunday)
                titleText.setText(getResources().getString(R.string.staff_main_two_days));
			LayoutParams lp = contentPanel.getLayoutParams();
            lp.width = (int) getResources().getDimension(R.dimen.mobile_width);
		}
		
		// Existing rows are redrawn after the width and landscapeFlag change.
		if (rowAdapter != null) {
			rowAdapter.notifyDataSetChanged();
		}
	}

    // Saves the current time sheet details. Based on the parameters, delete or update existing details 
	public static void saveTimesheet(TimeEntry oInfo, boolean isDelete, int rosterType) {

		ContentValues updateValues = new ContentValues();

		try {
			updateValues.put("StaffGuid", oInfo.name);
			updateValues.put("LocationGuid", GlobalDataStore.currentLocationGuid);

            // In attendance mode HoursWorked is left out, so an update keeps the stored value and
            // an insert leaves the column unset.
            if (!GlobalDataStore.populateHoursFromAttendance)
                updateValues.put("HoursWorked", String.valueOf(oInfo.minutes));
            updateValues.put("HoursOffSick", String.valueOf(oInfo.contractedMinutes));
			updateValues.put("HoursHoliday", "0");
            // -100 marks "no absent type" and becomes NULL. lastMinutes uses the same value for
            // NonProductiveTypeID below.
            if (oInfo.pendingMinutes == -100)
                updateValues.putNull("AbsentTypeId");
            else
                updateValues.put("AbsentTypeId", String.valueOf(oInfo.pendingMinutes));

			updateValues.put("AbsentNote", oInfo.role);

            updateValues.put("UpdatedOn", DateUtils.getNowIso());
            updateValues.put("ContractHoursPerDay", String.valueOf(oInfo.workedMinutes));
            updateValues.put("ContractHoursPerDayEx", String.valueOf(rosterType));

            if (oInfo.lastMinutes == -100)
                updateValues.putNull("NonProductiveTypeID");
            else
                updateValues.put("NonProductiveTypeID", String.valueOf(oInfo.lastMinutes));

            updateValues.put("NonProductiveHours", oInfo.adjustment);
            updateValues.put("RoleGuid", oInfo.guid);
            updateValues.put("RoleDescription", oInfo.sourceGuid);

			// When approval is required, every save resets the approval flag and clears the
			// approver.
			if (GlobalDataStore.timesheetRequireApproval) {
				updateValues.put("IsTimesheetApproved", 0);
                updateValues.putNull("TimesheetApprovedBy");
            }

			// isDelete as 'false' is checked here
			if (isDelete == false) {
				// No record saved yet, insert a new one
				if (oInfo.breakMinutes == 0) {
                    oInfo.note = UUID.randomUUID().toString();
                    updateValues.put("TimeSheetGuid", oInfo.note);
                    updateValues.put("Rec_Id", oInfo.note);
                    updateValues.put("Rec_Status", "3");
                    updateValues.put("CreatedOn", DateUtils.getNowIso());
                    updateValues.put("ModifiedOn", DateUtils.getNowIso());
                    updateValues.put("Mode", "1");
                    updateValues.put("AddedByName", GlobalDataStore.userFullName);
                    updateValues.put("PayRate", oInfo.payPerHour);
                    Log.d("ddddddddddd", "oInfo.sPayPerHour "+oInfo.payPerHour);
                    updateValues.put("DefaultRoleGuid", oInfo.timeSheetGuid);
                    String jsonDate = DateUtils.formatIsoTimezone(oInfo.date);
                    // substring(0, 19) either yields exactly 19 characters or throws, so the fixed
                    // "+01:00" suffix is added on every insert that gets this far. A shorter
                    // string throws and is logged below, with nothing inserted.
                    jsonDate = jsonDate.substring(0, 19);
                    if (jsonDate.length() == 19)
                        jsonDate += "+01:00";
                    updateValues.put("CreatedFor", jsonDate);
                    // Week, month and year are taken from the current date, not from oInfo.date.
                    updateValues.put("Week", DateUtils.getCurrentWeekOfYear());
                    updateValues.put("Month", DateUtils.getCurrentMonth());
                    updateValues.put("Year", DateUtils.getCurrentYear());

					// The row is inserted only when there is a staff guid. insertOrThrow failures
					// are caught by the outer catch and logged.
					if (oInfo.name != null && oInfo.name.length() > 0)
                        GlobalDataStore.database.database.insertOrThrow("StaffTimeSheet", null, updateValues);
					GlobalDataStore.debugEnabled = true;
				}
				// Updating existing sheet
				else {
                    // Mark the record as dirty
					updateValues.put("DataDirty", "1");

					// Updates the row identified by note. The follow-up statement changes a
					// Rec_Status of '-1' to '4' and leaves any other status as it is; a failure
					// there is ignored.
					GlobalDataStore.database.database.update("StaffTimeSheet", updateValues, "TimeSheetGuid = '" + oInfo.note
							+ "'", null);

					try {
						String refreshSql = "UPDATE StaffTimeSheet SET Rec_Status = CASE WHEN Rec_Status = '-1' THEN '4' ELSE Rec_Status END WHERE TimeSheetGuid = '" + oInfo.note +  "'";
						GlobalDataStore.database.execSql(refreshSql);
					} catch (Exception e) {}

					GlobalDataStore.debugEnabled = true;
				}
				// Set after either branch, so later saves of this entry take the update path using
				// note.
				oInfo.breakMinutes = 1;
			}
			// Delete or clear an existing row
			else {
				// A start or end time is present
				if (oInfo.startTime.length() > 0 || oInfo.endTime.length() > 0) {

					if (oInfo.breakMinutes == 1) {
						updateValues.put("DataDirty", "1");

                        GlobalDataStore.database.database.update("StaffTimeSheet", updateValues, "TimeSheetGuid = '"
								+ oInfo.note + "'", null);

						try {
							String refreshSql = "UPDATE StaffTimeSheet SET Rec_Status = CASE WHEN Rec_Status = '-1' THEN '4' ELSE Rec_Status END WHERE TimeSheetGuid = '" + oInfo.note +  "'";
							GlobalDataStore.database.execSql(refreshSql);
						} catch (Exception e) {}

						GlobalDataStore.debugEnabled = true;
					}
				}
				// Both start and end times are blank
				else {
					if (oInfo.breakMinutes != 0) {
						// For saved rows with blank times, overtimeMinutes decides what happens.
						// -1 or 4 becomes 5 and the row is updated; 3 deletes the row and resets
						// breakMinutes to 0, so the next save inserts again. Any other value
						// leaves the row untouched.
						if (oInfo.overtimeMinutes == -1 || oInfo.overtimeMinutes == 3 || oInfo.overtimeMinutes == 4) {

							// Change the operation to clear
							if (oInfo.overtimeMinutes == -1 || oInfo.overtimeMinutes == 4) {
								oInfo.overtimeMinutes = 5;
								updateValues.put("DataDirty", "1");

                                GlobalDataStore.database.database.update("StaffTimeSheet", updateValues, "TimeSheetGuid = '"
										+ oInfo.note + "'", null);

								try {
									String refreshSql = "UPDATE StaffTimeSheet SET Rec_Status = CASE WHEN Rec_Status = '-1' THEN '4' ELSE Rec_Status END WHERE TimeSheetGuid = '" + oInfo.note +  "'";
									GlobalDataStore.database.execSql(refreshSql);
								} catch (Exception e) {}

								GlobalDataStore.debugEnabled = true;

							} else if (oInfo.overtimeMinutes == 3) {
								oInfo.breakMinutes = 0;
                                GlobalDataStore.database.database.delete("StaffTimeSheet", "TimeSheetGuid = '" + oInfo.note
										+ "'", null);
								GlobalDataStore.debugEnabled = true;
							}
						}
					}
				}
			}
		} catch (Exception e) {
            Log.v("ZalvevelSQM", "Save Timesheet - " + e.getMessage());
		}
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back key pressed
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back passes result 999 to the caller when GlobalDataStore.pendingCount is 999, and
			// otherwise leaves the result unset. The key is consumed either way.
			if (GlobalDataStore.pendingCount == 999) {
				activity.setResult(999);
			}

			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
        Logger.log("CyKitStaffmain onDestroy");

		// Dismisses a progress dialog still showing when the screen is destroyed during a load,
		// because uiHandler skips dismissal once the activity is finishing.
		if (mDialog != null && mDialog.isShowing()) {
			mDialog.dismiss();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item ids 2, 21 and 26 are the ones that onPrepareOptionsMenu and onOptionsItemSelected
		// look up.
		menu.add(0, 2, 0, R.string.menu_switch_view);

		menu.add(0,21, 0, R.string.mobile_staff_option);
		menu.add(0, 26, 0, R.string.download_option);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		// The switch item's title follows collectionStep, so it offers the other mode.
		MenuItem switchView = menu.findItem(2);
        if (GlobalDataStore.collectionStep == 1)
			switchView.setTitle(R.string.menu_switch_view);
		else
			switchView.setTitle(R.string.menu_switch_view_weekly);

		// With pinChangeAllowed the staff query is limited to one user, and the mobile staff
		// option is hidden.
		if (GlobalDataStore.pinChangeAllowed) {
			MenuItem mobileStaff = menu.findItem(21);
			mobileStaff.setVisible(false);
		}

		MenuItem dataDownload = menu.findItem(26);
        if (GlobalDataStore.downloadEnabled)
			dataDownload.setTitle(R.string.download_disable);
		else
			dataDownload.setTitle(R.string.download_option);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
            case 2:
                // Toggles collectionStep between 1 and 0 and runs the full background load again.
                // In step 0, prepareDateRange moves the dates back a week and uiHandler disables
                // the buttons.
                if (GlobalDataStore.collectionStep == 1)
                    GlobalDataStore.collectionStep = 0;
                else
                    GlobalDataStore.collectionStep = 1;

                mDialog = new ProgressDialog(staffActivity);
                mDialog.setMessage(getResources().getString(R.string.please_wait_fill_data));
                mDialog.setIndeterminate(true);
                mDialog.setCancelable(false);
                mDialog.show();
                loadHandler.sendEmptyMessage(0);

                break;
            case 21:
                LayoutInflater li = LayoutInflater.from(activity);
                View layout = li.inflate(R.layout.prompt_typetext, null);

                // Opens a dialog for entering an employee code, used to add a type 1 staff member
                // to the mobile staff list.
                final EditText codeText = (EditText) layout.findViewById(R.id.TextEntry);
                Button okBtn = (Button) layout.findViewById(R.id.ok);
                Button cancelBtn = (Button) layout.findViewById(R.id.cancel);

                searchDialog = new Dialog(activity);
                searchDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                TextView titleText = (TextView) layout.findViewById(R.id.TitleLabel);
                titleText.setText(R.string.pop_title2);
                searchDialog.setContentView(layout);

                codeText.setOnFocusChangeListener(new OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (hasFocus) {
                            // Once the entry field has focus, the dialog window asks for the soft
                            // keyboard to stay visible.
                            searchDialog.getWindow().setSoftInputMode(
                                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                        }
                    }
                });

                okBtn.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        // The code is trimmed and lower-cased, then checked case-insensitively
                        // against the employee numbers of the staff already loaded.
                        String st = codeText.getText().toString().trim().toLowerCase();
                        boolean isValidEmployeeCode = false;
                        for (Object obj : staffRecords) {
                            Row oInfo = (Row) obj;
                            if (oInfo.getValue("EmployeeNumber") != null && oInfo.getValue("EmployeeNumber").equalsIgnoreCase(st)) {
                                isValidEmployeeCode = true;
                                break;
                            }
                        }

                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setTitle(getResources().getString(R.string.mobile_staff));
                        if (isValidEmployeeCode) {
                            searchDialog.cancel();
                            builder.setMessage(getResources().getString(R.string.already_mobile_staff));
                            builder.setPositiveButton(R.string.ok_text, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            });
                        }
                        else {
                            // Single quotes are doubled before the code is embedded in the query,
                            // and both sides are compared trimmed and lower-cased. When nothing
                            // matches, the search dialog stays open behind the message.
                            String sql = "SELECT StaffGuid, Name FROM Staff WHERE StaffTypeId = 1 AND TRIM(LOWER(EmployeeNumber)) = '" + st.replace("'", "''") + "' ";
                            final ArrayList records = GlobalDataStore.database.queryList(sql);

                            if (records.isEmpty()) {
                                builder.setMessage(getResources().getString(R.string.invalid_staff_code));
                                builder.setPositiveButton(R.string.ok_text, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                    }
                                });
                            }
                            else {
                                searchDialog.cancel();
                                builder.setMessage(getResources().getString(R.string.confirm_staff_add, ((Row) records.get(0)).getValue("Name")));
                                builder.setPositiveButton(R.string.pr_withdraw_staff_action, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // Only the first matching record is added. A full
                                        // background reload then shows the new mobile staff row.
                                        Staff.addMobileStaff(((Row) records.get(0)).getValue("StaffGuid"));

                                        mDialog = new ProgressDialog(staffActivity);
                                        mDialog.setMessage(getResources().getString(R.string.please_wait_fill_data));
                                        mDialog.setIndeterminate(true);
                                        mDialog.setCancelable(false);
                                        mDialog.show();
                                        loadHandler.sendEmptyMessage(0);
                                    }
                                });
                                builder.setNegativeButton(R.string.cancel_text, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                    }
                                });
                            }
                        }
                        builder.show();
                    }
                });
                cancelBtn.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        searchDialog.cancel();
                    }
                });

                searchDialog.show();

                break;
            case 26:
                // Toggles the flag and saves it synchronously with commit, so loadDeviceSettings
                // reads the new value next time. The adapters are redrawn and the menu title
                // follows the flag.
                GlobalDataStore.downloadEnabled = !GlobalDataStore.downloadEnabled;
                SharedPreferences prsm = this.getSharedPreferences("ZalvevelDEVICE", Context.MODE_PRIVATE);
                SharedPreferences.Editor edt = prsm.edit();
                edt.putBoolean(GlobalDataStore.downloadEnabledKey, GlobalDataStore.downloadEnabled);
                edt.commit();

                if (staffAdapter != null) {
                    staffAdapter.notifyDataSetChanged();
                }

                if (rowAdapter != null) {
                    rowAdapter.notifyDataSetChanged();
                }

                break;
            default:
                break;
		}

		// Every item, handled or not, returns the superclass result.
		return super.onOptionsItemSelected(item);
	}
}
