/*
 * Handles a logout broadcast by flagging a forced exit in GlobalDataStore. When an activity is
 * tracked, it sets that activity's result to 999 and sends it a Back key press, so the activity's
 * own Back handling closes it.
 */
package com.zalvevel.sqm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.KeyEvent;

import app.util2.Logger;
import com.zalvevel.common.GlobalDataStore;

public class AutoLogoutReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		Log.v("ZalvevelSQM","Logout Broadcast from manifest ");
		Logger.log("AutoLogoutReceiver onReceive");
		
		try
		{
			// The add/edit screens' onKeyDown checks for 999 to return 999 instead of their normal
			// result. It is set even when no activity is tracked.
			GlobalDataStore.pendingCount = 999;
			if (GlobalDataStore.currentActivity2 != null)
			{
				GlobalDataStore.forceExitType = 1;
				GlobalDataStore.currentActivity2.setResult(999);
				GlobalDataStore.currentActivity2.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK) );
				Log.v("ZalvevelSQM","Force exiting User timeout");
			}
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}
	}
}
