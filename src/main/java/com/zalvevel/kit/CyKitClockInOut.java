/*
 * Runs the clock-in and clock-out screen for one staff member at the current location. onCreate
 * reads the staff, timesheet and role details from the intent extras. It resolves the role and pay
 * rate through loadRole, then loads today's timesheets for this staff member and location through
 * loadTimeSheets, which also sums their HoursWorked into hoursWorkedTotal. The check button calls
 * saveTimeSheet, which either inserts a new StaffTimeSheet row with a start time or updates an
 * existing row with an end time, rounded worked minutes and an absence code set against the
 * contract. When attendance drives hours and the minutes differ from the contract, it fills
 * GlobalDataStore.pendingTimeEntry and opens CyKitStaffHours. While clocking in, an options menu
 * item lets the user switch role by typing a role code.
 */
package com.zalvevel.kit;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Bundle;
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import app.list2.BaseActivity;
import app.list2.ShiftListAdapter;
import app.list2.TimeEntry;
import app.util2.CommonUtils;
import app.util2.DateUtils;
import app.util2.Row;

import com.zalvevel.common.GlobalDataStore;

public class CyKitClockInOut extends BaseActivity
{
	private Activity activity;

	private String staffGuid;
	private String timeSheetGuid;
	private String staffName = "";
	private String roleGuid = "";
	private String roleDescription = "";


	/**
	 * Parsed from the "Rec_Status" extra in onCreate, then passed through
	 * CommonUtils.normalizeType at the start of saveTimeSheet.
	 */
	private int recStatus = 3;
	private String timeSheetRoleGuid = "";
	private String staffRoleGuid = "";

	/**
	 * checkIn decides whether saveTimeSheet writes StartTime or EndTime. addNew decides between
	 * inserting a new row and updating the row named by timeSheetGuid.
	 */
	private boolean checkIn = false;
	private boolean addNew = false;
	private String startTime = "";
	private String endTime = "";
	/**
	 * The text "0" means the staff member has no own rate, so loadRole takes the role's Rate
	 * instead.
	 */
	private String staffPayPerHour = "";
	private String payRate = "0";
	private String contractedHrs = "0";
	/**
	 * The whole-number part of the "ContractedHrsForToday" extra, or 0 when that extra is missing
	 * or not numeric. saveTimeSheet compares it with the rounded worked minutes.
	 */
	private int contractHoursPerDay=0;

	private Button checkButton;
	private Button cancelButton;

	private ArrayList timeSheets;
	private ListView timeSheetList;
	private ShiftListAdapter timeSheetAdapter = null;
	private TextView summaryView;
	private Dialog roleDialog;
	/**
	 * Starts from the extra. An update recomputes it as true when more than one timesheet exists
	 * today, and then the day totals go onto the first row of the day.
	 */
	private Boolean multipleCheckIn=false;
	/**
	 * The sum of HoursWorked over today's rows, built by loadTimeSheets. On an update with several
	 * rows today, the minutes of the shift being closed are added to it.
	 */
	private int hoursWorkedTotal=0;

	/**
	 * String.valueOf turns null into the text "null", so the result is always a quoted, escaped
	 * literal and never SQL NULL.
	 */
	private static String sqlLiteral(String value)
	{
		return DatabaseUtils.sqlEscapeString(String.valueOf(value));
	}
	
	/**
	 * payRate starts as the staff member's own rate and is replaced by the role's Rate only when
	 * that own rate is "0"; a null Rate becomes "0". When no role row matches, roleDescription
	 * keeps its earlier value.
	 */
	private void loadRole(String roleGuidIn)
	{
		String sql = "SELECT Description, Rate FROM Ref_StaffRoles WHERE RoleGuid = " + sqlLiteral(roleGuidIn) + " ";
		ArrayList rows = GlobalDataStore.database.query(sql);
		payRate = staffPayPerHour;

		if (!rows.isEmpty())
		{
			Row row = (Row) rows.get(0);
			roleDescription = row.getValue("Description");

			// the role rate is only used when the staff member has no own pay rate
			if (staffPayPerHour.equalsIgnoreCase("0"))
			{
				payRate = row.getValue("Rate");
				if (payRate == null)
					payRate = "0";
			}
		}
	}
	
	// rounds to the nearest quarter hour unless exact minutes are enabled
	private int roundMinutes(final int cMins)
	{
		if (cMins == 0)
		return 0;
	
		int hours = 0;
		int mins = 0;
		hours = cMins / 60;
		mins = cMins % 60;

		// Only the minute part is rounded, so a full hour can carry over. For 487 minutes, hours
		// is 8 and mins is 7; 7/15 = 0.47 rounds to 0, giving 480. For 533 minutes, mins is 53;
		// 53/15 = 3.53 rounds to 4, which is 60, giving 540.
		if (!GlobalDataStore.exactMinuteTimesheet)
		mins = 15 * (int)(Math.round(((double)mins / (double)15)));
		
		return (hours * 60) + mins;
	}

	private ArrayList roles = null;

	private void loadTimeSheets()
	{
		// The first ten characters of the ISO timestamp, the yyyy-MM-dd day. In SQLite, SUBSTR
		// with start 0 and length 11 also yields the first ten characters of CreatedFor, so both
		// sides compare the same day text.
		String dateIn = DateUtils.getNowIso().substring(0, 10);
	
		String sql = "SELECT TimeSheetGuid, RoleDescription, StartTime, EndTime, HoursWorked FROM StaffTimeSheet " +
			 "WHERE StaffTimeSheet.StaffGuid = " + sqlLiteral(staffGuid) + " " +
			 "AND StaffTimeSheet.LocationGuid = " + sqlLiteral(GlobalDataStore.currentLocationGuid) + " AND SUBSTR(StaffTimeSheet.CreatedFor,0,11) = " + sqlLiteral(dateIn) + " " +
			 "ORDER BY StaffTimeSheet.StartTime";

		try
		{
			timeSheets = GlobalDataStore.database.query(sql);

			// An empty day leaves the list without an adapter and hoursWorkedTotal unchanged. The
			// rows are ordered by StartTime, so index 0 is the earliest shift that saveTimeSheet
			// later uses.
			if (!timeSheets.isEmpty())
			{
				timeSheetAdapter = new ShiftListAdapter(activity, timeSheets);
				timeSheetList.setAdapter(timeSheetAdapter);
			
				// total of the minutes already worked today
				for (Object o : timeSheets)
				{
					Row row = (Row)o;
					// A row whose HoursWorked is missing or not numeric is skipped by the empty
					// catch and adds nothing.
					try { hoursWorkedTotal += Integer.parseInt(row.getValue("HoursWorked"));} catch (Exception ex) {}
				}
			}
		}
		catch (Exception ex) { Log.v("ZalvevelSQM", "LoadTimeSheets() - " + ex.getMessage()); }
	}

	/**
	 * Builds one ContentValues for the StaffTimeSheet row. The current ISO timestamp goes to
	 * StartTime on check-in or to EndTime on check-out, and is also kept in startTime or endTime.
	 * With addNew, the method inserts a new row keyed by a random UUID and returns. Otherwise it
	 * updates the row named by timeSheetGuid. An exception inside the outer try is logged, and the
	 * method returns normally.
	 */
	private void saveTimeSheet()
	{
		int workedMins = 0;
		int cMins = 0;

		String toDay = DateUtils.getNowIso();
		recStatus = CommonUtils.normalizeType(recStatus);
		
		ContentValues values = new ContentValues();
		try
		{
			Date now = new Date();
			// Today's date with the time removed, used only to build CreatedFor.
			now = DateUtils.truncateToDay(now); // get the day only

			values.put("StaffGuid", staffGuid);
			values.put("LocationGuid",GlobalDataStore.currentLocationGuid);
			values.put("ModifiedOn", DateUtils.getNowIso());
			values.put("UpdatedOn", toDay);

			// When approval is required, every insert and update sets IsTimesheetApproved to 0 and
			// clears TimesheetApprovedBy.
			if (GlobalDataStore.timesheetRequireApproval)
			{
				values.put("IsTimesheetApproved", 0);
				values.putNull("TimesheetApprovedBy");
			}
					


			if (checkIn)
			{
				values.put("StartTime", toDay);
				startTime = toDay;
			}
			else
			{
				values.put("EndTime", toDay);
				endTime = toDay;
			}

			if (addNew)
			{
				// The same UUID fills both TimeSheetGuid and Rec_Id, and later updates find the
				// row by it.
				timeSheetGuid = UUID.randomUUID().toString();

				values.put("TimeSheetGuid", timeSheetGuid);
				values.put("Rec_Id", timeSheetGuid);

				values.put("CreatedOn", toDay);
				values.put("Mode", "1");
				values.put("AddedByName", GlobalDataStore.userFullName);

				if (payRate.length() == 0)
					payRate = "0";
				values.put("PayRate", payRate);

				values.put("RoleGuid", roleGuid);
				values.put("RoleDescription", roleDescription);
				values.put("DefaultRoleGuid", staffRoleGuid);

				// The formatted day is cut to its first 19 characters. When that many exist, a
				// fixed "+01:00" suffix is added. loadTimeSheets matches this column by its first
				// ten characters.
				String createdFor = DateUtils.formatIsoTimezone(now).substring(0, 19);

				if (createdFor.length() == 19)
					createdFor += "+01:00";//time zone suffix

				values.put("CreatedFor", createdFor);
				values.put("Week", DateUtils.getCurrentWeekOfYear());
				values.put("Month", DateUtils.getCurrentMonth());
				values.put("Year", DateUtils.getCurrentYear());
				values.put("Rec_Status", "3");

				// A single check-in stores the contracted value. With multipleCheckIn set, the row
				// gets 0.
				if (!multipleCheckIn)
					values.put("ContractHoursPerDay", contractHoursPerDay);
				else
					values.put("ContractHoursPerDay", 0);

				// When attendance drives hours, a new row starts at HoursWorked "0". The clock-out
				// update replaces it with the rounded minutes.
				if (GlobalDataStore.populateHoursFromAttendance)
					values.put("HoursWorked", "0");

				GlobalDataStore.database.database.insertOrThrow("StaffTimeSheet", null, values);

				GlobalDataStore.debugEnabled = true;

				return;
		}
		else
		{
			// Overwrites the value from the extra: exactly one row today counts as a single
			// check-in.
			if (timeSheets.size() > 1) // more than one timesheet today
			multipleCheckIn = true;
			else
			multipleCheckIn = false;

			// clocking out: work out the minutes between start and end
			if (!checkIn)
			{
				try
				{
					Date gmt = Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.getDefault()).getTime();
					String ind = new SimpleDateFormat("Z").format(gmt);

					// Each timestamp's offset is swapped for the device's current default-zone
					// offset from pattern "Z", such as "+0100". The cut falls at the first '+' if
					// it sits past index 1, otherwise at the last '-'. Strings of five characters
					// or fewer are left as they are.
					if (startTime != null && startTime.length() > 5)
					{
						int typeIdx = 0;
						if (startTime.indexOf('+') > 1)
							typeIdx = startTime.indexOf('+');
						else
							typeIdx = startTime.lastIndexOf('-');
						startTime = startTime.substring(0, typeIdx) + ind;
					}

					if (endTime != null && endTime.length() > 5)
					{
						int typeIdx = 0;
						if (endTime.indexOf('+') > 1)
							typeIdx = endTime.indexOf('+');
						else
							typeIdx = endTime.lastIndexOf('-');
						endTime = endTime.substring(0, typeIdx) + ind;
					}

					Date startTm = DateUtils.parseDate(startTime);
					Date endTm = DateUtils.parseDate(endTime);

					// Whole minutes, truncated. For example, 8h 7m 59s gives 487. On any exception
					// the save stops.
					cMins = (int)((endTm.getTime() - startTm.getTime()) / 60000);
				}
				catch (Exception ex)
				{
					throw ex;
				}

				// round to nearest 15mins unless exact minutes are enabled
				cMins = roundMinutes(cMins);
				workedMins = cMins;

				if (GlobalDataStore.populateHoursFromAttendance)
				{
					values.put("HoursWorked", String.valueOf(workedMins));

					//only do these if not multiple checkins
					if (!multipleCheckIn)
					{
						// Applies to a single check-in only. If more was worked than contracted,
						// AbsentTypeId is "-2" and HoursOffSick is "0". If less, it is "-1" with
						// the shortfall: a contract of 480 and 450 worked gives 30. Equal values
						// write neither field.
						if(contractHoursPerDay != workedMins)
						{
							if (contractHoursPerDay < workedMins)
							{
								values.put("AbsentTypeId", "-2");
								values.put("HoursOffSick", "0");
							}											
							else
							{
								values.put("AbsentTypeId","-1");
								values.put("HoursOffSick", String.valueOf(contractHoursPerDay-workedMins));
							}
						}
					}
				}
			}
			// Marks the row as changed on every update, including check-in updates that write only
			// StartTime.
			values.put("DataDirty", "1");

			// The guid is bound as an argument rather than concatenated into the SQL.
			GlobalDataStore.database.database.update("StaffTimeSheet", values, "TimeSheetGuid = ?", new String[] { String.valueOf(timeSheetGuid) });

			// Rec_Status '-1' becomes '4' for this timesheet
			try
			{
				String sql = "UPDATE StaffTimeSheet SET Rec_Status = CASE WHEN Rec_Status = '-1' THEN '4' ELSE Rec_Status END " + "WHERE TimeSheetGuid = " + sqlLiteral(timeSheetGuid);
				// A failure here is swallowed, and the update above stays in place.
				GlobalDataStore.database.execute(sql);
			}
			catch (Exception ex)
			{
			}

			// With several rows today, the day total is written to the earliest row. For example,
			// earlier rows total 240 and this shift adds 225, giving 465. Against a contract of
			// 480, that is "-1" with HoursOffSick 15. timeSheetGuid now names that earliest row,
			// so it is the guid later passed as pendingTimeEntry.note.
			if (multipleCheckIn && GlobalDataStore.populateHoursFromAttendance)
			{
				ContentValues v = new ContentValues();
				Row row = (Row) timeSheets.get(0);
				timeSheetGuid = row.getValue("TimeSheetGuid");

				//update hours
				hoursWorkedTotal+=workedMins;
				workedMins=hoursWorkedTotal;
				
				if(contractHoursPerDay != workedMins)
				{
					if (contractHoursPerDay < workedMins)
					{
						v.put("AbsentTypeId", "-2");
						v.put("HoursOffSick", "0");
					}											
					else
					{
						v.put("AbsentTypeId","-1");
						v.put("HoursOffSick", String.valueOf(contractHoursPerDay-workedMins));
					}
				}
				
				v.put("DataDirty", "1");
				GlobalDataStore.database.database.update("StaffTimeSheet", v, "TimeSheetGuid = ?", new String[] { String.valueOf(timeSheetGuid) });

				// Rec_Status '-1' becomes '4' for this timesheet
				try
				{
					String sql = "UPDATE StaffTimeSheet SET Rec_Status = CASE WHEN Rec_Status = '-1' THEN '4' ELSE Rec_Status END " + "WHERE TimeSheetGuid = " + sqlLiteral(timeSheetGuid);
					GlobalDataStore.database.execute(sql);
				}
				catch (Exception ex)
				{
				}
			}

			GlobalDataStore.debugEnabled = true; 

			// worked minutes differ from the contract: open the staff hours screen
			if (GlobalDataStore.populateHoursFromAttendance && contractHoursPerDay != workedMins)
			{
				
				TimeEntry h = new TimeEntry();
				// The entry is published to GlobalDataStore before its fields are set. The branch
				// below completes the same object with the difference and its sign code.
				GlobalDataStore.pendingTimeEntry = h;

				h.name = staffGuid;
				h.note = timeSheetGuid;
				h.minutes = workedMins;
				h.endTime = endTime;
				h.payPerHour = payRate;

				h.workedMinutes = contractHoursPerDay;
				h.overtimeMinutes = 4;
				h.breakMinutes = 1;

				h.staffGuid = roleDescription;
				h.sourceGuid = roleDescription;
				h.timeSheetGuid = roleGuid;
				h.date = new Date();

				CyKitStaffMain.pendingCount = contractHoursPerDay;
				CyKitStaffMain.staffNameFilter = roleGuid;
				CyKitStaffMain.staffCodeFilter = roleDescription;

				Bundle b = new Bundle();
				b.putString("Name", summaryView.getText().toString());
				b.putInt("Day", 0);
				b.putBoolean("ShowWorkedHrs", true);

				b.putInt("MinutesWorked", workedMins);

				// contractedMinutes gets the size of the difference, and pendingMinutes the same
				// -2/-1 code as AbsentTypeId. For example, 540 worked against 480 gives 60, -2 and
				// OrderTimeHours true.
				if (contractHoursPerDay < workedMins)
				{
					GlobalDataStore.pendingTimeEntry.contractedMinutes = workedMins - contractHoursPerDay;
					GlobalDataStore.pendingTimeEntry.pendingMinutes = -2;
					b.putBoolean("OrderTimeHours", true);
				}
				else
				{
					GlobalDataStore.pendingTimeEntry.contractedMinutes = contractHoursPerDay - workedMins;
					GlobalDataStore.pendingTimeEntry.pendingMinutes = -1;
					b.putBoolean("OrderTimeHours", false);
				}

				b.putBoolean("LoadDiffs", true);

				Intent i = new Intent(activity,CyKitStaffHours.class);
				i.putExtras(b);
				// onActivityResult reacts only to result 999 from this request. The click handler
				// finishes this screen once saveTimeSheet returns.
				activity.startActivityForResult(i, 2111);
			}
		}
			}
		catch (Exception ex) { Log.v("ZalvevelSQM", "Save Timesheet (Attendance) - " + ex.getMessage()); }
	}

	@Override
	public void onActivityResult(int aRequestCode, int aResultCode, Intent data)
	{
		// Registers this screen again as GlobalDataStore.currentActivity2. A 999 result is then
		// passed on to this screen's own caller, and the screen closes.
		super.onActivityResult(aRequestCode, aResultCode, data);

		GlobalDataStore.currentActivity2 = this;

		if (aResultCode == 999)
		{
			activity.setResult(999);
			activity.finish();
		}
			}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The order of steps matters. staffPayPerHour and roleGuid must be set before loadRole,
		// summaryView must be bound before it shows the role description, and timeSheetList must
		// exist before loadTimeSheets runs last.
		super.onCreate(savedInstanceState);

		setContentView(R.layout.kit_clockinout2);

		activity = this;

		roleDialog = new Dialog(activity);

		timeSheetList = (ListView) findViewById(R.id.sii_list);
		summaryView = (TextView) findViewById(R.id.sii_detail);

		Bundle b = getIntent().getExtras();

		staffName = b.getString("Name");
		staffGuid = b.getString("StaffGuid");
		timeSheetGuid = b.getString("TimeSheetGuid");

		checkIn = b.getBoolean("CheckIn");
		addNew = b.getBoolean("AddNew");

		startTime = b.getString("StartTime");
		endTime = b.getString("EndTime");
		multipleCheckIn = b.getBoolean("MultipleCheckIn", false);
		contractedHrs = b.getString("ContractedHrsForToday");

		timeSheetRoleGuid = b.getString("TimeSheetRoleGuid");
		staffRoleGuid = b.getString("StaffRoleGuid");
		// The timesheet's own role wins. A null or empty value falls back to the staff member's
		// default role.
		if (timeSheetRoleGuid != null && timeSheetRoleGuid.length() != 0)
		roleGuid = timeSheetRoleGuid;
		else
		roleGuid = staffRoleGuid; // timesheet role, if empty use staff default

		try
		{
			// The fractional part is dropped: "7.5" becomes 7. A null or unparsable value leaves
			// 0.
			contractHoursPerDay = 0;
			double hrs = Double.parseDouble(contractedHrs);
			contractHoursPerDay = (int) hrs;
		}
		catch (Exception ex)
		{}

		staffPayPerHour = b.getString("StaffPayPerHour");

		loadRole(roleGuid);

		summaryView.setText(staffName + " - " + roleDescription);

		String status = b.getString("Rec_Status");
		recStatus = Integer.parseInt(status);

		checkButton = (Button) findViewById(R.id.sii_check_button);
		cancelButton = (Button) findViewById(R.id.sii_cancel_button);

		checkButton.setText(R.string.clock_out);
		if (checkIn)
			checkButton.setText(R.string.clock_in);

		checkButton.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					if (!GlobalDataStore.initialised)
						if (!GlobalDataStore.adbWarningShown) {}

					// Result 13 is set and the screen closes after saveTimeSheet returns, whatever
					// the save outcome.
					checkButton.setEnabled(false);
					saveTimeSheet();
					GlobalDataStore.isOffline = false;
					activity.setResult(13);
					activity.finish();
				}
			});

		cancelButton.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					GlobalDataStore.isOffline = false;
					activity.finish();
				}
			});

		// Only non-void roles are loaded, with RoleCode aliased as Code for the role dialog's
		// lookup. If the query fails, roles keeps its earlier value.
		try{ roles = GlobalDataStore.database.query("SELECT RoleGuid, Description, RoleCode AS Code FROM Ref_StaffRoles WHERE Void = 'false'");}
        catch (Exception ex) { Log.v("ZalvevelSQM", "Roles () - " + ex.getMessage()); }

		GlobalDataStore.currentActivity2 = this;

		loadTimeSheets();
			}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		//Allow modification of role...
		if(checkIn)
			menu.add(0, 2, 0, R.string.text_edit_role);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Holds the role matched in the dialog. It is copied to roleGuid only when the user confirms
	 * the change.
	 */
	private String pendingRoleGuid = "";
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			// A pendingCount of 999 is forwarded as result 999 before the screen closes.
			if (GlobalDataStore.pendingCount == 999)
				activity.setResult(999);

			GlobalDataStore.isOffline = false;
			finish();

			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle item selection
		switch (item.getItemId())
		{
			case 2:
				LayoutInflater factory =LayoutInflater.from(activity);
                final View modpin = factory.inflate(R.layout.flt_modpin, null);
                final EditText txt = (EditText) modpin.findViewById(R.id.fp_pin);
                Button cancel = (Button) modpin.findViewById(R.id.fp_cancel);
                Button ok = (Button) modpin.findViewById(R.id.fp_ok);
                roleDialog = new Dialog(activity);
                roleDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                TextView title = (TextView) modpin.findViewById(R.id.fp_title);
                title.setText(R.string.clock_in_select_role);
                roleDialog.setContentView(modpin);

                txt.setOnFocusChangeListener(new View.OnFocusChangeListener()
                {
                    public void onFocusChange(View v, boolean hasFocus)
                    {
	                    if (hasFocus)
	                    {
	                        roleDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	                    }
                    }
                });

                 ok.setOnClickListener(new android.view.View.OnClickListener()
                {
                    public void onClick(View arg0)
                    {
	                       // The typed code is trimmed and compared case-insensitively with each
	                       // role's Code. The first match wins, and a role with no Code never
	                       // matches.
	                       String code = txt.getText().toString().trim().toLowerCase();
	                       String desc = "";
	                       boolean found = false;
	                       for (Object o : roles)
	                    	   {
	                    		   Row r = (Row)o;
	                    		   if(r.getValue("Code") != null && r.getValue("Code").equalsIgnoreCase(code))
	                    	   {
	                    		   found = true;
	                    		   desc = r.getValue("Description");
	                    		   pendingRoleGuid = r.getValue("RoleGuid");
	                    		   break;
	                    	   }
	                       }
	                       
	                       AlertDialog.Builder alertbox = new AlertDialog.Builder(activity);
	                       alertbox.setTitle(R.string.title_edit_role);
	                       
	                       // On a match, the input dialog closes and a confirmation follows.
	                       // Choosing Yes reloads the description and pay rate and updates the
	                       // summary. With no match, only a message is shown.
	                       if(found)
	                       {
	                    	   roleDialog.cancel();
	                    	   alertbox.setMessage("Do you want to change the role to "+desc+" ?");
	                    	   alertbox.setPositiveButton(R.string.yes_ok, new DialogInterface.OnClickListener()
		                       {
		                           public void onClick(DialogInterface arg0, int arg1)
		                           {
		                        	   roleGuid = pendingRoleGuid;
		                        	   loadRole(roleGuid);
		                        	   summaryView.setText(staffName + " - " + roleDescription);
		                           }
		                       });
		                       alertbox.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
		                       {
		                           public void onClick(DialogInterface arg0, int arg1){}
		                       });
		                   }
	                       else
	                       {
	                    	   alertbox.setMessage(R.string.msg_invalid_role);
	                    	   alertbox.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
		                       {
		                           public void onClick(DialogInterface arg0, int arg1){}
		                       });
	                       }
	                       alertbox.show();
                   }
                });
                cancel.setOnClickListener(new android.view.View.OnClickListener()
                {
                    public void onClick(View arg0)
                    {
                        roleDialog.cancel();
                    }
                }); 
                roleDialog.show();

		}
		// Every item, including id 2, also goes on to the base implementation.
		return super.onOptionsItemSelected(item);
	}
}
