package util;

import android.app.Activity;
import android.app.ProgressDialog;

/**
 * The busy indicator a screen shows while it reloads its list: start() shows it, stop() hides it.
 */
public class AsyncRefresher {
    private final Activity activity;
    private ProgressDialog dialog;

    public AsyncRefresher(Activity activity) {
        this.activity = activity;
    }

    public void start() {
        if (dialog == null) dialog = ProgressDialog.show(activity, "", "Loading...", true);
    }

    public void stop() {
        if (dialog != null) dialog.dismiss();
        dialog = null;
    }
}
