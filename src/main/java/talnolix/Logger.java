package talnolix;

import android.util.Log;

/**
 * Simple wrapper for Android Log calls.
 */

class Logger
{
    /**
     * Both methods pass tag and text straight to android.util.Log.
     */
    void debug(String tag, String e)
    {
        Log.d(tag, e);
    }

    void error(String tag, String e)
    {
        Log.e(tag, e);
    }
}
