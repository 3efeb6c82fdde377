/*
 * POST carrying the JSON body built by UpdateStatusTask, sent with the current
 * CyCCMainForm.accessToken as a bearer Authorization header.
 */
package app.menu;

import com.android.volley.Response;

import com.android.volley.toolbox.StringRequest;

import com.zalvevel.kit.clickandcollect.CyCCMainForm;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

class UpdateStatusRequest extends StringRequest {
    final UpdateStatusTask task;
    final JSONObject body;

    UpdateStatusRequest(UpdateStatusTask task, int method, String url, Response.Listener listener, Response.ErrorListener errorListener, JSONObject body) {
        super(method, url, listener, errorListener);
        this.task = task;
        this.body = body;
    }

    @Override
    public byte[] getBody() {
        // The JSON text replaces StringRequest's default form-encoded body, matching the
        // Content-Type set below.
        return this.body.toString().getBytes();
    }

    @Override
    public Map getHeaders() {
        // The token is read when headers are built, so a retry after a refresh sends the new
        // value.
        String token = CyCCMainForm.accessToken;
        String header = "Bearer  " + token;
        HashMap headers = new HashMap();
        headers.put("Content-Type", "application/json");
        headers.put("Authorization", header);
        return headers;
    }
}
