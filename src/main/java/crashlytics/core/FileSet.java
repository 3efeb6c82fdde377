/*
 * Group of file and directory locations for one session.
 */
package crashlytics.core;

import java.io.File;

public interface FileSet {
    File getSessionDir();
    File getMetadataFile();
    File getCrashFile();
    File getEventsDir();
    File getUserFile();
    File getReportDir();
}
