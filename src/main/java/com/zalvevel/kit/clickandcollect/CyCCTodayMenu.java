/*
 * Shows the kitchen menu for the loaded day, lets staff change item availability, and sends back
 * only the items marked as changed. On creation a progress dialog appears and loadHandler starts a
 * thread that queues a GET request to the kitchen menu endpoint. The response fills the shared
 * menuTypes array, the date field and the date label, and feeds the expandable list adapter.
 * Pressing the save button shows the dialog again, and updateHandler runs collectDirtyItems on a
 * new thread, which walks isDirty flags on those same objects and either posts the changed items
 * or closes the screen. dismissHandler hides the dialog at the end of every path.
 */
package com.zalvevel.kit.clickandcollect;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.StringRequest;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.menu.MenuAvailabilityAdapter;
import app.util2.DateUtils;

import com.zalvevel.common.GlobalDataStore;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CyCCTodayMenu extends AppCompatActivity {
    /**
     * Keeps this instance so anonymous listeners and the worker thread can reach the activity for
     * dialogs, finish and setResult.
     */
    private Activity activity;

    /**
     * Created by whichever of showProgress or the save button runs first, then reused and shown
     * again; dismissHandler only hides it and never clears the field.
     */
    private ProgressDialog progressDialog = null;
    private TextView titleView;
    private TextView subtitleView;
    private TextView dateView;

    private ExpandableListView menuList;

    /**
     * Set from the server response and handed to the adapter. If a save runs before any load, the
     * null array throws inside collectDirtyItems' try block and the screen closes with nothing
     * sent.
     */
    private JSONArray menuTypes = null;
    private MenuAvailabilityAdapter menuAdapter;

    /**
     * Date string exactly as the server returned it; it is copied into every submitted item, so
     * updates target the same day that was loaded.
     */
    private String date = "";


    /**
     * Each message starts a fresh max-priority thread that runs collectDirtyItems, keeping the
     * JSON walk off the main thread; the message contents are ignored.
     */
    final Handler updateHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            Thread t = new Thread(new Runnable() {
                public void run() {
                    collectDirtyItems();
                }
            });
            t.setPriority(Thread.MAX_PRIORITY);
            t.start();
        }
    };

    /**
     * Same pattern as updateHandler, but the thread only builds and queues the menu request; the
     * reply comes back through the Volley listeners.
     */
    final Handler loadHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            Thread t = new Thread(new Runnable() {
                public void run() {
                    loadMenu();
                }
            });
            t.setPriority(Thread.MAX_PRIORITY);
            t.start();
        }
    };

    /**
     * Bound to the main looper so background threads can post here to hide the dialog; the null
     * and isShowing checks make repeated dismiss messages harmless.
     */
    final Handler dismissHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
        }
    };


    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        GlobalDataStore.releaseActivity(this);
        GlobalDataStore.checkRootAccess(this);
        GlobalDataStore.warnUsbDebugging(this);

        setContentView(R.layout.kit_clickandcollect_todaymenu);
        activity = this;


        titleView = (TextView) findViewById(R.id.txtTitle);
        subtitleView = (TextView) findViewById(R.id.txtTitle2);
        dateView = (TextView) findViewById(R.id.txtDate);
        menuList = (ExpandableListView) findViewById(R.id.expMenus);

        this.setTitle(GlobalDataStore.locationAddress + " - Today's Menu");

        Button btn = (Button) findViewById(R.id.button2);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same dialog setup as showProgress, repeated here so saving works even if the
                // dialog was never created; it stays up until a dismiss message follows the submit
                // or the empty check.
                if (progressDialog == null) {
                    progressDialog = new ProgressDialog(activity);
                    progressDialog.setMessage(getString(R.string.pleaseWait));
                    progressDialog.setIndeterminate(true);
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                } else if (!progressDialog.isShowing()) progressDialog.show();
                updateHandler.sendEmptyMessage(0);
            }
        });

        // Starts the first load; the header text below is set while that request is still pending.
        showProgress();

        titleView.setText(CyCCMainForm.headerTitle);
        subtitleView.setText(CyCCMainForm.workstationTitle);
    }

    /**
     * Shows the blocking dialog, creating it on first use, then triggers loadMenu through
     * loadHandler. The dialog cannot be cancelled, so it stays until a response or error callback
     * posts to dismissHandler.
     */
    private void showProgress() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.pleaseWait));
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.show();
        } else if (!progressDialog.isShowing())
            progressDialog.show();

        loadHandler.sendEmptyMessage(0);
    }

    private void loadMenu() {
        String url = CyCCMainForm.apiBaseUrl + "/kitchen/getmenu";

        // method 0 = GET
        StringRequest sr = new StringRequest(0, url,

                new Response.Listener() {
                    @Override
                    public void onResponse(Object responseObj) {
                        // The raw Listener type delivers an Object, so the body is cast back to
                        // the String that StringRequest produces.
                        String response = (String) responseObj;
                        Log.v("ZalvevelSQM", "Response (Menus): " + response.toString());
                        try {
                            JSONObject jo = new JSONObject(response.toString());
                            // Written to the main form's static field so other screens can see
                            // whether the returned menu is for today.
                            CyCCMainForm.isMenuForToday = jo.getBoolean("isMenuForToday");
                            date = jo.getString("date");
                            Date dte = DateUtils.parseDateOnly(date);
                            // The label shows the day name followed by the short date, both taken
                            // from the parsed date-only value.
                            dateView.setText(DateUtils.getDayNameOf(dte.toString(), true) + " " + DateUtils.formatDateShort(dte, false));
                            menuTypes = jo.getJSONArray("menuTypes");
                            // The adapter is created once; later loads only call
                            // notifyDataSetChanged on the existing one.
                            if (menuAdapter == null) {
                                menuAdapter = new MenuAvailabilityAdapter(activity, menuTypes, menuList);
                                menuList.setAdapter(menuAdapter);
                            } else {
                                menuAdapter.notifyDataSetChanged();
                            }
                            dismissHandler.sendEmptyMessage(0);
                        } catch (Exception ex) {
                            dismissHandler.sendEmptyMessage(0);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        try {
                            // If there is no network response or its body is not JSON, the
                            // exception is caught and only printed, so the dismissal below still
                            // runs.
                            String serverresponse = new String(error.networkResponse.data, "UTF-8");
                            JSONObject jo = new JSONObject(serverresponse);
                            Log.v("ZalvevelSQM", "Error Getting Today Menu - " + error.networkResponse.statusCode + " - " + jo.get("message"));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        dismissHandler.sendEmptyMessage(0);
                    }
                }
        ) {


            @Override
            public Map getHeaders() {
                HashMap<String, String> headers = new HashMap<String, String>();
                // Both requests send the main form's access token as a bearer credential with a
                // JSON content type.
                String creds = "Bearer  " + CyCCMainForm.accessToken;
                headers.put("Content-Type", "application/json");
                headers.put("Authorization", creds);

                return headers;
            }
        };

        // Added to the main form's shared Volley queue, which performs the network work itself.
        CyCCMainForm.requestQueue.add(sr);

    }

    /**
     * Builds the update payload from every item flagged isDirty across all menu types. Each entry
     * carries the item GUID, its enabled flag, the loaded date and, when the item has portions, an
     * adjusted portions count. If nothing was collected, the dialog is hidden and the screen
     * closes without a request.
     */
    private void collectDirtyItems() {
        JSONArray portions = new JSONArray();
        try {
            for (int i = 0; i < menuTypes.length(); i++) {

                JSONObject jo = menuTypes.getJSONObject(i);
                JSONArray foodLines = jo.getJSONArray("menuItems");
                for (int j = 0; j < foodLines.length(); j++) {
                    JSONObject item = foodLines.getJSONObject(j);

                    // Items without the isDirty key count as unchanged.
                    if (item.has("isDirty") && item.getBoolean("isDirty") == true) {
                        JSONObject jitem = new JSONObject();
                        jitem.put("menuItemGuid", item.getString("menuItemGuid"));
                        jitem.put("isEnabled", item.getBoolean("isEnabled"));
                        jitem.put("date", date);
                        // Items whose portions value is JSON null are sent with only their enabled
                        // state and no portions field.
                        if (!item.isNull("portions")) {
                            int port = item.getInt("portions");
                            int aport = item.getInt("availablePortions");
                            int oldaport = item.getInt("availablePortionsOld");

                            // Both branches add the change in available portions to the total.
                            // With portions 20, available 8 and previous available 10, the first
                            // branch gives 20 - 2 = 18; with available 13 instead, the second
                            // gives 20 + 3 = 23.
                            if (oldaport > aport)
                                port = port - (oldaport - aport);
                            else
                                port = port + (aport - oldaport);

                            jitem.put("portions", port);
                        }
                        portions.put(jitem);
                    }
                }
            }
        } catch (Exception ex) {

        }

        // An exception stops the walk, but entries already added are still submitted here.
        if (portions.length() > 0)
            submitPortions(portions);
        else {
            dismissHandler.sendEmptyMessage(0);
            activity.finish();
        }
    }

    /**
     * POSTs the dirty items as a JSON array and closes the screen whether the call succeeds or
     * fails; both callbacks hide the dialog first.
     */
    private void submitPortions(JSONArray dirtyItems) {
        String url = CyCCMainForm.apiBaseUrl + "/kitchen/updatemenuportions";

        // method 1 = POST
        StringRequest ur = new StringRequest(1, url,

                new Response.Listener() {
                    @Override
                    public void onResponse(Object responseObj) {
                        String response = (String) responseObj;
                        Log.v("ZalvevelSQM", "Response (UpdateMenuPortions - Today): " + response);
                        try {
                            dismissHandler.sendEmptyMessage(0);
                            activity.finish();
                        } catch (Exception ex) {

                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        try {
                            String serverresponse = new String(error.networkResponse.data, "UTF-8");
                            JSONObject jo = new JSONObject(serverresponse);
                            Log.v("ZalvevelSQM", "Error UpdateMenuPortions - Today - " + error.networkResponse.statusCode + " - " + jo.get("message"));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        dismissHandler.sendEmptyMessage(0);
                        activity.finish();
                    }
                }
        ) {

            @Override
            public byte[] getBody() {
                // getBytes is called without a charset, so the array is encoded with the platform
                // default.
                return dirtyItems.toString().getBytes();
            }

            @Override
            public String getBodyContentType() {
                return "application/json";
            }


            @Override
            public Map getHeaders() {
                HashMap<String, String> headers = new HashMap<String, String>();
                String creds = "Bearer  " + CyCCMainForm.accessToken;
                headers.put("Content-Type", "application/json");
                headers.put("Authorization", creds);

                return headers;
            }
        };

        CyCCMainForm.requestQueue.add(ur);
    }

    @Override
    public void onActivityResult(int i, int result, Intent data) {
        super.onActivityResult(i, result, data);
        GlobalDataStore.currentActivity2 = this;
        // A result code of 999 from a child screen is passed up to this screen's caller and closes
        // this screen too.
        if (result == 999) {
            activity.setResult(999);
            activity.finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            // When the shared pending count is 999, the 999 result is set before closing; the back
            // key is consumed either way.
            if (GlobalDataStore.pendingCount == 999) {
                activity.setResult(999);
                finish();
            }
            finish();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }


}
