/*
 * Handles a tap on an app row. The tap is ignored while the item downloads or when its
 * downloadedBytes code is 3 or more. Otherwise a confirm dialog opens whose wording depends on the
 * code being 0, 1 or 2. Both dialog buttons receive this listener, which gives them the item,
 * holder and adapter.
 */
package app.util2;

import android.app.AlertDialog;
import android.view.View;

class ActionClickListener implements View.OnClickListener {
    final ExternalAppAdapter.AppViewHolder holder;
    final DownloadItem item;
    final ExternalAppAdapter adapter;

    ActionClickListener(ExternalAppAdapter a, DownloadItem i, ExternalAppAdapter.AppViewHolder h) {
        this.adapter = a;
        this.item = i;
        this.holder = h;
    }

    @Override
    public void onClick(View v) {
        // An item that is downloading or already past confirmation gets no dialog.
        if (item.getStatus() == DownloadItem.DownloadStatus.DOWNLOADING) {
            return;
        } else if (item.downloadedBytes >= 3) {
            return;
        }

        AlertDialog.Builder alert = new AlertDialog.Builder(adapter.activity);

        String title = "";
        String msg = "";

        // Here downloadedBytes acts as an action code: 0 is install, 1 is update and 2 is
        // uninstall. A negative code matches no case and leaves the title and message empty.
        switch (item.downloadedBytes) {
            case 0:
                title = "Install";
                msg = "Do you want to download and install " + item.fileName + " ? ";
                break;
            case 1:
                title = "Update";
                msg = "Do you want to download and update " + item.fileName + " ? ";
                break;
            case 2:
                title = "Uninstall";
                msg = "Do you want to uninstall " + item.fileName + " ? ";
                break;
        }

        alert.setTitle(title);
        alert.setMessage(msg);
        alert.setPositiveButton(R.string.ok_title, new ConfirmClickListener(this));
        alert.setNegativeButton(R.string.cancel_title, new AppCancelClickListener(this));
        alert.show();
    }
}
