package app.menu;

import P.p_2;
import P.u_2;

import android.util.Log;

class RefreshTokenError implements p_2.a_2 {
    final RefreshAuthTask task;

    RefreshTokenError(RefreshAuthTask task) {
        this.task = task;
    }

    /**
     * A failed refresh only closes the progress dialog; the status update is not retried.
     */
    @Override
    public void a(u_2 error) {
        Log.v("OrderApp", "Error getting auth token for refresh");
        int code = error.i.a;
        this.task.handler.adapter.progressDismissHandler.sendEmptyMessage(0);
    }
}
