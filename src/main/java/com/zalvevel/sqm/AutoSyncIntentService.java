/*
 * Runs BackgroundSync.runBackgroundSync on the IntentService worker thread for each start;
 * BackgroundSyncReceiver uses it below Android O.
 */
package com.zalvevel.sqm;

import app.list.BackgroundSync;

import android.app.IntentService;
import android.content.Intent;

import app.util2.Logger;

public class AutoSyncIntentService extends IntentService
{
	public AutoSyncIntentService()
	{
		super("AutoSyncIntentService");
	}
	@Override
	protected void onHandleIntent(Intent intent)
	{
		Logger.log("AutoSyncIntentService onHandleIntent ");
		BackgroundSync.runBackgroundSync(this);
	}
}
