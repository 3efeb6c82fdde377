/*
 * Mutable record for one file download, holding its name, URL, local path, byte counts, retry
 * count and an optional status icon and progress bar. Status, progress and the progress bar are
 * volatile so a write on one thread is visible to reads on another. setProgressMax calls the bar
 * directly, so setProgressBar must come first.
 */
package app.util2;

import android.widget.ImageView;
import android.widget.ProgressBar;

public class DownloadItem
{
    /**
     * Status starts at NOT_STARTED.
     */
    public enum DownloadStatus { NOT_STARTED, QUEUED, DOWNLOADING, COMPLETE }
    public int fileSize;
    public String fileName;
    public int totalBytes;
    public int retryCount = 0;
    private volatile ProgressBar progressBar;
    private volatile Integer progress = 0;
    private volatile DownloadStatus status = DownloadStatus.NOT_STARTED;
    public String guid = "";
    public String localPath = "";
    public String url = "";
    public ImageView statusIcon = null;
    public int downloadedBytes = 0;
    public String mimeType = "";
    public String title = "";

    public DownloadStatus getStatus() { return status; }
    public Integer getProgress() { return progress; }
    public ProgressBar getProgressBar() { return progressBar; }
    public void setStatus(DownloadStatus status) { this.status = status; }
    /**
     * Calls the bar directly, so it throws if no progress bar has been set.
     */
    public void setProgressMax(int max) { progressBar.setMax(max); }
    public void setProgress(Integer progress) { this.progress = progress; }
    public void setProgressBar(ProgressBar progressBar) { this.progressBar = progressBar; }
}
