/*
 * Handles a failed token refresh by logging and closing the adapter's progress dialog. The pending
 * status update is dropped, and the user sees no message.
 */
package app.menu;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import android.util.Log;

class RefreshTokenError implements Response.ErrorListener {
    final RefreshAuthTask task;

    RefreshTokenError(RefreshAuthTask task) {
        this.task = task;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        Log.v("OrderApp", "Error getting auth token for refresh");
        int code = error.networkResponse != null ? error.networkResponse.statusCode : -1;
        this.task.handler.adapter.progressDismissHandler.sendEmptyMessage(0);
    }
}
