/*
 * Shows two expandable lists of kitchen orders, status 2 ("accepted") and status 1 ("pending"),
 * both fetched by POSTing to the same getorders endpoint through the shared Volley queue on
 * CyCCMainForm. A load starts in loadOrders, which shows a non-cancellable progress dialog and
 * messages a main-thread handler. That handler starts a thread which enqueues the status-2
 * request; its response then either chains into the status-1 request or dismisses the dialog.
 * Fetched counts and order arrays are kept in CyCCMainForm's static fields, which the adapters,
 * labels and print menu all read. The ItemActionListener callbacks onConfirm and onDismiss decide
 * which lists to reload from those shared counts.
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
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import app.list2.BaseActivity;
import app.menu.ItemActionListener;
import app.menu.OrderListAdapter;

public class CyCCDashboard extends BaseActivity implements ItemActionListener {
	/**
	 * Set while onConfirm chooses a reload and cleared at its end; each fetch thread also clears
	 * it right after enqueuing its request, before any reply has arrived.
	 */
	boolean refreshing=false;
	/**
	 * Scratch flags for a single onConfirm pass, always reset to false before that pass ends.
	 */
	boolean pendingReloadNeeded=false,acceptedReloadNeeded=false;
	private Activity activity;
	private ExpandableListView pendingList;
	private OrderListAdapter pendingAdapter;
	private ExpandableListView acceptedList;
	private OrderListAdapter acceptedAdapter;
	private TextView headerView,subHeaderView;
	TextView pendingCountView=null,acceptedCountView=null;
	/**
	 * One dialog, created lazily by loadOrders or reloadPendingOrders and then reused; it is only
	 * hidden and shown again, never recreated.
	 */
	private ProgressDialog progressDialog=null;

	/**
	 * Handles the message built by loadOrders, reading its LoadPendingOrders flag; a true flag
	 * makes the accepted-orders reply go on to fetch pending orders as well.
	 */
	final Handler loadOrdersHandler=new Handler(Looper.getMainLooper()) {

		public void handleMessage(Message msg) {
			final Bundle b=msg.getData();
			final boolean loadPendingOrders=b.getBoolean("LoadPendingOrders");
			Thread thread=new Thread(new Runnable() {

				public void run() {
					fetchAcceptedOrders(loadPendingOrders);
					refreshing=false;
				}

			});
			thread.setPriority(Thread.MAX_PRIORITY);
			thread.start();
		}
	};	

	/**
	 * Lets worker threads and Volley callbacks end a load with an empty message, since the dialog
	 * is dismissed on the main thread.
	 */
	final Handler dismissHandler=new Handler(Looper.getMainLooper()) {

		public void handleMessage(Message msg) {
			if (progressDialog!=null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		}
	};
	/**
	 * Starts a thread that enqueues only the status-1 request; reached from reloadPendingOrders
	 * and from the accepted reply when pending orders were also asked for.
	 */
	final Handler pendingOrdersHandler=new Handler(Looper.getMainLooper()) {

		public void handleMessage(Message msg) {
			Thread thread=new Thread(new Runnable() {

				public void run() {
					fetchPendingOrders();
					refreshing=false;
				}

			});
			thread.setPriority(Thread.MAX_PRIORITY);
			thread.start();
		}

	};

	/**
	 * Asks for up to 50 orders with status 2 at CyCCMainForm.collectionLocations; the body is
	 * built once here and returned by getBody each time Volley asks for it.
	 */
	private void fetchAcceptedOrders(final boolean loadPendingOrders) {
		String _apiUrl = CyCCMainForm.apiBaseUrl + "/kitchen/getorders";
		final JSONObject _apiJson=new JSONObject();
		try {
			_apiJson.put("statusId", 2);
			_apiJson.put("recordCount", "50");
			_apiJson.put("collectionLocations",CyCCMainForm.collectionLocations);
		} catch (Exception e) {
		}
		// request method 1 = POST
		StringRequest _getOrders = new StringRequest(1, _apiUrl, new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {

				Log.v("ZalvevelSQM","Response (AcceptedOrders): " + response.toString());
				try {
					// The reply must be a JSON array whose first element carries count,
					// refundTypeId and orders; a non-array reply or any missing key jumps to the
					// catch block. count is the server's total, which can be larger than the
					// orders array.
					JSONObject _data=new JSONArray(response).getJSONObject(0);
					CyCCMainForm.acceptedOrderCount=_data.getInt("count");
					CyCCMainForm.refundMode=_data.getInt("refundTypeId");
					CyCCMainForm.acceptedOrders=_data.getJSONArray("orders");
					// The adapter is built on the first good reply and reused afterwards; later
					// replies swap in the new orders array and notify it.
					if (acceptedAdapter == null) {
						// Initialize the adapter
						acceptedAdapter = new OrderListAdapter(activity, CyCCMainForm.acceptedOrders, acceptedList, 2, 1);
						acceptedList.setAdapter(acceptedAdapter);
					} else {
						acceptedAdapter.orders=CyCCMainForm.acceptedOrders;
						acceptedAdapter.notifyDataSetChanged();
					}
					// Only group 0 is expanded; the listener set in onCreate then collapses
					// whichever accepted group was open before.
					if (CyCCMainForm.acceptedOrders.length() > 0) {
						acceptedList.expandGroup(0);
					}
					// A count of 0 drops the brackets: 3 gives "Accepted Orders (3)", while 0
					// gives "Accepted Orders " on its own.
					acceptedCountView.setText("Accepted Orders " + (CyCCMainForm.acceptedOrderCount == 0 ? "" : "(" + CyCCMainForm.acceptedOrderCount + ")"));
				} catch (Exception e) {
					// On a bad first reply the list still gets an empty adapter, so
					// fetchPendingOrders later has a non-null acceptedAdapter to hand over; an
					// existing adapter keeps its previous orders.
					if (acceptedAdapter == null) {
						// Initialize the adapter
						CyCCMainForm.acceptedOrders = new JSONArray();
						acceptedAdapter = new OrderListAdapter(activity, CyCCMainForm.acceptedOrders, acceptedList, 2, 1);
						acceptedList.setAdapter(acceptedAdapter);
					}
				}
				// Runs whether or not parsing succeeded, so a malformed accepted reply still
				// continues on to the pending fetch.
				if (loadPendingOrders) {
					pendingOrdersHandler.sendEmptyMessage(0);
				} else {
					dismissHandler.sendEmptyMessage(0);
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError response) {
				try {
					// networkResponse is null for errors that have no HTTP reply, such as a
					// timeout; the resulting exception lands in the catch and only a stack trace
					// is printed.
					String responseBody = new String(response.networkResponse.data, "UTF-8");
					JSONObject errorObj = new JSONObject(responseBody);
					Log.v("ZalvevelSQM","Error Getting Accept Orders - " + response.networkResponse.statusCode + " - " + errorObj.get("message"));
				} catch (Exception e) {
					e.printStackTrace();
				}
				// An error ends the chain: pending orders are not fetched, even when they were
				// requested.
				dismissHandler.sendEmptyMessage(0);
			}
		}) {
			@Override
			public byte[] getBody() {
				return _apiJson.toString().getBytes();
			}
			@Override
			public Map<String, String> getHeaders() {
				Map<String, String> headers = new HashMap<String, String>();
				// Headers are built when Volley sends the request, so the token current at send
				// time is the one used.
				String authToken="Bearer  " + CyCCMainForm.accessToken;
				headers.put("Content-Type", "application/json");
				headers.put("Authorization", authToken);
				return headers;
			}
		};
		CyCCMainForm.requestQueue.add(_getOrders);
	}

	/**
	 * Same request as fetchAcceptedOrders but for status 1; here a null orders value is accepted
	 * and becomes an empty array instead of failing the parse.
	 */
	private void fetchPendingOrders() {
		String _apiUrl = CyCCMainForm.apiBaseUrl + "/kitchen/getorders";
		final JSONObject _apiJson=new JSONObject();
		try {
			_apiJson.put("statusId", 1);
			_apiJson.put("recordCount", "50");
			_apiJson.put("collectionLocations",CyCCMainForm.collectionLocations);
		} catch (Exception e) {
		}
		// request method 1 = POST
		StringRequest _getOrders = new StringRequest(1, _apiUrl, new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {

				Log.v("ZalvevelSQM","Response (PendingOrders): " + response.toString());
				try {
					JSONObject _data=new JSONArray(response).getJSONObject(0);
					CyCCMainForm.pendingOrderCount=_data.getInt("count");
					CyCCMainForm.refundMode=_data.getInt("refundTypeId");
					if (_data.isNull("orders")) {
						CyCCMainForm.pendingOrders = new JSONArray();
					} else {
						CyCCMainForm.pendingOrders = _data.getJSONArray("orders");
					}
					// The pending adapter gets acceptedAdapter as it stands right now; in the
					// loadOrders(true) path the accepted reply has already set it.
					if (pendingAdapter == null) {
						// Initialize the adapter
						pendingAdapter = new OrderListAdapter(activity, CyCCMainForm.pendingOrders, pendingList, 1, 1, acceptedAdapter);
						pendingList.setAdapter(pendingAdapter);
					} else {
						pendingAdapter.orders=CyCCMainForm.pendingOrders;
						pendingAdapter.notifyDataSetChanged();
					}
					if (CyCCMainForm.pendingOrders.length() > 0) {
						pendingList.expandGroup(0);
					}
					pendingCountView.setText("Pending Orders " + (CyCCMainForm.pendingOrderCount == 0 ? "" : "(" + CyCCMainForm.pendingOrderCount + ")"));
					// The accepted label is rewritten too, from whatever acceptedOrderCount holds
					// at this moment.
					acceptedCountView.setText("Accepted Orders " + (CyCCMainForm.acceptedOrderCount == 0 ? "" : "(" + CyCCMainForm.acceptedOrderCount + ")"));
				} catch (Exception e) {
				}
				// Parse failures are silently ignored, and the dialog is dismissed either way.
				dismissHandler.sendEmptyMessage(0);
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError response) {
				try {
					String responseBody = new String(response.networkResponse.data, "UTF-8");
					JSONObject errorObj = new JSONObject(responseBody);
					Log.v("ZalvevelSQM","Error Getting Pending Orders - " + response.networkResponse.statusCode + " - " + errorObj.get("message"));
				} catch (Exception e) {
					e.printStackTrace();
				}
				dismissHandler.sendEmptyMessage(0);
			}
		}) {
			@Override
			public byte[] getBody() {
				return _apiJson.toString().getBytes();
			}
			@Override
			public Map<String, String> getHeaders() {
				Map<String, String> headers = new HashMap<String, String>();
				String authToken="Bearer  " + CyCCMainForm.accessToken;
				headers.put("Content-Type", "application/json");
				headers.put("Authorization", authToken);
				return headers;
			}
		};
		CyCCMainForm.requestQueue.add(_getOrders);
	}
	/**
	 * Rewrites both labels from the shared counts, then chooses a reload. Pending needs one when
	 * its list is empty but its count is above 0. Accepted needs one when fewer than 20 orders are
	 * shown and the count is higher. Example: 5 accepted shown of 8 and 2 pending shown reloads
	 * accepted only.
	 */
	@Override
	public void onConfirm() {
		runOnUiThread(new Runnable() {

			public void run() {
				pendingCountView.setText("Pending Orders " + (CyCCMainForm.pendingOrderCount == 0 ? "" : "(" + CyCCMainForm.pendingOrderCount + ")"));
				acceptedCountView.setText("Accepted Orders " + (CyCCMainForm.acceptedOrderCount == 0 ? "" : "(" + CyCCMainForm.acceptedOrderCount + ")"));
				if (!refreshing) {
					refreshing=true;
					
					if (pendingAdapter!=null && pendingAdapter.orders.length()==0 && CyCCMainForm.pendingOrderCount>0) pendingReloadNeeded=true;
					if (acceptedAdapter!=null && acceptedAdapter.orders.length()<20 && CyCCMainForm.acceptedOrderCount>acceptedAdapter.orders.length()) acceptedReloadNeeded=true;
					// When both need a reload, everything reloads. Pending alone goes through
					// onDismiss, which hides the dialog and calls reloadPendingOrders.
					if (pendingReloadNeeded && acceptedReloadNeeded) {
						reloadAllOrders();
					} else if (pendingReloadNeeded) {
						onDismiss();
					} else if (acceptedReloadNeeded) {
						reloadAcceptedOrders();
					}
					// The chosen reload only queues a handler message, so the flags and refreshing
					// are reset before any fetch starts.
					pendingReloadNeeded=acceptedReloadNeeded=false;
					refreshing=false;
				}
			}
		});
	}
	/**
	 * Hides any showing dialog and reloads pending orders; reloadPendingOrders shows the dialog
	 * again straight away.
	 */
	@Override
	public void onDismiss() {
		runOnUiThread(new Runnable() {

			public void run() {
				if (progressDialog!=null && progressDialog.isShowing()) progressDialog.dismiss();
				reloadPendingOrders();
			}
		});
	}
	/**
	 * A 999 result from a child screen is passed on to this screen's caller and this screen
	 * closes; currentActivity2 points back here after every return.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		com.zalvevel.common.GlobalDataStore.currentActivity2 = this;
		if (resultCode == 999) {
			activity.setResult(999);
			activity.finish();
		}
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.kit_screen_dashboard_cc);
		activity = this;
		headerView = (TextView) findViewById(R.id.header_title);
		subHeaderView = (TextView) findViewById(R.id.workstation_title);

		this.setTitle(com.zalvevel.common.GlobalDataStore.locationAddress + " - Order Dashboard");
		com.zalvevel.common.GlobalDataStore.currentActivity2 = this;

		pendingList=(ExpandableListView)findViewById(R.id.pendingList);
		acceptedList=(ExpandableListView)findViewById(R.id.acceptedList);

		// Returning true consumes group clicks, so tapping a pending group neither expands nor
		// collapses it.
		pendingList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
				return true;
			}
		});

		pendingCountView=(TextView)findViewById(R.id.pendingCount);
		acceptedCountView=(TextView)findViewById(R.id.acceptedCount);
		// Keeps at most one accepted group open: expanding a new group collapses the previous one.
		// On the first expand lastExpandedGroup is still -1.
		acceptedList.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener()
		{
			private int lastExpandedGroup=-1;
			public void onGroupExpand(int groupPosition) {
				if (groupPosition!=lastExpandedGroup) {
					acceptedList.collapseGroup(lastExpandedGroup);
				}
				lastExpandedGroup=groupPosition;
				
			}
		});

		// Loads accepted and then pending orders; the header texts below are set while that fetch
		// is still only queued.
		loadOrders(true);

		headerView.setText(CyCCMainForm.headerTitle);
		subHeaderView.setText(CyCCMainForm.workstationTitle);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The print item is added only when label printing is enabled in GlobalDataStore; the
		// refresh item always shows as an action.
		if (com.zalvevel.common.GlobalDataStore.orderLabelPrintingEnabled) menu.add(Menu.NONE, 2, Menu.NONE, R.string.mi_printlabel);

		MenuItem mi11=menu.add(Menu.NONE, 11, Menu.NONE, "refresh");
		mi11.setIcon(R.drawable.ic_menu_refresh);
		mi11.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return super.onCreateOptionsMenu(menu);
	}


	/**
	 * Must run on the main thread because it creates and shows the dialog; the flag travels to
	 * loadOrdersHandler inside a Bundle.
	 */
	private void loadOrders(boolean loadPendingOrders) {
		if (progressDialog==null) {
			progressDialog=new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.kit_loading));
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(false);
			progressDialog.show();
		} else {
			if (!progressDialog.isShowing()) progressDialog.show();
		}
		Message msg=loadOrdersHandler.obtainMessage();
		Bundle b=new Bundle();
		b.putBoolean("LoadPendingOrders", loadPendingOrders);
		msg.setData(b);
		loadOrdersHandler.sendMessage(msg);
	}

	/**
	 * Same dialog handling as loadOrders, but it goes straight to pendingOrdersHandler and skips
	 * the accepted fetch.
	 */
	private void reloadPendingOrders() {
		if (progressDialog==null) {
			progressDialog=new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.kit_loading));
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(false);
			progressDialog.show();
		} else {
			if (!progressDialog.isShowing()) progressDialog.show();
		}
		pendingOrdersHandler.sendEmptyMessage(0);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back always finishes and consumes the key; when GlobalDataStore.pendingCount is 999,
		// result 999 is set first so the caller sees it.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (com.zalvevel.common.GlobalDataStore.pendingCount== 999) {
				activity.setResult(999);
				finish();
			}
			finish();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		switch (menuItem.getItemId()) {
		case 2:
			// Nothing happens when acceptedOrderCount is 0. Otherwise the prompt shows loaded over
			// total, e.g. "20/35" when 20 of 35 accepted orders are in the list, and printLabels
			// gets only the loaded array.
			if (CyCCMainForm.acceptedOrderCount>0) {
				AlertDialog.Builder adb=new AlertDialog.Builder(activity);
				adb.setTitle("Print Label");
				adb.setMessage(CyCCMainForm.acceptedOrders.length() + "/" + CyCCMainForm.acceptedOrderCount + " not printed labels will be printed. Do you want to proceed?");
				adb.setPositiveButton(R.string.mi_ok, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						 CyCCMainForm.printLabels(CyCCMainForm.acceptedOrders);
						dialog.dismiss();
					}
				});
				adb.setNegativeButton(R.string.mi_cancel, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();		
					}
				});

				adb.show();
			}
			break;
		case 11:
			runOnUiThread(new Runnable() {
				public void run() {
					loadOrders(true);
				}
			});
			break;
		}
		return true;
	}

	/**
	 * Hides the dialog, then loadOrders(false) shows it again and fetches only accepted orders.
	 */
	public void reloadAcceptedOrders() {
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				if (progressDialog!=null && progressDialog.isShowing()) progressDialog.dismiss();
				loadOrders(false);
			}
		});
	}

	/**
	 * Like reloadAcceptedOrders, but loadOrders(true) chains on into the pending fetch.
	 */
	public void reloadAllOrders() {
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				if (progressDialog!=null && progressDialog.isShowing()) progressDialog.dismiss();
				loadOrders(true);
			}
		});
	}
}
