/*
 * Token refresh request whose form parameters carry the stored CyCCMainForm.refreshToken with
 * grant type refresh_token. It adds no Authorization header, and its task field links it back to
 * the RefreshAuthTask that built it.
 */
package app.menu;

import com.android.volley.Response;

import com.android.volley.toolbox.StringRequest;

import com.zalvevel.kit.clickandcollect.CyCCMainForm;

import java.util.HashMap;
import java.util.Map;

class RefreshTokenRequest extends StringRequest {
    final RefreshAuthTask task;

    RefreshTokenRequest(RefreshAuthTask task, int method, String url, Response.Listener listener, Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);
        this.task = task;
    }

    @Override
    public Map getParams() {
        HashMap params = new HashMap();
        params.put("refresh_token", CyCCMainForm.refreshToken);
        params.put("grant_type", "refresh_token");
        return params;
    }
}
