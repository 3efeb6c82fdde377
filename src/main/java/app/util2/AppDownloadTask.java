/*
 * Downloads the file named by the item's localPath into the external files directory of
 * GlobalDataStore.currentActivity2. It then opens the file with an ACTION_VIEW intent typed as an
 * Android package archive. doInBackground runs download off the main thread and reports byte
 * counts through publishProgress, and onProgressUpdate passes them to updateProgress on the UI
 * thread. The item's status becomes DOWNLOADING first, then COMPLETE on success or NOT_STARTED on
 * any exception.
 */
package app.util2;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.view.View;
import android.widget.ProgressBar;

import androidx.core.content.FileProvider;

import com.zalvevel.common.GlobalDataStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class AppDownloadTask extends AsyncTask<Void, Integer, Void> {

    final DownloadItem app;

    public AppDownloadTask(DownloadItem item) {
        app = item;
    }

    protected Void download(Void... voids) {

        // Set before any network work, so ActionClickListener ignores taps and ExternalAppAdapter
        // shows the bar while this runs.
        app.setStatus(DownloadItem.DownloadStatus.DOWNLOADING);

        try {
            URL url = new URL("https://sync.example/androidsync/ExternalApps/" + app.localPath);
            File file = new File(GlobalDataStore.currentActivity2.getExternalFilesDir("/ZalvevelData/ExternalApps/"), app.localPath);

            URLConnection urlConnection = url.openConnection();
            urlConnection.setConnectTimeout(20000);

            // The size reported for the response becomes the progress maximum, so the later
            // progress values are raw byte counts and not percentages.
            int totalFileSize = urlConnection.getContentLength();

            app.setProgressMax(totalFileSize);

            try (InputStream inputStream = urlConnection.getInputStream();
                 FileOutputStream fileOutputStream = new FileOutputStream(file)) {
            byte[] buffer = new byte[1024];
            int bufferLength = 0;
            int downloadedBytes = 0;
            // read returns -1 at the end of the stream, which ends the loop.
            while ((bufferLength = inputStream.read(buffer)) > 0) {
                fileOutputStream.write(buffer, 0, bufferLength);
                downloadedBytes += bufferLength;
                int percent = downloadedBytes * 100 / totalFileSize;
                // Publishing a single value means a byte-count update; for example, after three
                // full 1024-byte reads this sends 3072.
                publishProgress(downloadedBytes);
            }
            fileOutputStream.close();
            // updateProgress treats any call with more than one value as the end signal.
            publishProgress(downloadedBytes, downloadedBytes); // to hide bar
            }


            Intent intent = new Intent(Intent.ACTION_VIEW);
            // From API 24 on, the file is shared through a FileProvider content URI with the
            // authority package name plus ".provider" and a read grant. Older versions get a plain
            // file URI.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Uri photoURI = FileProvider.getUriForFile(GlobalDataStore.currentActivity2,
                        GlobalDataStore.currentActivity2.getApplicationContext().getPackageName() + ".provider",
                        file);
                intent.setDataAndType(photoURI, "application/vnd.android.package-archive");
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
            }

            GlobalDataStore.currentActivity2.startActivity(intent);
        } catch (final Exception ex) {
            ex.getMessage();
            app.setStatus(DownloadItem.DownloadStatus.NOT_STARTED);
            return null;
        }

        app.setStatus(DownloadItem.DownloadStatus.COMPLETE);

        return null;
    }

    protected void updateProgress(Integer... values) {
        ProgressBar bar = app.getProgressBar();
        // One value stores the byte count in the item and moves the bound bar; any other count
        // hides the bar.
        if (values.length==1) {

            app.setProgress(values[0]);
            if (bar!=null) {
                bar.setProgress(app.getProgress());
                bar.invalidate();
            }
        }
        else {
            if (bar!=null) {
                bar.setVisibility(View.GONE);
                bar.invalidate();}
        }
    }

    /**
     * Runs on AsyncTask's background thread.
     */
    @Override
    protected Void doInBackground(Void... voids) {
        return download(voids);
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        updateProgress(values);
    }
}
