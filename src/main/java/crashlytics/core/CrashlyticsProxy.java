/*
 * Implements every CrashlyticsBridge method by forwarding to the object that delegateRef.get()
 * returns at the time of that call. The delegate is looked up again on every call, so it can be
 * missing on one call and present on the next. When it is null, write calls do nothing, hasFile
 * and isEnabledFor answer true, isDebugging answers false, and getFileSet returns a shared
 * NullFileSet whose getters all return null.
 */
package crashlytics.core;

import java.io.File;

public final class CrashlyticsProxy implements CrashlyticsBridge
{
    /**
     * Shared result for a missing delegate. Callers receive null from each of its getters.
     */
    private static final FileSet NO_OP_FILES;
    private final l2.b_2 delegateRef;

    public CrashlyticsProxy(final l2.b_2 delegateRef) {
        this.delegateRef = delegateRef;
    }

    @Override
    public boolean hasFile(final String fileName) {
        final CrashlyticsBridge crashlyticsBridge = (CrashlyticsBridge)this.delegateRef.get();
        // With no delegate this answers true.
        return crashlyticsBridge == null || crashlyticsBridge.hasFile(fileName);
    }

    @Override
    public FileSet getFileSet(final String sessionId) {
        final CrashlyticsBridge crashlyticsBridge = (CrashlyticsBridge)this.delegateRef.get();
        FileSet fileSet;
        if (crashlyticsBridge == null) {
            fileSet = CrashlyticsProxy.NO_OP_FILES;
        }
        else {
            fileSet = crashlyticsBridge.getFileSet(sessionId);
        }
        return fileSet;
    }

    @Override
    public void writeSessionEvent(final String sessionId, final int type, final String typeName, final int versionCode, final long timestampMs, final long durationMs, final boolean anr, final int importance, final String threadName, final String libVersion) {
        final CrashlyticsBridge crashlyticsBridge = (CrashlyticsBridge)this.delegateRef.get();
        if (crashlyticsBridge != null) {
            crashlyticsBridge.writeSessionEvent(sessionId, type, typeName, versionCode, timestampMs, durationMs, anr, importance, threadName, libVersion);
        }
    }

    @Override
    public void writeUserData(final String sessionId, final String deviceId, final String userId, final String region, final String locale, final int screenWidth, final String installId) {
        final CrashlyticsBridge crashlyticsBridge = (CrashlyticsBridge)this.delegateRef.get();
        if (crashlyticsBridge != null) {
            crashlyticsBridge.writeUserData(sessionId, deviceId, userId, region, locale, screenWidth, installId);
        }
    }

    @Override
    public void writeTiming(final String sessionId, final String key, final long timestampMs) {
        final CrashlyticsBridge crashlyticsBridge = (CrashlyticsBridge)this.delegateRef.get();
        if (crashlyticsBridge != null) {
            crashlyticsBridge.writeTiming(sessionId, key, timestampMs);
        }
    }

    @Override
    public void writeFlag(final String premium, final String toString, final String version, final boolean patched) {
        final CrashlyticsBridge crashlyticsBridge = (CrashlyticsBridge)this.delegateRef.get();
        if (crashlyticsBridge != null) {
            crashlyticsBridge.writeFlag(premium, toString, version, patched);
        }
    }

    @Override
    public boolean isEnabledFor(final String fileName) {
        final CrashlyticsBridge crashlyticsBridge = (CrashlyticsBridge)this.delegateRef.get();
        return crashlyticsBridge == null || crashlyticsBridge.isEnabledFor(fileName);
    }

    @Override
    public boolean isDebugging(final String sessionId) {
        final CrashlyticsBridge crashlyticsBridge = (CrashlyticsBridge)this.delegateRef.get();
        // Unlike the other queries, a missing delegate gives false here.
        return crashlyticsBridge != null && crashlyticsBridge.isDebugging(sessionId);
    }

    static {
        NO_OP_FILES = new NullFileSet();
    }

    /**
     * Placeholder FileSet in which every location is null.
     */
    private static final class NullFileSet implements FileSet
    {
        @Override
        public File getSessionDir() {
            return null;
        }

        @Override
        public File getMetadataFile() {
            return null;
        }

        @Override
        public File getCrashFile() {
            return null;
        }

        @Override
        public File getEventsDir() {
            return null;
        }

        @Override
        public File getUserFile() {
            return null;
        }

        @Override
        public File getReportDir() {
            return null;
        }
    }
}
