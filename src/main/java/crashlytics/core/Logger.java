/*
 * Thin wrapper over android.util.Log with a fixed tag and a minimum level, INFO by default. Each
 * level method logs when that level is at least the minimum, or when Log.isLoggable enables the
 * tag for it. For example, with level INFO (4), debug (3) fails the first test and logs only if
 * Log.isLoggable reports DEBUG as enabled for the tag. The one-argument forms pass a null
 * Throwable. getInstance returns one shared instance.
 */
package crashlytics.core;

import android.util.Log;

public class Logger {
    private int level;
    private final String tag;
    static final Logger DEFAULT;

    public static Logger getInstance() {
        return DEFAULT;
    }

    public void debug(String s) {
        this.debug(s, null);
    }

    public void debug(String s, Throwable t) {
        if (this.isLoggable(Log.DEBUG)) {
            Log.d(this.tag, s, t);
        }
    }

    public void error(String s) {
        this.error(s, null);
    }

    public void error(String s, Throwable t) {
        if (this.isLoggable(Log.ERROR)) {
            Log.e(this.tag, s, t);
        }
    }

    public void info(String s) {
        this.info(s, null);
    }

    public void info(String s, Throwable t) {
        if (this.isLoggable(Log.INFO)) {
            Log.i(this.tag, s, t);
        }
    }

    private boolean isLoggable(int priority) {
        // The second test lets the platform enable lower levels for this tag.
        return this.level <= priority || Log.isLoggable(this.tag, priority);
    }

    public Logger(String tag) {
        this.tag = tag;
        this.level = Log.INFO;
    }

    public void verbose(String s) {
        this.verbose(s, null);
    }

    public void verbose(String s, Throwable t) {
        if (this.isLoggable(Log.VERBOSE)) {
            Log.v(this.tag, s, t);
        }
    }

    public void warn(String s) {
        this.warn(s, null);
    }

    public void warn(String s, Throwable t) {
        if (this.isLoggable(Log.WARN)) {
            Log.w(this.tag, s, t);
        }
    }

    static {
        DEFAULT = new Logger("FirebaseCrashlytics");
    }
}
