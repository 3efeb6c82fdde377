/*
 * Stand-in for the label printer vendor SDK's debug logger: writes to the Android log.
 */
package logging;

import android.util.Log;

public class Logger {
    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }
}
