/*
 * Runs a started service that, when GlobalDataStore.currentActivity2 is set, starts a background
 * thread that every 10 seconds asks CyKitTemperatureCheck.deviceManager to start a scan, but only
 * while connectionState is not 3. The scan call is posted to that activity's UI thread. onDestroy
 * interrupts the thread, which ends its loop.
 */
package com.zalvevel.kit;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.zalvevel.common.GlobalDataStore;

public class BluetoothProbeService extends Service {

	private ProbeThread probeThread;
	/**
	 * Loop condition for ProbeThread; set true when the thread starts and cleared by any
	 * exception, including the interrupt from onDestroy.
	 */
	private boolean scanning = false;
		
	@Override
	public synchronized void onCreate() {
		super.onCreate();
		// The thread posts work through this activity, so it is only created when one exists;
		// otherwise probeThread stays null and onDestroy skips the interrupt.
		if (GlobalDataStore.currentActivity2 != null) {
			 probeThread = new ProbeThread();
			 probeThread.start();
		}
	    Log.v("ZalvevelSQM", "Bluetooth Connection Service Started");
	}
	
	@Override
	public synchronized void onDestroy() {
		super.onDestroy();
		if (probeThread != null) {
			// Interrupting wakes the sleep below, whose InterruptedException clears scanning and
			// ends run.
			probeThread.interrupt();
		}
		probeThread = null;
		Log.v("ZalvevelSQM", "Bluetooth Connection Service Stopped");
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	class ProbeThread extends Thread {

		public void run() {
			scanning = true;
			while (scanning) {
				try {
					if ((CyKitTemperatureCheck.connectionState != 3) && (CyKitTemperatureCheck.deviceManager != null)) {
						GlobalDataStore.currentActivity2.runOnUiThread(new Runnable() { 
							public void run() {
								CyKitTemperatureCheck.deviceManager.startScan(1,5);
							}
						});
						Log.v("ZalvevelSQM", "Sacaning started");
					}
					Thread.sleep(10000); //Scan every 10 seconds
				} catch (InterruptedException e) {
					scanning = false;
				} catch (Exception e) {
					scanning = false;
				}
			}
		}

	}

}
