/*
 * On each broadcast, posts the stored refresh token to the API's token endpoint and, on success,
 * replaces the access and refresh tokens held in `CyCCMainForm`. Failures are only logged.
 */
package com.zalvevel.kit.clickandcollect;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.StringRequest;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class BackgroundRefreshTokenReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
        try {
            String url = CyCCMainForm.apiBaseUrl + "/auth/token";
            // Method 1 is Volley's POST, so the map from `getParams` is sent as the form body.
            StringRequest jsonRequest = new StringRequest(1, url,
                    new Response.Listener() {
                        @Override
                        public void onResponse(Object response) {
                            handleResponse((String) response);
                        }

                        public void handleResponse(String response) {
                            Log.v("ZalvevelSQM", "Response (Refresh) received");
                            try {
                                JSONObject json = new JSONObject(response);
                                // Both tokens are set only if the reply parses and has both keys;
                                // the access token is assigned first, so a reply missing
                                // "refresh_token" updates only the access token.
                                CyCCMainForm.accessToken = json.getString("access_token");
                                CyCCMainForm.refreshToken = json.getString("refresh_token");
                            } catch (Exception ex) {

                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    try {
                        // When no reply arrived, `networkResponse` is null and the exception is
                        // caught here.
                        String result = new String(error.networkResponse.data, "UTF-8");
                        JSONObject jsonResult = new JSONObject(result);
                        Log.v("ZalvevelSQM", "Error getting refresh token - "
                                + String.valueOf(error.networkResponse.statusCode) + " - " + jsonResult.get("message"));
                    } catch (Exception exc) {
                        exc.printStackTrace();
                    }
                }
            }) {
                @Override
                public Map getParams() {
                    Map params = new HashMap();
                    params.put("refresh_token", CyCCMainForm.refreshToken);
                    params.put("grant_type", "refresh_token");
                    return params;
                }
            };
            CyCCMainForm.requestQueue.add(jsonRequest);
        } catch (Exception ex) {
        }
    }
}
