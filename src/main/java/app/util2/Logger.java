package app.util2;

import android.util.Log;

import com.zalvevel.common.GlobalDataStore;

/**
 * Trail of the app's steps (messages like "cyMain onCreate"): each goes to the Android log and is
 * kept by the crash reporter, which sends the latest ones with a crash report.
 */
public class Logger {
    public static void log(String message) {
        Log.v("ZalvevelSQM", message);
        GlobalDataStore.crashReporter.log(message);
    }

    public static void info(String message) {
        Log.i("ZalvevelSQM", message);
        GlobalDataStore.crashReporter.log(message);
    }
}
