package app.menu;

import com.android.volley.Response;

import com.android.volley.toolbox.StringRequest;

import com.zalvevel.kit.clickandcollect.CyCCMainForm;

import java.util.HashMap;
import java.util.Map;

class RefreshTokenRequest extends StringRequest {
    final RefreshAuthTask task;

    RefreshTokenRequest(RefreshAuthTask task, int i, String str, Response.Listener listener, Response.ErrorListener errorListener) {
        super(i, str, listener, errorListener);
        this.task = task;
    }

    /**
     * Form parameters for the refresh grant. refreshToken is read when this map is built.
     */
    @Override
    public Map getParams() {
        HashMap hashMap = new HashMap();
        hashMap.put("refresh_token", CyCCMainForm.refreshToken);
        hashMap.put("grant_type", "refresh_token");
        return hashMap;
    }
}
