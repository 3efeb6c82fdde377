/*
 * Shows one status list of click-and-collect orders, chosen by the "OrderType" extra (1 pending, 2
 * accepted, 3 fulfilled, 4 rejected, 5 refunded), and keeps it in step with a REST endpoint.
 * onCreate clears the shared order arrays and calls showProgressAndLoadOrders, which shows a
 * progress dialog and posts to a handler that starts a thread to queue a Volley POST. The response
 * writes the count and orders into CyCCMainForm's static fields for that status, binds or updates
 * the adapter, then calls onConfirm to retitle the screen. A 401 leads to refreshAuthToken, whose
 * success calls onDismiss to load again. Tokens, base URL, request queue and order data are all
 * shared through CyCCMainForm static fields.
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
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ExpandableListView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import app.list2.BaseActivity;
import app.menu.ItemActionListener;
import app.menu.OrderListAdapter;
import com.zalvevel.common.GlobalDataStore;

public class CyCCOrders extends BaseActivity implements ItemActionListener {
	
	private Activity activity;
	private ExpandableListView ordersList;
	private OrderListAdapter ordersAdapter;
	private TextView headerText;
	private TextView subHeaderText;
	/**
	 * Status id sent to the server as statusId and used by every switch to choose which
	 * CyCCMainForm fields are written; 0, the value when the extra is absent, matches no case, so
	 * no adapter is ever created.
	 */
	private int orderType = 0;
	
    /**
     * Created on the first show call and reused by both show methods; it is hidden only through
     * dismissProgressHandler.
     */
    private ProgressDialog progressDialog = null;
    
    /**
     * Does nothing when no dialog exists yet or it is already hidden, so every response and error
     * path can send to it without checking.
     */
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
	
    /**
     * Handles the message on the main looper but calls loadOrders on a new thread; loadOrders only
     * builds the request and adds it to the Volley queue.
     */
    final Handler loadOrdersHandler = new Handler(Looper.getMainLooper()) {
    	
        @Override
        public void handleMessage(Message msg) {
        	 Thread thread = new Thread(new Runnable(){
                 @Override
                 public void run() {
                     loadOrders();
                 }
             });
             thread.setPriority(Thread.MAX_PRIORITY);
             thread.start();
        }
    };
	
    /**
     * Same pattern as loadOrdersHandler, for refreshAuthToken.
     */
    final Handler refreshTokenHandler = new Handler(Looper.getMainLooper()) {
    	
        @Override
        public void handleMessage(Message msg) {
        	 Thread thread = new Thread(new Runnable(){
                 @Override
                 public void run() {
                     refreshAuthToken();
                 }
             });
             thread.setPriority(Thread.MAX_PRIORITY);
             thread.start();
        }
    };
    
	/**
	 * Posts a JSON body such as {"statusId":"2","recordCount":"50","collectionLocations":[...]}
	 * for orderType 2, so at most 50 orders are asked for; an empty collectionLocations array is
	 * what CyCCPickupLocations stores when every location is selected.
	 */
	private void loadOrders() {
		String url = CyCCMainForm.apiBaseUrl + "/kitchen/getorders";
        JSONObject json = new JSONObject();
        try {
			json.put("statusId", String.valueOf(this.orderType));
			json.put("recordCount", "50");
			json.put("collectionLocations", CyCCMainForm.selectedPickupLocations);
		} catch (Exception ex) {}
        
        // method 1 = POST
        StringRequest apiRequest = new StringRequest(1, url, new Response.Listener() {

  		    @Override
  		    public void onResponse(Object response) {
  		        String resp = (String) response;
  		        handleResponse(resp);
  		    }

			// Expects a JSON array whose first element carries refundTypeId, count and orders. If
			// "orders" is absent the lists are untouched but onConfirm still runs; a null "orders"
			// becomes an empty array, which clears the list. Any parse exception, such as an empty
			// outer array failing getJSONObject(0), skips onConfirm, but the dialog is still
			// dismissed afterwards.
			public void handleResponse(String response) {
  		        Log.v("ZalvevelSQM", "Response (Orders): " + response.toString());

  		        try {
  		        	JSONArray collectionLocations = new JSONArray(response);
  			    	JSONObject outletSections = collectionLocations.getJSONObject(0);
  			    	if (outletSections.has("orders")) {
  			    		CyCCMainForm.refundMode = outletSections.getInt("refundTypeId");
  			    		JSONArray ordersReceived = outletSections.isNull("orders") ? new JSONArray() : outletSections.getJSONArray("orders");
  			    		
  			    		// Each case stores the count and array under the matching status, then
  			    		// either builds the adapter on the first response, passing the status
  			    		// code, or swaps the adapter's orders and notifies it; the adapter is
  			    		// built once per activity.
  			    		switch (orderType) {
  							case 1:
  							{
  								CyCCMainForm.pendingOrderCount = outletSections.getInt("count");
  								CyCCMainForm.pendingOrders = ordersReceived;
  								
  								if (ordersAdapter == null) {
	  								ordersAdapter = new OrderListAdapter(activity, CyCCMainForm.pendingOrders, ordersList, 1, 0);
	  								ordersList.setAdapter(ordersAdapter);
  								} else {
	  								ordersAdapter.orders = CyCCMainForm.pendingOrders;
  									ordersAdapter.notifyDataSetChanged();
  								}
  								break;
  							}
  							case 2:
  							{
  								CyCCMainForm.acceptedOrderCount = outletSections.getInt("count");
  								CyCCMainForm.acceptedOrders = ordersReceived;
  								
  								if (ordersAdapter == null) {
	  								ordersAdapter = new OrderListAdapter(activity, CyCCMainForm.acceptedOrders, ordersList, 2, 0);
	  								ordersList.setAdapter(ordersAdapter);
  								} else {
	  								ordersAdapter.orders = CyCCMainForm.acceptedOrders;
  									ordersAdapter.notifyDataSetChanged();
  								}
  								break;
  							}
  							case 3:
  							{
  								CyCCMainForm.fulfilledOrderCount = outletSections.getInt("count");
  								CyCCMainForm.fulfilledOrders = ordersReceived; 
  								
  								if (ordersAdapter == null) {
	  								ordersAdapter = new OrderListAdapter(activity, CyCCMainForm.fulfilledOrders, ordersList, 3, 0);
	  								ordersList.setAdapter(ordersAdapter);
  								} else {
  									ordersAdapter.orders = CyCCMainForm.fulfilledOrders;
  									ordersAdapter.notifyDataSetChanged();
  								}
  								break;
  							}
  							case 4:
  							{
  								CyCCMainForm.rejectedOrderCount = outletSections.getInt("count");
  								CyCCMainForm.rejectedOrders = ordersReceived;
  								
  								if (ordersAdapter == null) {
	  								ordersAdapter = new OrderListAdapter(activity, CyCCMainForm.rejectedOrders, ordersList, 4, 0);
	  								ordersList.setAdapter(ordersAdapter);
  								} else {
  									ordersAdapter.orders = CyCCMainForm.rejectedOrders;
  									ordersAdapter.notifyDataSetChanged();
  								}
  								break;
  							}
  							case 5:
  							{
  								CyCCMainForm.refundedOrderCount = outletSections.getInt("count");
  								CyCCMainForm.refundedOrders = ordersReceived;
  								
  								if (ordersAdapter == null) {
	  								ordersAdapter = new OrderListAdapter(activity, CyCCMainForm.refundedOrders, ordersList, 5, 0);
	  								ordersList.setAdapter(ordersAdapter);
  								} else {
  									ordersAdapter.orders = CyCCMainForm.refundedOrders;
  									ordersAdapter.notifyDataSetChanged();
  								}
  								break;
  							}
  						}
  			    		
  			    		// For pending and accepted lists with at least one order, the first group
  			    		// is expanded; the expand listener set in onCreate then collapses
  			    		// whichever group was open before.
  			    		if (ordersReceived.length() > 0) {
  			    			if (orderType == 1 || orderType == 2) {
  			    				ordersList.expandGroup(0);
  	  			    		}
  			    		}
  			    	}
  			    	// Retitles the screen and, for pending and accepted lists, may start another
  			    	// load.
  			    	onConfirm();
  		        } catch (Exception ex) {Log.v("ZalvevelSQM", "Error passing response <getorders>" + ex.getMessage());}
  		        dismissProgressHandler.sendEmptyMessage(0);
  		    }
  		}, new Response.ErrorListener() {
  		    @Override
  		    public void onErrorResponse(VolleyError error) {
  		    	// error.networkResponse is null when no HTTP response arrived, for example on a
  		    	// timeout; that exception is caught here, and the explicit null check below keeps
  		    	// the refresh path from depending on this block.
  		    	try {
  		            String body = new String(error.networkResponse.data, "UTF-8");
  		            JSONObject jsonObj = new JSONObject(body);
  		            String message = "Error getting Orders - " + String.valueOf(error.networkResponse.statusCode) + " - " + jsonObj.get("message").toString();

  		            Log.v("ZalvevelSQM", message);
  		        } catch (Exception ex) {
  		        	ex.printStackTrace();
  		        }
  		        // An expired token gives 401; the refresh request, when it succeeds, calls
  		        // onDismiss, which repeats this load with the new token.
  		        if (error.networkResponse != null && error.networkResponse.statusCode == 401) {
  		        	showProgressAndRefreshToken();
  		        }
  		        dismissProgressHandler.sendEmptyMessage(0);
  		    }
  		}) {

  		    @Override
  		    public byte[] getBody() {
  		        return json.toString().getBytes();
  		    }

            @Override
            public String getBodyContentType() {
                return "application/json";
            }

            // Sends the current CyCCMainForm.accessToken on each call, so a load queued after a
            // token refresh picks up the new value.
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
	}
	
    /**
     * Posts the stored refresh token as form parameters, since only getParams is overridden and
     * Volley encodes those as the body. On success both tokens in CyCCMainForm are replaced and
     * onDismiss reloads the orders; if parsing fails the tokens stay as they were and no reload
     * happens.
     */
    private void refreshAuthToken() {
    	
    	String url = CyCCMainForm.apiBaseUrl + "/auth/token";
    	
        // method 1 = POST
        StringRequest apiRequest = new StringRequest(1, url, new Response.Listener() {

		    @Override
		    public void onResponse(Object response) {
		        String resp = (String) response;
		        handleResponse(resp);
		    }

			public void handleResponse(String response) {
		        Log.v("ZalvevelSQM", "Response (Auth): " + response.toString());
	
		        try {
			    	JSONObject token = new JSONObject(response);
			    	CyCCMainForm.accessToken = token.getString("access_token");
			    	CyCCMainForm.refreshToken = token.getString("refresh_token");
			    	onDismiss();
		        } catch (Exception ex) {}
		        dismissProgressHandler.sendEmptyMessage(0);
		    }
		}, new Response.ErrorListener() {

		    @Override
		    public void onErrorResponse(VolleyError error) {
		        Log.v("ZalvevelSQM", "Error getting auth token for refresh");
		                
		    	// A 401 from the token endpoint queues a further refresh request with the same
		    	// stored refresh token.
		    	if (error.networkResponse != null && error.networkResponse.statusCode == 401) {
		    		showProgressAndRefreshToken();
				}
		        dismissProgressHandler.sendEmptyMessage(0);
		    }
		}) {
			
			@Override
			public Map getParams() {
	            Map<String, String>  params = new HashMap<String, String>();  
	            params.put("refresh_token", CyCCMainForm.refreshToken);
	            params.put("grant_type", "refresh_token");
	            return params;
	        }
		};

		CyCCMainForm.requestQueue.add(apiRequest);
	}
    
	/**
	 * Must run on the UI thread because it creates and shows the dialog, which is why onDismiss
	 * wraps it in runOnUiThread. The first call builds a non-cancelable indeterminate dialog;
	 * later calls only re-show it when hidden.
	 */
	private void showProgressAndLoadOrders() {
		
        if (progressDialog == null) {
	        progressDialog = new ProgressDialog(this);
	        progressDialog.setMessage(this.getString(R.string.message_please_wait));
	        progressDialog.setIndeterminate(true);
	        progressDialog.setCancelable(false);
	        progressDialog.show();
        } else{
        	if (!progressDialog.isShowing()) {
	        	progressDialog.show();
			}
        }

        loadOrdersHandler.sendEmptyMessage(0);
	}
	
	/**
	 * Same dialog handling as showProgressAndLoadOrders, followed by a token refresh instead of an
	 * order load.
	 */
	private void showProgressAndRefreshToken() {
        if (progressDialog == null) {
	        progressDialog = new ProgressDialog(this);
	        progressDialog.setMessage(this.getString(R.string.message_please_wait));
	        progressDialog.setIndeterminate(true);
	        progressDialog.setCancelable(false);
	        progressDialog.show();
        } else{
        	if (!progressDialog.isShowing()) {
	        	progressDialog.show();
			}
        }

        refreshTokenHandler.sendEmptyMessage(0);
	}
	
	/**
	 * Sets the title as "<location> - <Status> Orders (n)", leaving out "(n)" when the count is 0;
	 * for example, pendingOrderCount 7 gives "... - Pending Orders (7)". The pending and accepted
	 * cases also load again when fewer than 20 orders are held but the server count is higher: 12
	 * held with count 15 reloads, while 25 held with count 40 does not, because 25 is not below
	 * 20.
	 */
	@Override
	public void onConfirm() {

		runOnUiThread(new Runnable() {
			
			public void run() {

				switch (orderType) {
					case 1:
						activity.setTitle(GlobalDataStore.locationAddress + " - Pending Orders " + (CyCCMainForm.pendingOrderCount == 0 ? "" : "(" + CyCCMainForm.pendingOrderCount + ")"));
						// fewer orders shown than reported: reload
						if (ordersAdapter != null
								&& ordersAdapter.orders.length() < 20
								&& CyCCMainForm.pendingOrderCount > ordersAdapter.orders.length()) {
							onDismiss();
						}
						break;
					case 2:
						activity.setTitle(GlobalDataStore.locationAddress + " - Accepted Orders " + (CyCCMainForm.acceptedOrderCount == 0 ? "" : "(" + CyCCMainForm.acceptedOrderCount + ")"));
						if (ordersAdapter != null
								&& ordersAdapter.orders.length() < 20
								&& CyCCMainForm.acceptedOrderCount > ordersAdapter.orders.length()) {
							onDismiss();
						}
						break;
					case 3:
						activity.setTitle(GlobalDataStore.locationAddress + " - Fulfilled Orders " + (CyCCMainForm.fulfilledOrderCount == 0 ? "" : "(" + CyCCMainForm.fulfilledOrderCount + ")"));
						break;
					case 4:
						activity.setTitle(GlobalDataStore.locationAddress + " - Rejected Orders " + (CyCCMainForm.rejectedOrderCount == 0 ? "" : "(" + CyCCMainForm.rejectedOrderCount + ")"));
						break;
					case 5:
						activity.setTitle(GlobalDataStore.locationAddress + " - Refunded Orders " + (CyCCMainForm.refundedOrderCount == 0 ? "" : "(" + CyCCMainForm.refundedOrderCount + ")"));
						break;
				}
			}
		});
	}
	
	/**
	 * Loads the orders again on the UI thread; it is reached from a successful token refresh, the
	 * refresh menu item and onConfirm.
	 */
	@Override
	public void onDismiss() {

		runOnUiThread(new Runnable() {
			
			public void run() {
				showProgressAndLoadOrders();
			}
		});
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		GlobalDataStore.currentActivity2 = this;
		// A child returning 999 makes this activity return 999 to its own caller and finish.
		if (resultCode == 999) {
			activity.setResult(999);
			activity.finish();
		} 
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cy_cc_orders);
		this.activity = this;
		
		headerText = (TextView) findViewById(R.id.textHeader);
		subHeaderText = (TextView) findViewById(R.id.textSubHeader);
		ordersList = (ExpandableListView) findViewById(R.id.ordersListView);
		
		Bundle bundle = getIntent().getExtras();
		// A missing OrderType leaves 0, which matches no status case below.
		this.orderType = bundle.getInt("OrderType", 0);
		
		// Uses counts cached from earlier loads so the title appears at once; onConfirm rewrites
		// it once the response arrives.
		switch (this.orderType) {
			case 1:
				activity.setTitle(GlobalDataStore.locationAddress + " - Pending Orders " + (CyCCMainForm.pendingOrderCount == 0 ? "" : "(" + CyCCMainForm.pendingOrderCount + ")"));
				break;
			case 2:
				activity.setTitle(GlobalDataStore.locationAddress + " - Accepted Orders " + (CyCCMainForm.acceptedOrderCount == 0 ? "" : "(" + CyCCMainForm.acceptedOrderCount + ")"));
				break;
			case 3:
				activity.setTitle(GlobalDataStore.locationAddress + " - Fulfilled Orders " + (CyCCMainForm.fulfilledOrderCount == 0 ? "" : "(" + CyCCMainForm.fulfilledOrderCount + ")"));
				break;
			case 4:
				activity.setTitle(GlobalDataStore.locationAddress + " - Rejected Orders " + (CyCCMainForm.rejectedOrderCount == 0 ? "" : "(" + CyCCMainForm.rejectedOrderCount + ")"));
				break;
			case 5:
				activity.setTitle(GlobalDataStore.locationAddress + " - Refunded Orders " + (CyCCMainForm.refundedOrderCount == 0 ? "" : "(" + CyCCMainForm.refundedOrderCount + ")"));
				break;
		}
		
	    // keep only one group expanded at a time
	    ordersList.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
	        // Index of the group opened last; -1 stands for none yet.
	        int lastExpandedGroup = -1;

	        @Override
	        public void onGroupExpand(int groupPosition) {
	            if (groupPosition != lastExpandedGroup) {
	                ordersList.collapseGroup(lastExpandedGroup);
	            }
	            lastExpandedGroup = groupPosition;
	        }
	    });

		// Drops arrays left from other status screens; the coming load fills only the one field
		// that matches orderType.
		CyCCMainForm.pendingOrders = null;
		CyCCMainForm.acceptedOrders = null;
		CyCCMainForm.fulfilledOrders = null;
		CyCCMainForm.refundedOrders = null;
		CyCCMainForm.rejectedOrders = null;
		showProgressAndLoadOrders();

		headerText.setText(CyCCMainForm.headerTitle);
		subHeaderText.setText(CyCCMainForm.workstationTitle);

		GlobalDataStore.currentActivity2 = this;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The print item (id 2) is added only when label printing is enabled and the list is
		// accepted or fulfilled; the refresh item (id 11) is always shown as an action. These ids
		// must match the cases in onOptionsItemSelected.
		if (GlobalDataStore.orderLabelPrintingEnabled) {
			if (this.orderType == 2 || this.orderType == 3) {
				menu.add(0, 2, 0, R.string.print);
			}
		}
		MenuItem item = menu.add(0, 11, 0, "refresh"); 
		item.setIcon(R.drawable.ic_ab_refresh_impressions);
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return super.onCreateOptionsMenu(menu);
	} 
	
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		// Returning true stops the default back handling; when pendingCount is 999 the result 999
		// is set before finishing, so the caller closes too.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (GlobalDataStore.pendingCount == 999) {
				activity.setResult(999);
				finish();
			}
			finish();
			return true;
		}
		
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		// For printing, the dialog compares loaded orders with the server count; with 50 loaded
		// out of 73 it reads "50/73 not printed labels will be printed", and Yes passes only the
		// 50 loaded orders to printLabels.
		switch (item.getItemId()) {
			case 2:
			{
				int orderCount = 0;
				switch (orderType) {
					case 1:
						orderCount = CyCCMainForm.pendingOrderCount;
						break;
					case 2:
						orderCount = CyCCMainForm.acceptedOrderCount;
						break;
					case 3:
						orderCount = CyCCMainForm.fulfilledOrderCount;
						break;
					case 4:
						orderCount = CyCCMainForm.rejectedOrderCount;
						break;
					case 5:
						orderCount = CyCCMainForm.refundedOrderCount;
						break;
				}

				// Nothing happens when the count is 0 or no response has built the adapter yet.
				if (orderCount > 0 && ordersAdapter != null) {
					AlertDialog.Builder builder = new AlertDialog.Builder(activity);
					builder.setTitle("Print Label");
					builder.setMessage(ordersAdapter.orders.length() + "/" + orderCount + " not printed labels will be printed. Do you want to proceed?");
					builder.setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							CyCCMainForm.printLabels(ordersAdapter.orders);
							dialog.dismiss();
						}
					});
					builder.setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					builder.show();
				}
				break;
			}
			// Manual refresh, the same reload path as a token refresh.
			case 11:
			{
				onDismiss();
				break;
			}
		}

		// Reports every item as handled, including ids not listed above.
		return true;
	}
}
