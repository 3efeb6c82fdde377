/*
 * JobIntentService form of the background sync, used from Android O on. enqueueSync queues work
 * under job id 1000, and onHandleWork runs BackgroundSync.runBackgroundSync.
 */
package com.zalvevel.sqm;

import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;
import app.list.BackgroundSync;

public class AutoSyncIntentServiceOrio extends JobIntentService
{
	public static void enqueueSync(Context context, Intent intent)
	{
		JobIntentService.enqueueWork(context, AutoSyncIntentServiceOrio.class, 1000, intent);
	}

	@Override
	protected void onHandleWork(Intent intent)
	{
		BackgroundSync.runBackgroundSync(this);

	}

}
