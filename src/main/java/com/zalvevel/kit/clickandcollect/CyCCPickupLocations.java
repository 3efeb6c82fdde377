/*
 * Lets the user choose which collection locations the order screens load. onCreate shows a
 * progress dialog and, through loadTimeSlotsHandler, starts a thread that queues a GET for the
 * collection time slots. The response gets a "selected" flag per entry from
 * CyCCMainForm.selectedPickupLocations, and loadedHandler binds the list adapter to the same
 * timeSlots array. The back button requires at least one selected entry; saveSelectedLocations
 * then reads the flags, writes the selection to CyCCMainForm and to shared preferences, and the
 * screen closes.
 */
package com.zalvevel.kit.clickandcollect;

import com.android.volley.VolleyError;
import com.android.volley.Response;

import com.android.volley.toolbox.StringRequest;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import app.list2.BaseActivity;
import app.menu.CollectionLocationAdapter;
import com.zalvevel.common.GlobalDataStore;

public class CyCCPickupLocations extends BaseActivity {

	private Activity activity;
    private ListView locationsList;
    /**
     * Stays null until a response is parsed; if it is still null, the loops in hasSelectedLocation
     * and saveSelectedLocations throw inside their try blocks, so hasSelectedLocation reports that
     * nothing is selected.
     */
    public JSONArray timeSlots = null;
    private CollectionLocationAdapter locationsAdapter = null;
	
    private ProgressDialog progressDialog = null;
    
	/**
	 * Builds a new adapter from timeSlots on each message and then hides the dialog.
	 */
	final Handler loadedHandler = new Handler(Looper.getMainLooper()) {
		
        @Override
        public void handleMessage(Message msg) {
            locationsAdapter = new CollectionLocationAdapter(activity, timeSlots);
            locationsList.setAdapter(locationsAdapter);
            if (progressDialog != null) {
	        	if (progressDialog.isShowing()) {
	        		progressDialog.dismiss();
				}
        	}
        }
    };
    
    final Handler dismissProgressHandler = new Handler(Looper.getMainLooper()) {
    	
        @Override
        public void handleMessage(Message msg) {
        	if (progressDialog != null) {
	        	if (progressDialog.isShowing()) {
	        		progressDialog.dismiss();
				}
        	}
        }
    };
	
    final Handler loadTimeSlotsHandler = new Handler(Looper.getMainLooper()) {
    	
        @Override
        public void handleMessage(Message msg) {
        	 Thread thread = new Thread(new Runnable(){
                 @Override
                 public void run() {
                     fetchTimeSlots();
                 }
             });
             thread.setPriority(Thread.MAX_PRIORITY);
             thread.start();
        }
    };
    
    /**
     * Unlike the order screen, this builds and shows the dialog only on the first call, but it
     * posts a load on every call.
     */
    private void showProgress() {
			
        if (progressDialog == null) {
	        progressDialog = new ProgressDialog(this);
	        progressDialog.setMessage(this.getString(R.string.message_please_wait));
	        progressDialog.setIndeterminate(true);
	        progressDialog.setCancelable(false);
	        progressDialog.show();
        }

        loadTimeSlotsHandler.sendEmptyMessage(0);
    }
    
    private void fetchTimeSlots()
	{
    	try
    	{
	    	String url = CyCCMainForm.apiBaseUrl + "/kitchen/getcollectiontimeslots";
	        
	        // method 0 = GET
	        StringRequest apiRequest = new StringRequest(0, url, new Response.Listener() {
	
			    @Override
			    public void onResponse(Object response) {
			        String resp = (String) response;
			        handleResponse(resp);
			    }
	
				public void handleResponse(String response) {
			        Log.v("ZalvevelSQM", "Response (Collectiontimeslots): " + response.toString());

			        try {
				    	// A stored empty list stands for every location, so each entry defaults to
				    	// selected. Otherwise only entries whose collectionLocationGuid matches a
				    	// stored one, ignoring case, are marked: with stored [A] and slots A and
				    	// B, A is true and B is false.
				    	timeSlots  = new JSONArray(response);
				    	// mark the locations that are already selected
				    	for (int i = 0; i < timeSlots.length(); i++) {
							JSONObject timeSlot = timeSlots.getJSONObject(i);
							timeSlot.put("selected", CyCCMainForm.selectedPickupLocations.length() == 0);
							for (int j = 0; j < CyCCMainForm.selectedPickupLocations.length(); j++) {
								if (CyCCMainForm.selectedPickupLocations.getJSONObject(j).getString("collectionLocationGuid").equalsIgnoreCase(timeSlot.getString("collectionLocationGuid"))) {
									timeSlot.put("selected", true);
									break;
								}
							}
						}
				    	loadedHandler.sendEmptyMessage(0);
			        } catch (Exception ex) {
			        	// On a parse failure the dialog is hidden without binding an adapter, so
			        	// the list stays empty.
			        	Log.v("ZalvevelSQM", "Error passing response <getorders>" + ex.getMessage());
			        	dismissProgressHandler.sendEmptyMessage(0);
			        }
			    }
			}, new Response.ErrorListener() {
			    @Override
			    public void onErrorResponse(VolleyError error) {
			    	try {
			            String body = new String(error.networkResponse.data, "UTF-8");
			            JSONObject jsonObj = new JSONObject(body);
			            String message = "Error getting Collectiontimeslots - " + String.valueOf(error.networkResponse.statusCode) + " - " + jsonObj.get("message").toString();
	
			            Log.v("ZalvevelSQM", message);
			        } catch (Exception ex) {
			        	ex.printStackTrace();
			        }
			        dismissProgressHandler.sendEmptyMessage(0);
			    }
			}) {
	            // GET carries no body, so only the bearer header is added for authorization.
	            @Override
	            public Map getHeaders() {
	                String bearerAuth = "Bearer  " + CyCCMainForm.accessToken;
	                Map<String, String>  params = new HashMap<String, String>();  
	                params.put("Content-Type", "application/json");
	                params.put("Authorization", bearerAuth);
	                return params;
	            }
			};
	
			CyCCMainForm.requestQueue.add(apiRequest);
    	} catch (Exception ex) {}
	}
    
    /**
     * Stores a {"collectionLocationGuid": ...} object for each selected entry, except that
     * selecting all entries is stored as an empty array: 3 of 3 selected gives [], 2 of 3 gives
     * two objects. The same JSON text goes into CyCCPrefsFile under "SelectedPickupLocations",
     * written with apply.
     */
    private void saveSelectedLocations() {
    	CyCCMainForm.selectedPickupLocations = new JSONArray();
    	try {
			int selectedCount = 0;
    		for (int i = 0; i < timeSlots.length(); i++) {
				JSONObject timeSlot = timeSlots.getJSONObject(i);
				if (timeSlot.getBoolean("selected")) {
					selectedCount++;
					
		    		JSONObject collectionLocation = new JSONObject();
		    		collectionLocation.put("collectionLocationGuid", timeSlot.getString("collectionLocationGuid"));
		    		CyCCMainForm.selectedPickupLocations.put(collectionLocation);
				}
			}
    		// all locations selected is stored as an empty list
    		if (selectedCount == timeSlots.length()) {
        		CyCCMainForm.selectedPickupLocations = new JSONArray();
    		}
    		SharedPreferences settings = getSharedPreferences("CyCCPrefsFile", MODE_PRIVATE);
		    SharedPreferences.Editor editor = settings.edit();
		    editor.putString("SelectedPickupLocations", CyCCMainForm.selectedPickupLocations.toString());
		    editor.apply();
    	} catch (Exception ex) {}
    }
    
    /**
     * Returns true as soon as one entry is flagged; otherwise it shows an alert and returns false,
     * and the caller keeps the screen open.
     */
    private boolean hasSelectedLocation() {
    	boolean selected = false;
    	try {
    		for (int i = 0; i < timeSlots.length(); i++) {
				JSONObject timeSlot = timeSlots.getJSONObject(i);
				if (timeSlot.getBoolean("selected")) {
					selected = true;
					break;
				}
			}
    	} catch (Exception ex) {}
		if (!selected) {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle("Collection Location");
			builder.setMessage("Select at least one collection location");
			builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
	        });
			builder.show();
		}
    	return selected;
    }
    
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		GlobalDataStore.currentActivity2 = this;
		// A child returning 999 makes this activity return 999 to its caller and finish.
		if (resultCode == 999) {
			activity.setResult(999);
			activity.finish();
		} 
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cy_cc_pickuplocations);
		this.activity = this;
		
		activity.setTitle(GlobalDataStore.locationAddress + " - Collection Locations");
		locationsList = (ListView) findViewById(R.id.locationsListView);
		GlobalDataStore.currentActivity2 = this;
		
	    Button back = (Button) findViewById(R.id.buttonBack);
	    back.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	        	// The selection is saved and the screen closed only when at least one location is
	        	// selected; otherwise the user stays here with the alert.
	        	if (hasSelectedLocation()) {
	        		saveSelectedLocations();
		            activity.finish();
				}
	        }

	    });
		showProgress();
	}
	
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		// The back key leaves without calling saveSelectedLocations, so the stored selection stays
		// unchanged; pendingCount 999 additionally sets result 999 for the caller.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (GlobalDataStore.pendingCount == 999) {
				activity.setResult(999);
				finish();
			} else {
				finish();
			}
			return true;
		}
		
		return super.onKeyDown(keyCode, event);
	}
}
