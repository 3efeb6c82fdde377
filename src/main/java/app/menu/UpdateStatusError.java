/*
 * Handles a failed status update. It closes the progress dialog, tries to read a message field
 * from the JSON error body, then acts on the HTTP status code.
 */
package app.menu;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import org.json.JSONObject;

class UpdateStatusError implements Response.ErrorListener {
    final UpdateStatusTask task;

    UpdateStatusError(UpdateStatusTask task) {
        this.task = task;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        this.task.handler.adapter.progressDismissHandler.sendEmptyMessage(0);
        // Default text kept when the body is missing or is not JSON with a message.
        String errorMessage = "Error saving data";
        try {
            String data = new String(error.networkResponse.data, "UTF-8");
            JSONObject json = new JSONObject(data);
            errorMessage = (String) json.get("message");
            Log.v("OrderApp", "Error updating order - " + error.networkResponse.statusCode + " - " + errorMessage);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Without a network response, as with a timeout, nothing happens beyond closing the
        // dialog.
        if (error.networkResponse == null) {
            return;
        }
        // 401 triggers a token refresh and a retry of the same order and status. 410 shows the
        // server message in an alert. Any other code shows nothing to the user.
        if (error.networkResponse.statusCode == 401) {
            this.task.handler.adapter.refreshTokenAndRetry(this.task.orderGuid, this.task.status);
        } else if (error.networkResponse.statusCode == 410) {
            Message message = this.task.handler.adapter.errorHandler.obtainMessage();
            Bundle bundle = new Bundle();
            bundle.putString("ErrorMessage", errorMessage);
            message.setData(bundle);
            this.task.handler.adapter.errorHandler.sendMessage(message);
        }
    }
}
