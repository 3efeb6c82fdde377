/*
 * When a broadcast arrives during the midnight hour, forces the screen stored in
 * GlobalDataStore.currentActivity2 to close. It turns the screen on, flags a forced exit with
 * forceExitType 2 and pendingCount 999, sets result 999 and sends that activity a Back key-down so
 * its onKeyDown unwinds the stack. At any other hour it only logs.
 */
package com.zalvevel.sqm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.Log;
import android.view.KeyEvent;

import java.util.Calendar;

import app.util2.Logger;
import com.zalvevel.common.GlobalDataStore;

public class RestartReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.v("ZalvevelSQM", "Broadcast from manifest ");
		Logger.log("RestartReceiver onReceive");

		try {
			Calendar ccal = Calendar.getInstance();
			int hour = ccal.get(Calendar.HOUR_OF_DAY);
			int minute = ccal.get(Calendar.MINUTE);

			// HOUR_OF_DAY is 0 for every minute from 00:00 to 00:59, so each broadcast in that
			// hour triggers the exit.
			if (hour == 0) {
				Log.v("ZalvevelSQM", "BroadcastReceiver Time to exit: " + hour + ":" + minute);
				PowerManager pm = (PowerManager) GlobalDataStore.currentActivity2.getSystemService(Context.POWER_SERVICE);
				PowerManager.WakeLock wl = pm.newWakeLock((PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP),
						"Zalvevel:ZalvevelSQM");
				// The timeout frees the lock after 95 seconds, since this method never releases
				// it.
				wl.acquire(95000);
				GlobalDataStore.forceExitType = 2;
				GlobalDataStore.pendingCount = 999;
				GlobalDataStore.currentActivity2.setResult(999);
				GlobalDataStore.currentActivity2.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));

				Log.v("ZalvevelSQM", "Force exiting (broadcastMsg)");
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

}
