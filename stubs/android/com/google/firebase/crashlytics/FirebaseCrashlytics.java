/*
 * Stand-in for the crash-reporting service (Firebase Crashlytics), which needs Google's servers
 * and does not run on a JVM. It keeps the breadcrumbs and keys the app gives it, and a recorded
 * exception is written with them to the Android log (tag "CrashReport") instead of being sent.
 */
package com.google.firebase.crashlytics;

import android.util.Log;

import java.util.ArrayDeque;
import java.util.Map;
import java.util.TreeMap;

public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();
    private static final int MAX_LOGS = 64;

    private final ArrayDeque<String> logs = new ArrayDeque<String>();
    private final Map<String, String> keys = new TreeMap<String, String>();

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    /** A breadcrumb sent with the next report; only the latest ones are kept. */
    public synchronized void log(String message) {
        if (logs.size() == MAX_LOGS) logs.removeFirst();
        logs.addLast(message);
    }

    /** A key/value sent with every report. */
    public synchronized void setCustomKey(String key, String value) {
        keys.put(key, value);
    }

    /** Reports an exception with the keys and breadcrumbs kept so far. */
    public synchronized void recordException(Throwable throwable) {
        StringBuilder report = new StringBuilder("Exception report");
        for (Map.Entry<String, String> key : keys.entrySet()) {
            report.append("\n  ").append(key.getKey()).append(" = ").append(key.getValue());
        }
        for (String message : logs) {
            report.append("\n  log: ").append(message);
        }
        Log.e("CrashReport", report.toString(), throwable);
    }
}
