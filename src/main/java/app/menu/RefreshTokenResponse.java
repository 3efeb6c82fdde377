/*
 * Stores the access and refresh tokens from a successful refresh in CyCCMainForm, then calls
 * sendStatusUpdate to retry the order update that got a 401.
 */
package app.menu;

import com.android.volley.Response;

import android.util.Log;

import com.zalvevel.kit.clickandcollect.CyCCMainForm;

import org.json.JSONObject;

class RefreshTokenResponse implements Response.Listener {
    final RefreshAuthTask task;

    RefreshTokenResponse(RefreshAuthTask task) {
        this.task = task;
    }

    @Override
    public void onResponse(Object response) {
        handleTokenResponse((String) response);
    }

    public void handleTokenResponse(String response) {
        Log.v("OrderApp", "Response (Auth) received");
        try {
            JSONObject json = new JSONObject(response);
            CyCCMainForm.accessToken = json.getString("access_token");
            CyCCMainForm.refreshToken = json.getString("refresh_token");
            RefreshAuthTask refreshAuthTask = this.task;
            // The retry passes an empty refundBy, so UpdateStatusTask picks the user for the
            // request body.
            refreshAuthTask.handler.adapter.sendStatusUpdate(refreshAuthTask.orderGuid, refreshAuthTask.status, "");
        } catch (Exception e) {
            Log.e("OrderApp", "Token response could not be handled", e);
        }
        // Runs after both success and failure, so the dialog closes even when the reply cannot be
        // parsed.
        this.task.handler.adapter.progressDismissHandler.sendEmptyMessage(0);
    }
}
