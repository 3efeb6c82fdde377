/*
 * Lists one staff member's timesheet rows for the week around GlobalDataStore.reportDate and shows
 * their total time in the action bar. onCreate binds the list and calls loadTimesheet, which works
 * out the date window, queries StaffTimeSheet joined to Ref_AbsentType, fills a ReportListAdapter
 * and sums worked and sick minutes into totalHours. The options menu is built after that, so its
 * disabled total item shows the sum along with a sign-off action that opens CySignoff. Result
 * codes 14 and 999 from child screens close this screen and pass a code back to its caller.
 */
package com.zalvevel.kit;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;

import com.zalvevel.common.GlobalDataStore;
import com.zalvevel.sqm.CySignoff;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;

import app.util2.CommonUtils;
import app.util2.DateUtils;
import app.util2.Row;

import app.list2.BaseActivity;
import app.list2.ReportListAdapter;

public class CyKitStaffReport extends BaseActivity {	

	private ListView listView;
	private String totalHours;
	private Activity activity;
	private ReportListAdapter adapter=null;
	private ArrayList entries = null;
	
	/**
	 * Maps a quarter-hour count to a decimal suffix, e.g. 45 gives ".75"; any other value,
	 * including 0 or 20, gives ".00".
	 */
	public static String formatMinutes(int minutes) {
		
		switch (minutes) {
		case 15:
			return ".25";
		case 30:
			return ".50";
		case 45:
			return ".75";
		default:
			return ".00";
		}
	}
	
	private void loadTimesheet() {
		
		// Stays empty if reportDate does not parse, because the try block below is then left
		// before it is assigned.
		String startDate = "";
		int totalMins=0;
		
		// The shown week runs from four days before to three days after the reference date
		try {
			 Date lastMessageDate = DateUtils.parseDateOnly(GlobalDataStore.reportDate);
			 String monday = DateUtils.addDaysFormatted(DateUtils.formatIso(lastMessageDate), -4);
			 // Keeps only the first ten characters, the date part of the formatted string.
			 startDate = monday.substring(0,10);
			 activity.setTitle(GlobalDataStore.reportTitle + " - w/e " +DateUtils.formatDayMonthYear(DateUtils.parseDateOnly(GlobalDataStore.reportDate)));
			
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		// The end date comes from the raw reportDate string, so it is still set when the parse
		// above fails.
		String end = DateUtils.addDaysFormatted(GlobalDataStore.reportDate, 3);
		String endDate = end.substring(0,10);

		// Day names come from strftime('%w'), where 0 is Sunday and 6 falls to the ELSE branch.
		// The absence reason is blanked on rows with no contracted hours, rows with Rec_Status '5'
		// are left out, and rows sort by date and then by start time.
		String selectSQL= "SELECT CreatedFor, CASE CAST (strftime('%w',DATE(SUBSTR(CreatedFor, 0, 20))) AS INTEGER) "+
		"  WHEN 0 THEN 'Sunday' "+
		"  WHEN 1 THEN 'Monday' "+ 
		"  WHEN 2 THEN 'Tuesday' "+
		"  WHEN 3 THEN 'Wednesday' "+
		"  WHEN 4 THEN 'Thursday' "+
		"  WHEN 5 THEN 'Friday' "+      
		"  ELSE 'Saturday'  END AS DayOfweek, "+
		"HoursWorked, HoursOffSick, "+
		"CASE WHEN (ContractHoursPerDay IS NULL OR ContractHoursPerDay = '') THEN '' ELSE Ref_AbsentType.Description END AS AbsentReason, "+
		"AbsentNote, ContractHoursPerDay, StartTime, EndTime " +
		"FROM StaffTimeSheet "+
		"LEFT OUTER JOIN Ref_AbsentType ON Ref_AbsentType.AbsentTypeId = StaffTimeSheet.AbsentTypeId "+
		"WHERE StaffGuid = '"+ GlobalDataStore.alternateUserGuid +"' AND StaffTimeSheet.Rec_Status <> '5' " +
		"AND CreatedFor >= '" + startDate + "' AND CreatedFor <= '" + endDate + "'"+
		"ORDER BY CreatedFor, StartTime";

       	entries = GlobalDataStore.database.query(selectSQL);
    	
        // When no rows match, no adapter is set and totalHours stays null, so the menu's total
        // item has no title.
        if (!entries.isEmpty()) {
        	   
        	adapter = new ReportListAdapter(activity, entries); 	
        	listView.setAdapter(adapter);
        	
        	int offSickMins = 0;
        	
        	for (Row entry : (ArrayList <Row>)entries) {
        		
        		try {
        		// Sick time only counts on days that have contracted hours
        		if (entry.getValue("ContractHoursPerDay")!=null && entry.getValue("ContractHoursPerDay").length() >0 &&
        				entry.getValue("HoursOffSick")!=null && entry.getValue("HoursOffSick").length() >0)
        				offSickMins += Integer.parseInt(entry.getValue("HoursOffSick"));
        		
        		// Values are summed as whole minutes, e.g. rows of 450 and 480 give 930. Sick time
        		// is parsed first, so a bad sick value also skips that row's worked time.
        		if (entry.getValue("HoursWorked")!=null && entry.getValue("HoursWorked").length() >0)
        				totalMins += Integer.parseInt(entry.getValue("HoursWorked"));

        		} catch(Exception ex) {}

        	}
		
        	totalHours =CommonUtils.formatHoursAndMinutes(totalMins);
        	// Sick time is appended in brackets after the worked total, and only when some was
        	// found.
        	if (offSickMins > 0) totalHours = totalHours + " (" + CommonUtils.formatHoursAndMinutes(offSickMins) + ")";
        	
        }

	}


	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// Registers this screen again as current whenever a child screen returns.
		GlobalDataStore.currentActivity2=this;

		// A child's result 14 is passed on to this screen's caller as 13. The 999 check below is
		// separate and also runs.
		if (resultCode==14) {
			setResult(13);
			activity.finish();
		}

		if (resultCode==999) {		   
			activity.setResult(999);
			activity.finish(); 
		}

	}
	

	@Override
	public void onCreate(Bundle savedInstanceState)	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_staffinfo);
		listView = (ListView) findViewById(R.id.listView1);
		activity=this;
		GlobalDataStore.currentActivity2=this;
		loadTimesheet();

	}
	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuItem signOff=menu.add(Menu.NONE, 1,0, R.string.signoff);
		signOff.setIcon(R.mipmap.ic_signoff);

		// Item id 7 carries the total as its title; it is always shown and disabled, so it works
		// as a label, not a button.
		MenuItem totalHoursItem=menu.add(Menu.NONE, 7,0,totalHours);
		totalHoursItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		totalHoursItem.setEnabled(false);

		return super.onCreateOptionsMenu(menu);
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)	{
		
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			// Only the back key is checked, and it still goes on to super afterwards.
			if (GlobalDataStore.pendingCount==999) {
				activity.setResult(999);
				activity.finish();
			}
					
		}
		
		return super.onKeyDown(keyCode, event);
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {

		case 1:
			// Sets the heading and clears signOffPending before CySignoff starts with request code
			// 4, whose result arrives in onActivityResult.
			CyKitMonitor.heading=GlobalDataStore.reportTitle;
			GlobalDataStore.signOffPending=false;

			Intent i = new Intent(activity, CySignoff.class);
			activity.startActivityForResult(i, 4);

			break;
		}
		return super.onOptionsItemSelected(item);

	}


}
