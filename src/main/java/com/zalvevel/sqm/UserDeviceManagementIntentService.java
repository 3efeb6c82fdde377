/*
 * Sends device management data to the server on the IntentService worker thread. It ignores the
 * intent's contents and logs a formatted timestamp before and after
 * GlobalDataStore.sendUserDeviceMgtDataToServer.
 */
package com.zalvevel.sqm;

import android.app.IntentService;
import android.content.Intent;
import android.text.format.DateFormat;
import android.util.Log;

import app.util2.Logger;
import com.zalvevel.common.GlobalDataStore;

public class UserDeviceManagementIntentService extends IntentService {

	public UserDeviceManagementIntentService() {
		// This name is given to the worker thread that runs onHandleIntent.
		super("UserDeviceManagementIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Logger.log("UserDeviceManagementIntentService onHandleIntent");

		Log.v("ZalvevelSQM", "Start Sending DeviceData msg: " + DateFormat.format("MM/dd/yy h:mmaa", System.currentTimeMillis()));
		GlobalDataStore.sendUserDeviceMgtDataToServer();
		Log.v("ZalvevelSQM", "End Sending DeviceData msg: " + DateFormat.format("MM/dd/yy h:mmaa", System.currentTimeMillis()));
	}

}
