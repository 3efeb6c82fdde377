/*
 * Runs the confirmed action for the row held in actionListener. For codes 0 and 1 it shows the
 * row's progress bar and starts an AppDownloadTask. For code 2 it opens the system uninstall
 * screen for the package named by item.url.
 */
package app.util2;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;

class ConfirmClickListener implements DialogInterface.OnClickListener {
    final ActionClickListener actionListener;

    ConfirmClickListener(ActionClickListener acl) {
        this.actionListener = acl;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        switch (actionListener.item.downloadedBytes) {
            case 0:
            case 1:
                actionListener.holder.progressBar.setVisibility(View.VISIBLE);
                // The thread pool executor lets downloads for several rows run at the same time.
                new AppDownloadTask(actionListener.item).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                break;
            case 2:
                Intent intent = new Intent(Intent.ACTION_DELETE);
                intent.setData(Uri.parse("package:" + actionListener.item.url));
                actionListener.adapter.activity.startActivity(intent);
                break;
            default:
                break;
        }

        // The code is set to 3 whatever the choice, so ActionClickListener ignores further taps
        // and the adapter shows "Refresh".
        actionListener.item.downloadedBytes = 3;
        actionListener.adapter.notifyDataSetChanged();
    }
}
