/*
 * Handles a DownloadManager broadcast by looking up that download's row by its id. When the status
 * is successful, it reads the local URI and file name and logs the name's last path segment.
 * Exceptions are printed, and the cursor is closed in every case.
 */
package com.zalvevel.common;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;

public class CyDownloadReceiver extends BroadcastReceiver {
    /**
     * Looked up on the first broadcast and reused by later ones delivered to this receiver
     * instance.
     */
    private DownloadManager dm;

    @SuppressLint("Range")
    @Override
    public void onReceive(Context context, Intent intent) {
        Cursor c = null;
        try {
            // An intent without a download id yields -1 here.
            long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(downloadId);
            if (dm == null) {
                dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            }
            c = dm.query(query);
            if (c.moveToFirst()) {
                int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                if (DownloadManager.STATUS_SUCCESSFUL == c.getInt(columnIndex)) {
                    String uriString = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                    String  sMediaFileName = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
                    // Keeps the text after the last '/', for example "/sdcard/Download/report.pdf"
                    // becomes "report.pdf"; a name without '/' is kept whole, since lastIndexOf
                    // returns -1 and the substring starts at 0.
                    sMediaFileName = sMediaFileName.substring(sMediaFileName.lastIndexOf('/') + 1, sMediaFileName.length());
                    Log.d("ddddddddddddd", "sMediaFileName " + sMediaFileName);
                }
            }
        }catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }
}
