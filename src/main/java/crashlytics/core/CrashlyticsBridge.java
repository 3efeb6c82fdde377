/*
 * Interface for recording per-session items such as timings, events, user data and flags, and for
 * asking about files, debugging state and a session's file locations.
 */
package crashlytics.core;

public interface CrashlyticsBridge {
    void writeTiming(String sessionId, String key, long timestampMs);
    void writeSessionEvent(String sessionId, int type, String typeName, int versionCode, long timestampMs, long durationMs, boolean anr, int importance, String threadName, String libVersion);
    FileSet getFileSet(String sessionId);
    void writeUserData(String sessionId, String deviceId, String userId, String region, String locale, int screenWidth, String installId);
    boolean hasFile(String fileName);
    boolean isDebugging(String sessionId);
    void writeFlag(String premium, String toString, String version, boolean patched);
    boolean isEnabledFor(String fileName);
}
