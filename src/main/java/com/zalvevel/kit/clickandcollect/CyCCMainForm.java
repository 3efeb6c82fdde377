/*
 * Runs the click-and-collect session. onCreate wires the screen buttons, restores the chosen
 * pickup locations, creates the shared Volley queue once, optionally starts label printing, then
 * signs in. Sign-in is a chain of callbacks: the token response stores the tokens, schedules a
 * repeating refresh alarm and loads the locations; the location response then loads one counter
 * per order status, and each counter response redraws the buttons. All state is in static fields
 * that other screens read, and counts are only reloaded once an access token is held.
 */
package com.zalvevel.kit.clickandcollect;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;

import com.zalvevel.common.GlobalDataStore;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import app.list2.BaseActivity;
import app.menu.ItemActionListener;

/**
 * Click and collect home (dashboard tile 181). Signs in to the orders service (the AppParameters
 * setting ClickAndCollectURL) with the signed-in user, keeps the tokens, the request queue, the chosen
 * pickup locations and the order counters that the other click and collect screens share, and
 * opens those screens. Push messages (CyFirebaseMessagingService) raise the new/updated counters
 * and call onConfirm here.
 */
public class CyCCMainForm extends BaseActivity implements ItemActionListener {
	/**
	 * Copied from GlobalDataStore.clickAndCollectURL on every onCreate; every request path is
	 * appended to it.
	 */
	public static String apiBaseUrl;
	/**
	 * Created once and kept across recreations of this screen, because it is static and only built
	 * when null.
	 */
	public static RequestQueue requestQueue;
	/**
	 * Stays empty until sign-in succeeds; onResume and onConfirm use that to skip loading counts
	 * before then.
	 */
	public static String accessToken = "";
	public static String refreshToken = "";
	/** The pickup locations the user chose (prefs CyCCPrefsFile); empty means all of them. */
	public static JSONArray selectedPickupLocations = new JSONArray();
	/** The pickup locations watched: the chosen ones, or every location of the service. */
	public static JSONArray collectionLocations = new JSONArray();
	/**
	 * Rebuilt from the collection time slots response, with one entry per slot and no merging of
	 * slots that share a location.
	 */
	private static JSONArray allLocations = new JSONArray();
	public static String headerTitle = "";
	public static String workstationTitle = "";
	public static JSONArray pendingOrders, acceptedOrders, fulfilledOrders, rejectedOrders, refundedOrders;
	/**
	 * Filled one per status from separate responses, in whatever order they arrive.
	 */
	public static int pendingOrderCount, acceptedOrderCount, fulfilledOrderCount, rejectedOrderCount, refundedOrderCount;
	/**
	 * newOrderCount goes back to 0 when the pending list or the dashboard is opened.
	 */
	public static int newOrderCount, updatedOrderCount;
	/**
	 * refundMode holds refundTypeId from whichever counts response came last; currentListStatus is
	 * the status id of the list being opened.
	 */
	public static int refundMode, currentListStatus;
	public static boolean isMenuForToday;
	public static int pendingColor = Color.rgb(230, 140, 0);
	public static int acceptedColor = Color.rgb(30, 110, 200);
	public static int fulfilledColor = Color.rgb(40, 150, 60);
	public static int rejectedColor = Color.rgb(200, 40, 40);
	public static int refundedColor = Color.rgb(120, 60, 160);

	/**
	 * Index i is status id i + 1: btnRejected at index 3 is status 4.
	 */
	private static final int[] STATUS_BUTTONS = {R.id.btnPending, R.id.btnAccepted, R.id.btnFulfilled, R.id.btnRejected, R.id.btnRefunded};
	private static final String[] STATUS_NAMES = {"Pending", "Accepted", "Fulfilled", "Rejected", "Refunded"};
	private TextView statusText;
	private TextView pushText;

	/** Queues a label for each order; PrinterService prints them one by one. */
	public static void printLabels(JSONArray orders) {
		for (int i = 0; i < orders.length(); i++) {
			// optJSONObject skips null entries and entries that are not objects.
			JSONObject order = orders.optJSONObject(i);
			if (order != null) BTPrinter.pendingOrders.add(order);
		}
	}

	/** The array without its element at position. */
	public static JSONArray removeOrder(JSONArray orders, int position) {
		// Copies every other element into a new array: [a, b, c] with position 1 gives [a, c]; an
		// out-of-range position gives a full copy.
		JSONArray rest = new JSONArray();
		for (int i = 0; i < orders.length(); i++) {
			if (i != position) rest.put(orders.opt(i));
		}
		return rest;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cy_cc_main_form);
		GlobalDataStore.currentActivity2 = this;
		setTitle(GlobalDataStore.locationAddress + " - Click & Collect");
		headerTitle = "Click & Collect";
		workstationTitle = GlobalDataStore.userFullName == null ? "" : GlobalDataStore.userFullName;
		((TextView) findViewById(R.id.header_title)).setText(headerTitle);
		((TextView) findViewById(R.id.workstation_title)).setText(workstationTitle);
		statusText = (TextView) findViewById(R.id.txtStatus);
		pushText = (TextView) findViewById(R.id.txtPush);

		for (int i = 0; i < STATUS_BUTTONS.length; i++) {
			// A new final per pass, so each button's listener keeps its own status id.
			final int orderType = i + 1;
			findViewById(STATUS_BUTTONS[i]).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					currentListStatus = orderType;
					if (orderType == 1) newOrderCount = 0;
					// Request code 1; onActivityResult only looks at the result code.
					startActivityForResult(new Intent(CyCCMainForm.this, CyCCOrders.class).putExtra("OrderType", orderType), 1);
				}
			});
		}
		open(R.id.btnDashboard, CyCCDashboard.class);
		open(R.id.btnTodayMenu, CyCCTodayMenu.class);
		open(R.id.btnMenuPortions, CyCCMenuPortions.class);
		open(R.id.btnPickupLocations, CyCCPickupLocations.class);

		SharedPreferences prefs = getSharedPreferences("CyCCPrefsFile", MODE_PRIVATE);
		try {
			// Malformed saved JSON falls back to an empty array, which means all locations.
			selectedPickupLocations = new JSONArray(prefs.getString("SelectedPickupLocations", "[]"));
		} catch (Exception e) {
			selectedPickupLocations = new JSONArray();
		}
		apiBaseUrl = GlobalDataStore.clickAndCollectURL;
		if (requestQueue == null) {
			// The response cache lives in the "volley" folder under the app's cache directory.
			requestQueue = new RequestQueue(new DiskBasedCache(new File(getCacheDir(), "volley")), new BasicNetwork(new HurlStack()));
			requestQueue.start();
		}

		// BTPrinter is set up before PrinterService starts, and neither happens when label
		// printing is off.
		if (GlobalDataStore.orderLabelPrintingEnabled) {
			BTPrinter.init(this);
			startService(new Intent(this, PrinterService.class));
		}
		signIn();
	}

	private void open(int buttonId, final Class<?> screen) {
		findViewById(buttonId).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (screen == CyCCDashboard.class) {
					currentListStatus = 2;
					newOrderCount = 0;
				}
				startActivityForResult(new Intent(CyCCMainForm.this, screen), 1);
			}
		});
	}

	/** Password grant with the signed-in user; then the locations and the counters are loaded. */
	private void signIn() {
		statusText.setText("Signing in...");
		// Method 1 is Volley's POST; getParams below sends the grant as a form body.
		StringRequest request = new StringRequest(1, apiBaseUrl + "/auth/token", new Response.Listener<String>() {
			public void onResponse(String response) {
				try {
					JSONObject token = new JSONObject(response);
					accessToken = token.getString("access_token");
					refreshToken = token.getString("refresh_token");
					// expires_in is in seconds and defaults to 3600 when absent.
					scheduleTokenRefresh(token.optLong("expires_in", 3600));
					statusText.setText("Signed in");
					// Locations are requested only here, after the token is stored, because their
					// headers carry it.
					loadLocations();
				} catch (Exception e) {
					statusText.setText("Sign in failed");
				}
			}
		}, new Response.ErrorListener() {
			public void onErrorResponse(VolleyError error) {
				Log.v("ZalvevelSQM", "Error signing in to the orders service: " + error);
				statusText.setText("Sign in failed");
			}
		}) {
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("grant_type", "password");
				// A null user name or password is sent as an empty string.
				params.put("username", GlobalDataStore.userName == null ? "" : GlobalDataStore.userName);
				params.put("password", GlobalDataStore.userPassword == null ? "" : GlobalDataStore.userPassword);
				return params;
			}
		};
		requestQueue.add(request);
	}

	/** BackgroundRefreshTokenReceiver swaps the tokens a minute before the access token expires. */
	private void scheduleTokenRefresh(long expiresInSeconds) {
		// The refresh fires a minute early, but never sooner than 60 s: expires_in 3600 gives
		// 3,540,000 ms; expires_in 90 gives max(60, 30) = 60 s.
		long interval = Math.max(60, expiresInSeconds - 60) * 1000L;
		// The same request code and intent give the same PendingIntent, so a later sign-in
		// replaces the earlier alarm instead of adding one.
		PendingIntent pending = PendingIntent.getBroadcast(this, 181, new Intent(this, BackgroundRefreshTokenReceiver.class), PendingIntent.FLAG_IMMUTABLE);
		AlarmManager alarms = (AlarmManager) getSystemService(ALARM_SERVICE);
		// Elapsed realtime counts from boot, including sleep, and the WAKEUP type wakes the device
		// to fire.
		alarms.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + interval, interval, pending);
	}

	private void loadLocations() {
		// Method 0 is Volley's GET.
		requestQueue.add(new StringRequest(0, apiBaseUrl + "/kitchen/getcollectiontimeslots", new Response.Listener<String>() {
			public void onResponse(String response) {
				try {
					JSONArray slots = new JSONArray(response);
					// Reset only after the response has parsed as an array; otherwise the earlier
					// list stays, and a slot missing its guid leaves the slots read before it.
					allLocations = new JSONArray();
					for (int i = 0; i < slots.length(); i++) {
						allLocations.put(new JSONObject().put("collectionLocationGuid", slots.getJSONObject(i).getString("collectionLocationGuid")));
					}
				} catch (Exception e) {
					Log.v("ZalvevelSQM", "Error reading collection locations " + e.getMessage());
				}
				// Runs whether or not parsing worked; a network error goes to logError instead,
				// and then no counts are loaded.
				loadCounts();
			}
		}, logError("collection locations")) {
			@Override
			public Map<String, String> getHeaders() {
				return authHeaders();
			}
		});
	}

	/** The server's total of each status for the watched locations. */
	private void loadCounts() {
		// An empty selection watches every location; the chosen array object itself is shared, not
		// copied.
		collectionLocations = selectedPickupLocations.length() > 0 ? selectedPickupLocations : allLocations;
		for (int i = 0; i < STATUS_BUTTONS.length; i++) {
			final int statusId = i + 1;
			// One body per status, final so the request reads it when Volley sends it.
			final JSONObject body = new JSONObject();
			try {
				body.put("statusId", statusId);
				body.put("recordCount", "50");
				body.put("collectionLocations", collectionLocations);
			} catch (Exception e) {
			}
			// Five POSTs go out together; each response sets only its own counter, then redraws
			// all five buttons.
			requestQueue.add(new StringRequest(1, apiBaseUrl + "/kitchen/getorders", new Response.Listener<String>() {
				public void onResponse(String response) {
					try {
						// Only the first element of the response array is read.
						JSONObject data = new JSONArray(response).getJSONObject(0);
						refundMode = data.getInt("refundTypeId");
						int count = data.getInt("count");
						switch (statusId) {
							case 1: pendingOrderCount = count; break;
							case 2: acceptedOrderCount = count; break;
							case 3: fulfilledOrderCount = count; break;
							case 4: rejectedOrderCount = count; break;
							case 5: refundedOrderCount = count; break;
						}
						showCounts();
					} catch (Exception e) {
						Log.v("ZalvevelSQM", "Error reading order counts " + e.getMessage());
					}
				}
			}, logError("order counts")) {
				@Override
				public byte[] getBody() {
					// Android's default charset is UTF-8.
					return body.toString().getBytes();
				}

				@Override
				public String getBodyContentType() {
					return "application/json";
				}

				@Override
				public Map<String, String> getHeaders() {
					return authHeaders();
				}
			});
		}
	}

	private void showCounts() {
		// Same order as STATUS_NAMES, giving labels such as "Accepted (7)".
		int[] counts = {pendingOrderCount, acceptedOrderCount, fulfilledOrderCount, rejectedOrderCount, refundedOrderCount};
		for (int i = 0; i < STATUS_BUTTONS.length; i++) {
			((Button) findViewById(STATUS_BUTTONS[i])).setText(STATUS_NAMES[i] + " (" + counts[i] + ")");
		}
		pushText.setText("New orders: " + newOrderCount + "  Updated orders: " + updatedOrderCount);
	}

	private static Map<String, String> authHeaders() {
		Map<String, String> headers = new HashMap<String, String>();
		// Reads accessToken when each request is sent, so requests after a token swap use the new
		// token.
		headers.put("Authorization", "Bearer  " + accessToken);
		return headers;
	}

	private static Response.ErrorListener logError(final String what) {
		return new Response.ErrorListener() {
			public void onErrorResponse(VolleyError error) {
				Log.v("ZalvevelSQM", "Error getting " + what + ": " + error);
			}
		};
	}

	/** A push message changed the counters. */
	@Override
	public void onConfirm() {
		// Push callbacks can come from another thread, so the views are updated on the UI thread:
		// the counters already changed by the push are shown first, then reloaded from the server
		// if signed in.
		runOnUiThread(new Runnable() {
			public void run() {
				showCounts();
				if (accessToken.length() > 0) loadCounts();
			}
		});
	}

	@Override
	public void onDismiss() {
		// Handled the same way as onConfirm.
		onConfirm();
	}

	@Override
	protected void onResume() {
		super.onResume();
		GlobalDataStore.currentActivity2 = this;
		// Before sign-in this is skipped, and the sign-in chain does the first load.
		if (accessToken.length() > 0) loadCounts();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		GlobalDataStore.currentActivity2 = this;
		// 999 is passed up to this screen's caller, and this screen closes as well.
		if (resultCode == 999) {
			setResult(999);
			finish();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (GlobalDataStore.orderLabelPrintingEnabled) {
			String[] states = {"Connect label printer", "Connecting label printer...", "Unpair label printer", "Select label printer"};
			// Item id 3; its label is picked by printerState as an index into states.
			menu.add(Menu.NONE, 3, Menu.NONE, states[BTPrinter.printerState]);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == 3) {
			// State 2 unpairs and rebuilds the menu to change the label; state 1 does nothing; any
			// other state opens BTPrinter with request code 2.
			if (BTPrinter.printerState == 2) {
				BTPrinter.unpairPrinter(this);
				invalidateOptionsMenu();
			} else if (BTPrinter.printerState != 1) {
				startActivityForResult(new Intent(this, BTPrinter.class), 2);
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onDestroy() {
		// Stopping a service that was never started does nothing, so this runs whether printing
		// was enabled or not.
		stopService(new Intent(this, PrinterService.class));
		super.onDestroy();
	}
}
