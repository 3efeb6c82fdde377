/*
 * Reacts to a repeating broadcast and acts only when the current time of day lies strictly between
 * 06:00:00 and 20:00:00. Inside that window it updates the offline counter and asks
 * GlobalDataStore to check sync availability for the tracked activity. It then starts a background
 * sync through one of the two sync services, but only when the device is online and no
 * initialisation, run or background sync is under way. Any error is caught and printed.
 */
package com.zalvevel.sqm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.zalvevel.common.GlobalDataStore;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import app.util2.CommonUtils;
import app.util2.Logger;

public class BackgroundSyncReceiver extends BroadcastReceiver
{
	/**
	 * Called when the broadcast initiating a background sync is received.
	 */
	@Override
	public void onReceive(Context context, Intent intent)
	{
		Logger.log("BackgroundSyncReceiver onReceive " + GlobalDataStore.selectedMode + " / " + GlobalDataStore.initialised);
		try
		{
			Log.v("ZalvevelSQM", "Repeat BroadcastReceiver Called");
			try
			{
				// Each bound is parsed from a bare time, so it lands on the same base date,
				// shifted one day. The current time is formatted to HH:mm:ss and parsed back the
				// same way, so only times of day are compared.
				String dateBeforeString = "06:00:00";
				Date dateBefore = new SimpleDateFormat("HH:mm:ss").parse(dateBeforeString);

				Calendar calendarBefore = Calendar.getInstance();
				calendarBefore.setTime(dateBefore);
				calendarBefore.add(Calendar.DATE, 1);

				String dateAfterString = "20:00:00";
				Date dateAfter = new SimpleDateFormat("HH:mm:ss").parse(dateAfterString);

				Calendar calendarAfter = Calendar.getInstance();
				calendarAfter.setTime(dateAfter);
				calendarAfter.add(Calendar.DATE, 1);

				DateFormat dateFormat = new SimpleDateFormat("HH:mm:ss");
				Calendar calendar = Calendar.getInstance();
				calendar.add(Calendar.DATE, 1);
				String currentDateString = dateFormat.format(calendar.getTime());

				Date Currentdate = new SimpleDateFormat("HH:mm:ss").parse(currentDateString);
				Calendar calendarCurr = Calendar.getInstance();
				calendarCurr.setTime(Currentdate);
				calendarCurr.add(Calendar.DATE, 1);

				Date currentDateTime = calendarCurr.getTime();

				// Both tests are strict. At 14:30:00 the code goes on; at 06:00:00 exactly, or at
				// 21:00:00, nothing happens.
				if (currentDateTime.after(calendarBefore.getTime()) && currentDateTime.before(calendarAfter.getTime()))
				{
					boolean onlineStatus = CommonUtils.isOnline(context);
					if (GlobalDataStore.currentActivity2 != null)
					{
						// syncMinThreshold counts broadcasts seen while offline and resets to 0
						// once online, but only while an activity is tracked.
						if (onlineStatus == true)
						{
							GlobalDataStore.syncMinThreshold = 0;
						}
						else
						{
							Log.d("dddddddddd", "offline background sync service");
							GlobalDataStore.syncMinThreshold++;
						}
						GlobalDataStore.checkSyncAvailable(GlobalDataStore.currentActivity2);
					}

					if (!GlobalDataStore.initialised && !GlobalDataStore.isRunning && !GlobalDataStore.isBackgroundSyncing && onlineStatus == true)
					{
						Log.d("dddddddddd", "call background sync service");
						// From Android O the work goes through JobIntentService. Below that it is
						// started as a plain service.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
						{
							Intent intentS = new Intent(context, AutoSyncIntentServiceOrio.class);
							AutoSyncIntentServiceOrio.enqueueSync(context, intentS);
						}
						else
						{
							Intent serviceIntent = new Intent(context, AutoSyncIntentService.class);
							context.startService(serviceIntent);
						}
					}
				}
			}

			catch (ParseException e)
			{
				e.printStackTrace();
			}
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}
	}
}
