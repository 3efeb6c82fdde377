/*
 * Runs a background thread that calls BTPrinter.printNextOrder over and over while the service
 * lives. The thread starts in onCreate only when the shared store has a current activity;
 * otherwise running stays false and onDestroy skips the interrupt. onDestroy interrupts the thread
 * and clears the flag that the loop checks on each pass, and any exception from a print call also
 * clears it and ends the loop. Binding is not supported.
 */
package com.zalvevel.kit.clickandcollect;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.zalvevel.common.GlobalDataStore;

public class PrinterService extends Service {
    private PrinterThread printerThread;
    /**
     * Volatile because the service callbacks write it on the main thread while the printer
     * thread's loop reads it.
     */
    private volatile boolean running = false;

    @Override
    public synchronized void onCreate() {
        super.onCreate();

        if(GlobalDataStore.currentActivity2 != null) {
            printerThread = new PrinterThread();
            running = true;
            printerThread.start();
        }

        Log.v("ZalvevelSQM", "Print service Started");
    }

    @Override
    public synchronized void onDestroy()
    {
        super.onDestroy();

        if(running) {
            printerThread.interrupt();
        }

        printerThread = null;
        running = false;

        Log.v("ZalvevelSQM", "Print service Stopped");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }



    class PrinterThread extends Thread {

        @Override
        public void run() {
            Looper.prepare();

            while(running) {

                try {

                    BTPrinter.printNextOrder();

                } catch(Exception ex) {
                    running = false;
                }
            }
            // Handles the messages already queued for this thread, then returns.
            Looper.myLooper().quitSafely();
            Looper.loop();
        }

    }

}
