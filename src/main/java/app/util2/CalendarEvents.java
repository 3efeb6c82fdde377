/*
 * Keeps a device calendar in step with holiday and reporting-period rows from the app database,
 * and answers working-day questions from the same holiday table. getLocalCalendarId drives the
 * sync: it removes stale calendars, then finds or creates the local calendar and stores its id in
 * the shared calendarId field. It then deletes the events this app inserted earlier, which are
 * marked by organizer "LocalApp", and inserts fresh ones through addEvent. addEvent and
 * deleteAppEvents both read calendarId, so they act on whatever calendar the last lookup set.
 * isHoliday, isStudentHoliday and lastWorkingDay query the holiday table directly, preferring a
 * row for the current location over one keyed by appVersion.
 */
package app.util2;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.zalvevel.common.GlobalDataStore;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;


public abstract class CalendarEvents
{
	/**
	 * Id of the calendar that events are written to. addEvent does nothing while it is negative,
	 * and getLocalCalendarId overwrites it, with -1 too when no calendar can be found or created.
	 */
	public static long calendarId = 1;
	/**
	 * Account name, calendar name and display name of the local calendar. cleanCalendars deletes
	 * calendars with the same owner account but a different account name.
	 */
	public static String accountName = "Test";
	
	/**
	 * Inserts one all-day event per holiday row and a start event and an end event per reporting
	 * period. Any exception stops the remaining inserts and is only logged.
	 */
	public static void addHolidayEvents()
	{
		Logger.log("CyCalendar AddDBEvents ");
		try
		{
			// For each holiday date the subquery picks one location, and a current-location row
			// wins over an appVersion row. A date present under both therefore yields only the
			// current location's entry, and rows of type 3 are never returned.
			String sQuery = "SELECT Holiday, Holiday_Type FROM Ref_CalendarHolidays X WHERE Holiday_Type <> 3 AND LocationGuid IN (SELECT LocationGuid FROM Ref_CalendarHolidays WHERE LocationGuid IN ('" + GlobalDataStore.currentLocationGuid + "', '" + GlobalDataStore.appVersion + "') AND Holiday = X.Holiday ORDER BY CASE WHEN LocationGuid = '" + GlobalDataStore.currentLocationGuid + "' THEN 0 ELSE 1 END LIMIT 1 ) ORDER BY X.Holiday";
		    
			ArrayList<Row> rows= GlobalDataStore.database.query(sQuery);
		    if (!rows.isEmpty())
		    {
		    	for (Row myRow : rows)
		    	{
		    		
		    		// A non-numeric Holiday_Type throws here and ends the whole import through the
		    		// outer catch.
		    		int iHolidayType = Integer.parseInt(myRow.getValue("Holiday_Type"));
		    		
		    		// Titles by type: for example type 1 gives "Holiday", and any type outside 0
		    		// to 3 keeps "Other".
		    		String sHT = "Other";
		    		switch (iHolidayType)
		    		{
		    			case 0: sHT = "Trading Day";
		    				break;
		    			case 1: sHT = "Holiday";
		    				break;
		    			case 2: sHT = "Inset Day";
		    				break;
		    			case 3: sHT = "Weekend";
		    				break;
		    		}
		    		
		    		Date st = DateUtils.parseDate(myRow.getValue("Holiday"));
		    		
		    		if (iHolidayType != 3)
		    		{
		    			CalendarEvents.addEvent(sHT + "", "", st, iHolidayType);
		    		}

		    		
		    	}    	
		    }
		    
			
			// Periods with a null or empty start or end are filtered out, so both parse calls get
			// a value.
			ArrayList<Row> periodRows = GlobalDataStore.database.query("SELECT Description, StartDate, EndDate FROM Ref_CubeReportingPeriods WHERE StartDate IS NOT NULL AND EndDate IS NOT NULL AND StartDate !='' AND EndDate != '' ORDER BY StartDate");
		    if (!periodRows.isEmpty())
		    {
		    	for (Row periodRow : periodRows)
		    	{
		    		Date st = DateUtils.parseDate(periodRow.getValue("StartDate"));
		    		Date et = DateUtils.parseDate(periodRow.getValue("EndDate"));
		    		
		    		String desc = periodRow.getValue("Description");
		    		
		    		// Type -1 selects the period colour in addEvent. Each period becomes two
		    		// separate single-day events, not one event spanning the period.
		    		CalendarEvents.addEvent("Start: " + desc, "", st, -1);
		    		CalendarEvents.addEvent("End: " + desc, "", et, -1);
		    	}    	
		    }
		}
		 catch(Exception e)
		 {
			 Log.v("AppLog","Add Calendar Events - "+e.getMessage());
		 }
	}
	
	/**
	 * Inserts an all-day event into calendarId at local midnight of startDate, coloured by iType.
	 * Without WRITE_CALENDAR permission nothing is inserted and nothing is reported.
	 */
	public static void addEvent(String sSTitle, String sSDesc, Date startDate, int iType)
	{
		Logger.log("CyCalendar AddEvent ");
		if (calendarId < 0)
			return;
		try
		{
			Calendar mCalendar = Calendar.getInstance();

			mCalendar.setTime(startDate);
			// Clearing the time fields moves the start to midnight in the default time zone, so
			// 14:30 on a date becomes 00:00 of that date.
			mCalendar.set(Calendar.HOUR_OF_DAY, 0);
			mCalendar.set(Calendar.MINUTE, 0);
			mCalendar.set(Calendar.SECOND, 0);
			mCalendar.set(Calendar.MILLISECOND, 0);
			
			long startTime = mCalendar.getTimeInMillis();
			// 1000 * 60 * 60 = 3,600,000 ms, so the end is one hour after the start.
			long endTime = startTime + (1000 * 60 * 60);

			ContentValues values = new ContentValues();
			values.put(Events.DTSTART, startTime);
			values.put(Events.DTEND, endTime);
			values.put(Events.TITLE, sSTitle);
			values.put(Events.DESCRIPTION, sSDesc);
			values.put(Events.CALENDAR_ID, calendarId);
			values.put(Events.EVENT_TIMEZONE, "Europe/London");
			
			// Type codes match those in addHolidayEvents, with -1 for reporting periods. Any other
			// value leaves EVENT_COLOR unset.
			switch (iType)
			{
				case 0: values.put(Events.EVENT_COLOR, 10092492);
					break;
				case 1: values.put(Events.EVENT_COLOR, 13395507);
					break;
				case 2: values.put(Events.EVENT_COLOR, 13395660);
					break;
				case 3: values.put(Events.EVENT_COLOR, 16711884);
						break;
				case -1: values.put(Events.EVENT_COLOR, 13421823);
			}

			values.put(Events.ALL_DAY, true);

			// deleteAppEvents finds this app's events by this organizer value, so the two strings
			// must stay identical.
			values.put(Events.ORGANIZER, "LocalApp");


			if (ContextCompat.checkSelfPermission(GlobalDataStore.currentActivity2, android.Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED)
			{
				GlobalDataStore.currentActivity2.getContentResolver().insert(Events.CONTENT_URI, values);
			}

		}
		catch(Exception e)
		{
			Log.v("AppLog","Add Calendar Event - "+e.getMessage());
		}
	}
	
	
	/**
	 * Deletes visible calendars whose owner account equals the value createLocalCalendar sets but
	 * whose account name differs from accountName. It does nothing without READ_CALENDAR.
	 */
	public static void cleanCalendars()
	{
		Logger.log("CyCalendar CleanCalendars ");
		String [] projection =
		{
			CalendarContract.Calendars._ID,
			CalendarContract.Calendars.NAME,
			CalendarContract.Calendars.ACCOUNT_NAME,
			CalendarContract.Calendars.ACCOUNT_TYPE,
			CalendarContract.Calendars.OWNER_ACCOUNT,
		};

		Cursor cur = null;
		ContentResolver cr = GlobalDataStore.currentActivity2.getContentResolver();
		Uri uri = CalendarContract.Calendars.CONTENT_URI;
		String selection = CalendarContract.Calendars.VISIBLE + " = 1";
		
		if (ContextCompat.checkSelfPermission(GlobalDataStore.currentActivity2, android.Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED)
		{
		    cur = cr.query(uri, projection, selection, null, CalendarContract.Calendars._ID + " ASC");
		    
		    if (cur.moveToFirst())
		    {
		    	do
		    	{
		    		// Column indexes follow the projection: 0 is _ID, 2 is ACCOUNT_NAME and 4 is
		    		// OWNER_ACCOUNT.
		    		long id = cur.getLong(0);
		    		// remove this app's calendars that belong to another account name
		    		if ("owner@calendar.example".equalsIgnoreCase(cur.getString(4)) && !cur.getString(2).equalsIgnoreCase(accountName))
		    		{
		    			CalendarEvents.deleteCalendar(id, cur.getString(2));
		    		}
		      	}
		    	while (cur.moveToNext());
		    }
		    cur.close();
		}		
	}
	
	
	/**
	 * Inserts a local, owner-access, non-syncing calendar named accountName, which getCalendarId
	 * can then find by account name and local account type.
	 */
	public static void createLocalCalendar()
	{
		Logger.log("CyCalendar CreateLocalCalendar ");
		try
		{
			ContentValues values = new ContentValues();
			values.put(CalendarContract.Calendars.ACCOUNT_NAME, accountName);
			values.put(CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL);
			values.put(CalendarContract.Calendars.NAME, accountName);
			values.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, accountName);
			values.put(CalendarContract.Calendars.CALENDAR_COLOR, Color.RED);
			values.put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, CalendarContract.Calendars.CAL_ACCESS_OWNER);
			values.put(CalendarContract.Calendars.OWNER_ACCOUNT, "owner@calendar.example");
			values.put(CalendarContract.Calendars.SYNC_EVENTS, false);
		
			values.put(CalendarContract.Calendars.CALENDAR_TIME_ZONE, "Europe/London");
	
			// The calendar provider accepts inserts into Calendars only from a sync-adapter
			// caller, which passes the caller flag and the account name and type as URI query
			// parameters.
			Uri.Builder builder = CalendarContract.Calendars.CONTENT_URI.buildUpon();
			builder.appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, "local");
			builder.appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL);
			builder.appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true");
			Uri uri = builder.build();
			GlobalDataStore.currentActivity2.getContentResolver().insert(uri, values);
		}
		catch(Exception e)
		{
			Log.v("AppLog","Create Calendar - "+e.getMessage());
		}
	}
	
	
	/**
	 * Deletes one calendar by id as a sync adapter. The account name and local type must accompany
	 * the caller flag in the URI.
	 */
	public static void deleteCalendar(long id, String acctName)
	{
		Logger.log("CyCalendar DeleteCalendar ");
		try
		{
			Uri.Builder builder = CalendarContract.Calendars.CONTENT_URI.buildUpon();
	        builder.appendPath(String.valueOf(id))
	            .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
	            .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, acctName)
	            .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL);
	        Uri calenderUri = builder.build();
	          
	        GlobalDataStore.currentActivity2.getContentResolver().delete(calenderUri, null, null);
					
		}
		catch(Exception e)
		{
			Log.v("AppLog","Delete Calendar - "+e.getMessage());
		}
	}
	
	
	/**
	 * Deletes each event in calendarId whose organizer is "LocalApp", with one delete per event
	 * id. Without READ_CALENDAR it deletes nothing.
	 */
	public static void deleteAppEvents()
	{  
		Logger.log("CyCalendar DeleteAppEvents ");
		try
		{
			String [] proj = new String[]{Events.TITLE, Events._ID, Events.ORGANIZER};
			Cursor studentcursor = null;
		    ContentResolver studentEventResolver = GlobalDataStore.currentActivity2.getContentResolver();

		 	
			if (ContextCompat.checkSelfPermission(GlobalDataStore.currentActivity2, android.Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED)
			{
		    	studentcursor = studentEventResolver.query(Events.CONTENT_URI, proj, Events.CALENDAR_ID + " = " + calendarId + " AND " + Events.ORGANIZER + " = 'LocalApp'", null, null);

			    if (studentcursor.moveToFirst())
			    {
			    	do
			    	{
			    		// Index 1 is Events._ID in the projection.
			    		GlobalDataStore.currentActivity2.getContentResolver().delete(Events.CONTENT_URI, Events._ID + " = " + studentcursor.getString(1), null);
			    	}  
			    	
			    	while (studentcursor.moveToNext());
			    }		
			    studentcursor.close();
			    
			}
		}
		catch(Exception e)
		{
			Log.v("AppLog","Event List - "+e.getMessage());
		}
	}
	
	
	/**
	 * Order matters. Stale calendars are removed first, then the calendar is looked up or created.
	 * calendarId must be set before deleteAppEvents and addHolidayEvents, because both read it. If
	 * creation fails, the second lookup gives -1, which is stored, so addEvent then inserts
	 * nothing.
	 */
	public static long getLocalCalendarId()
	{
		Logger.log("CyCalendar GetLocalCalendarId ");
		cleanCalendars();
		
		long calId = CalendarEvents.getCalendarId();

		if (calId < 0)
		{
			CalendarEvents.createLocalCalendar();
			calId = CalendarEvents.getCalendarId();
		}

		CalendarEvents.calendarId = calId;
		
		deleteAppEvents();
		addHolidayEvents();
		
		return calId;           
	}
	
	
	/**
	 * Returns true when the date has a holiday row whose type is neither 0 nor 2, or whose type
	 * cannot be read. Type 1 gives true and type 2 gives false. No row, or any failure while
	 * parsing or querying, gives false.
	 */
	public static boolean isHoliday(String sDate)
	{
		Logger.log("CyCalendar IsHoliday ");
		try
		{
			String sQuery = "";
			ArrayList<Row> rows= null;
			Date date = DateUtils.truncateToDay(DateUtils.parseDate(sDate));
			// Only the first ten characters of the formatted date are compared. LIMIT 1 after the
			// CASE ordering keeps the current location's row when both locations have one.
			sQuery = "SELECT Holiday, Holiday_Type FROM Ref_CalendarHolidays WHERE LocationGuid IN ('" + GlobalDataStore.currentLocationGuid + "', '" + GlobalDataStore.appVersion + "') AND SUBSTR(Holiday, 0, 11) = '" + DateUtils.formatIso(date).substring(0, 10) + "' ORDER BY CASE WHEN LocationGuid = '" + GlobalDataStore.currentLocationGuid + "' THEN 0 ELSE 1 END ASC LIMIT 1";
			rows = GlobalDataStore.database.query(sQuery);
		    if (!rows.isEmpty())
		    {
		    	try
		    	{
		    		Row myRow = rows.get(0);
		    		String sHT = myRow.getValue("Holiday_Type");
		    		
		    		if (sHT.equalsIgnoreCase("0"))
		    		{
		    			return false;
		    		}
		    		else if (sHT.equalsIgnoreCase("2"))
		    		{
		    			return false;
		    		}
		    	}
		    	catch(Exception e)
		    	{
		    	}
		    	
		    	return true;
		    }
		}
		catch(Exception e)
		{
		}
		
		return false;           
	}
	
	
	/**
	 * Like isHoliday, except that only type 0 counts as a non-holiday, so a type 2 day returns
	 * true here.
	 */
	public static boolean isStudentHoliday(String sDate)
	{
		Logger.log("CyCalendar IsStudentHoliday ");
		try
		{
			String sQuery = "";
			ArrayList<Row> rows= null;
			Date date = DateUtils.truncateToDay(DateUtils.parseDate(sDate));
			sQuery = "SELECT Holiday, Holiday_Type FROM Ref_CalendarHolidays WHERE LocationGuid IN ('" + GlobalDataStore.currentLocationGuid + "', '" + GlobalDataStore.appVersion + "') AND SUBSTR(Holiday, 0, 11) = '" + DateUtils.formatIso(date).substring(0, 10) + "' ORDER BY CASE WHEN LocationGuid = '" + GlobalDataStore.currentLocationGuid + "' THEN 0 ELSE 1 END ASC LIMIT 1";
			rows = GlobalDataStore.database.query(sQuery);
		    if (!rows.isEmpty())
		    {
		    	try
		    	{
		    		Row myRow = rows.get(0);
		    		String sHT = myRow.getValue("Holiday_Type");
		    		if (sHT.equalsIgnoreCase("0"))
		    		{
		    			return false;
		    		}
		    	}
		    	catch(Exception e)
		    	{
		    	}
		    	
		    	return true;		    	
		    }
		}
		catch(Exception e)
		{
		}
		
		return false;           
	}
	
	
	
	/**
	 * Returns the formatted date of the nearest earlier day that has no holiday row or a type 0 or
	 * 2 row, stepping back one day at a time. On an exception it returns whatever sOut held at
	 * that point, an empty string if the first step failed.
	 */
	public static String lastWorkingDay(String sInfo)
	{
		Logger.log("CyCalendar LastWorkingDay ");
		
		ArrayList<Row> rows= null;
		
		String sQuery = "";
		String sOut = "";

		try 
		{
			Date startDate=null; 
			String sDate="";		
			
			// Starts one day before sInfo, so sInfo itself is never returned.
			sDate= DateUtils.addDaysFormatted(sInfo, -1);					
			startDate= DateUtils.parseDate(sDate);
			sOut = DateUtils.formatIso(DateUtils.truncateToDay(startDate));
			
			//check if the previous date is a holiday or weekend
			sQuery = "SELECT Holiday, Holiday_Type FROM Ref_CalendarHolidays WHERE LocationGuid IN ('" + GlobalDataStore.currentLocationGuid + "', '" + GlobalDataStore.appVersion + "') AND SUBSTR(Holiday, 0, 11) = '" + sOut.substring(0, 10) + "' ORDER BY CASE WHEN LocationGuid = '" + GlobalDataStore.currentLocationGuid + "' THEN 0 ELSE 1 END ASC LIMIT 1";
			rows = GlobalDataStore.database.query(sQuery);
			boolean working = true;
		    if (!rows.isEmpty())
		    {
		    	try
		    	{
		    		Row myRow = rows.get(0);
		    		String sHT = myRow.getValue("Holiday_Type");
		    		// Types 0 and 2 count as working days. For example, if the day before is type
		    		// 1 and the day before that has no row, the earlier day is returned.
		    		if (!sHT.equalsIgnoreCase("0") && !sHT.equalsIgnoreCase("2"))
		    		{
		    			working = false;
		    		}
		    	}
		    	catch(Exception e)
		    	{
		    	}
		    }

			// Repeats until it reaches a day with no row or with type 0 or 2.
			while (!working)
			{
				sDate= DateUtils.addDaysFormatted(sOut, -1);					
				startDate= DateUtils.parseDate(sDate);
				sOut = DateUtils.formatIso(DateUtils.truncateToDay(startDate));
			
				//check if the previous date is a holiday or weekend
				sQuery = "SELECT Holiday, Holiday_Type FROM Ref_CalendarHolidays WHERE LocationGuid IN ('" + GlobalDataStore.currentLocationGuid + "', '" + GlobalDataStore.appVersion + "') AND SUBSTR(Holiday, 0, 11) = '" + sOut.substring(0, 10) + "' ORDER BY CASE WHEN LocationGuid = '" + GlobalDataStore.currentLocationGuid + "' THEN 0 ELSE 1 END ASC LIMIT 1";

				rows = GlobalDataStore.database.query(sQuery);
				// Reset first so that a day with no row ends the loop.
				working = true;
			    if (!rows.isEmpty())
			    {
			    	try
			    	{
			    		Row myRow = rows.get(0);
			    		String sHT = myRow.getValue("Holiday_Type");
			    		if (!sHT.equalsIgnoreCase("0") && !sHT.equalsIgnoreCase("2"))
			    		{
			    			working = false;
			    		}
			    	}
			    	catch(Exception e)
			    	{
			    	}
			    }
			}
		}
		catch(Exception e)
		{
		}

		return sOut;
	}
	
	/**
	 * Returns the _ID of the first calendar with account name accountName and local account type.
	 * It returns -1 when none exists, READ_CALENDAR is not granted or the query fails. The finally
	 * block closes the cursor on every path.
	 */
	public static long getCalendarId()
	{
		Logger.log("CyCalendar getCalendarId ");
		String [] projection = new String[]
		{
			CalendarContract.Calendars._ID,
		};
		
		String selection  = CalendarContract.Calendars.ACCOUNT_NAME + " = ? AND " + CalendarContract.Calendars.ACCOUNT_TYPE + " = ? ";
		String[] selectionArgs = new String[]
		{
			accountName, CalendarContract.ACCOUNT_TYPE_LOCAL
		};

		Cursor cursor = null;
		
		try
		{
			if (ContextCompat.checkSelfPermission(GlobalDataStore.currentActivity2, android.Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED)
			{
				cursor = GlobalDataStore.currentActivity2.getContentResolver().query(CalendarContract.Calendars.CONTENT_URI, projection, selection, selectionArgs, null);
				if (cursor.moveToFirst())
				{
					return cursor.getLong(0);
				}
			}
		}
		catch (Exception e)
		{
			e.getMessage();
		}
		finally
		{
			if (cursor != null)
				cursor.close();
		}
		
		return -1;
	}
}
