/*
 * Lets the user edit portions for menu items. On start it GETs menu types from getmenuportions and
 * shows them in an expandable list through MenuPortionsAdapter. Save collects items flagged
 * isDirty and POSTs them to updatemenuportions. Each network step starts in a main-thread handler
 * that spawns a thread to enqueue the Volley request on CyCCMainForm's shared queue.
 * collectDirtyItems reads isDirty and portions from the same menuTypes objects passed to the
 * adapter. A save that sends nothing, succeeds or fails still dismisses the dialog and finishes
 * the screen.
 */
package com.zalvevel.kit.clickandcollect;

import com.android.volley.VolleyError;
import com.android.volley.Response;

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

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import app.menu.MenuPortionsAdapter;

public class CyCCMenuPortions extends AppCompatActivity {
	private Activity activity;
	private ExpandableListView menuList;
	private MenuPortionsAdapter menuAdapter;
	private TextView headerView,subHeaderView;
	private ProgressDialog progressDialog=null;
	/**
	 * Null until the first good fetch; collectDirtyItems walks this array when Save is pressed.
	 */
	private JSONArray menuTypes=null;


	/**
	 * Moves collectDirtyItems onto a new thread when the Save button sends its message.
	 */
	final Handler saveHandler=new Handler(Looper.getMainLooper()) {

		public void handleMessage(Message msg) {
			Thread thread=new Thread(new Runnable() {

				public void run() {
					collectDirtyItems();
				}

			});
			thread.setPriority(Thread.MAX_PRIORITY);
			thread.start();
		}
	};	
	/**
	 * Moves fetchMenuPortions onto a new thread; sent only by reloadMenuPortions.
	 */
	final Handler fetchHandler=new Handler(Looper.getMainLooper()) {

		public void handleMessage(Message msg) {
			Thread thread=new Thread(new Runnable() {

				public void run() {
					fetchMenuPortions();
				}

			});
			thread.setPriority(Thread.MAX_PRIORITY);
			thread.start();
		}
	};	

	final Handler dismissHandler=new Handler(Looper.getMainLooper()) {

		public void handleMessage(Message msg) {
			if (progressDialog!=null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		}
	};

	/**
	 * GET with no body; the reply must be a JSON object holding a menuTypes array, or the catch
	 * only dismisses the dialog.
	 */
	private void fetchMenuPortions() {
		String _apiUrl = CyCCMainForm.apiBaseUrl + "/kitchen/getmenuportions";
		// request method 0 = GET
		StringRequest _getOrders = new StringRequest(0, _apiUrl, new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {

				Log.v("ZalvevelSQM","Response (GetMenuPortions): " + response.toString());
				try {
					JSONObject _data=new JSONObject(response);
					menuTypes=_data.getJSONArray("menuTypes");
					if (menuAdapter == null) {
						// Initialize the adapter
						menuAdapter = new MenuPortionsAdapter(activity, menuTypes, menuList);
						menuList.setAdapter(menuAdapter);
					} else {
						menuAdapter.notifyDataSetChanged();
					}
					dismissHandler.sendEmptyMessage(0);
				} catch (Exception e) {
					e.printStackTrace();
					dismissHandler.sendEmptyMessage(0);
				} 
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError response) {
				try {
					String responseBody = new String(response.networkResponse.data, "UTF-8");
					JSONObject errorObj = new JSONObject(responseBody);
					Log.v("ZalvevelSQM","Error getting Menu Portions - " + response.networkResponse.statusCode + " - " + errorObj.get("message"));
				} catch (Exception e) {
					e.printStackTrace();
				}
				dismissHandler.sendEmptyMessage(0);
			}
		}) {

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
	 * Shows the shared dialog, creating it on first use, then starts the fetch through
	 * fetchHandler.
	 */
	private void reloadMenuPortions() {
		if (progressDialog==null) {
			progressDialog=new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.kit_loading));
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(false);
			progressDialog.show();
		} else {
			if (!progressDialog.isShowing()) progressDialog.show();
		}
		fetchHandler.sendEmptyMessage(0);
	}
	/**
	 * Builds one {menuItemGuid, portions} entry for each item whose isDirty is true and skips
	 * items without the key. Items flagged true, false and absent yield one entry. portions is
	 * read with getString, so a number 4 is sent as "4".
	 */
	private void collectDirtyItems() {
		JSONArray _dirty=new JSONArray();
		// Any parse error, including menuTypes still null after a failed fetch, ends the walk but
		// keeps the entries gathered so far.
		try {
			for (int _i=0;_i<this.menuTypes.length();_i++) {
				JSONArray _list = menuTypes.getJSONObject(_i).getJSONArray("menuItems");
				for (int _j=0;_j<_list.length();_j++) {
					JSONObject _mp=_list.getJSONObject(_j);
					if (!_mp.has("isDirty")) continue;
					boolean _dv=_mp.getBoolean("isDirty");
					if (_dv) {
						JSONObject _d=new JSONObject();
						_d.put("menuItemGuid",_mp.getString("menuItemGuid"));
						_d.put("portions",_mp.getString("portions"));
						_dirty.put(_d);
					}
				}
			}
		} catch (Exception ex) {}
		// With nothing to send, the screen closes without making a request.
		if (_dirty.length()>0) {
			this.sendMenuPortionUpdate(_dirty);
		} else {
			dismissHandler.sendEmptyMessage(0);
			activity.finish();
		}
		
	}
	/**
	 * POSTs the dirty array as the raw JSON body, with the content type declared by both
	 * getBodyContentType and the headers.
	 */
	private void sendMenuPortionUpdate(final JSONArray jsonDirty) {
		String _apiUrl = CyCCMainForm.apiBaseUrl + "/kitchen/updatemenuportions";
		// request method 1 = POST
		StringRequest _postDirty = new StringRequest(1, _apiUrl, new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {

				Log.v("ZalvevelSQM","Response (UpdateMenuPortions): " + response.toString());
				try {
					dismissHandler.sendEmptyMessage(0);
					activity.finish();
				} catch (Exception e) {
				} 
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError response) {
				try {
					String responseBody = new String(response.networkResponse.data, "UTF-8");
					JSONObject errorObj = new JSONObject(responseBody);
					Log.v("ZalvevelSQM","Error UpdateMenuPortions - " + response.networkResponse.statusCode + " - " + errorObj.get("message"));
				} catch (Exception e) {
					e.printStackTrace();
				}
				// A failed update still closes the screen once the error is logged.
				dismissHandler.sendEmptyMessage(0);
				activity.finish();
			}
		}) {
			@Override
			public byte[] getBody() {
				return jsonDirty.toString().getBytes();
			}
			@Override
			public String getBodyContentType() {
				return "application/json";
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
		CyCCMainForm.requestQueue.add(_postDirty);
	}
	/**
	 * A 999 result from a child screen is passed on to this screen's caller and this screen
	 * closes.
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
		com.zalvevel.common.GlobalDataStore.releaseActivity(this);
		com.zalvevel.common.GlobalDataStore.checkRootAccess(this);
		com.zalvevel.common.GlobalDataStore.warnUsbDebugging(this);
		setContentView(R.layout.kit_screen_menuportions);
		activity = this;
		headerView = (TextView) findViewById(R.id.header_title);
		subHeaderView = (TextView) findViewById(R.id.workstation_title);

		menuList=(ExpandableListView)findViewById(R.id.menuList);
		activity.setTitle(com.zalvevel.common.GlobalDataStore.locationAddress + " - Menu Portions");
		Button _btnSave=(Button)findViewById(R.id.btnSave);
		// Save shows the dialog and leaves collecting and sending to saveHandler's thread, which
		// finishes the screen when done.
		_btnSave.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				if (progressDialog==null) {
					progressDialog=new ProgressDialog(activity);
					progressDialog.setMessage(getString(R.string.kit_loading));
					progressDialog.setIndeterminate(true);
					progressDialog.setCancelable(false);
					progressDialog.show();
				} else {
					if (!progressDialog.isShowing()) progressDialog.show();
				}
				saveHandler.sendEmptyMessage(0);
			}
		});
		reloadMenuPortions();
		headerView.setText(CyCCMainForm.headerTitle);
		subHeaderView.setText(CyCCMainForm.workstationTitle);
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back always finishes and consumes the key, setting result 999 first when
		// GlobalDataStore.pendingCount is 999.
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
}
