/*
 * Shows the staff described by the class comment in a searchable list. Loading works like the
 * document list: a non-cancelable progress dialog, a query on a new thread, and a main-thread
 * loadHandler that builds the adapter, reapplies the search text and saved scroll position, and
 * clears GlobalDataStore.isAutoSync. When editStaffOnTablet is set, the options menu can open
 * CyStaffInfo to add staff at the current location. Child results of 12, 13 or 113 reload and set
 * staffChanged, so Back returns 13, while 999 is passed straight up.
 */
package com.zalvevel.staff;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import java.util.ArrayList;

import app.staff.BaseStaffPopup;
import app.staff.StaffArrayAdapter;
import app.util2.Logger;
import app.util2.Refreshable;
import app.util2.Row;
import com.zalvevel.common.GlobalDataStore;

/**
 * Staff linked to the location in GlobalDataStore.currentLocationGuid, excluding Rec_Status '5' and sorted
 * by case-insensitive name. Refreshable lets other code trigger a reload.
 */
public class CyStaffList extends BaseStaffPopup implements Refreshable {
	private CyStaffList activity;
	private ListView listView;

	public StaffArrayAdapter adapter = null;
	private ProgressDialog progressDialog = null;
	private EditText searchEdit = null;
	/**
	 * Query result; the loader thread replaces it before it posts to loadHandler.
	 */
	public ArrayList<Row> assets;
	public boolean staffChanged = false;
	private RelativeLayout emptyView = null;
	/**
	 * Scroll position to apply after the next load; loadHandler clears it once used.
	 */
	private Parcelable listState = null;

	/**
	 * Runs on the main looper, so adapter and dialog work happens on the UI thread even though the
	 * loader thread sends the message.
	 */
	final Handler loadHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// hides progress dialog
			Logger.log("CyStaffList handleMessage " + assets.isEmpty());

			if (!assets.isEmpty()) {
				adapter = new StaffArrayAdapter(activity, assets);
				listView.setAdapter(adapter);

				// Re-setting the same text fires filterWatcher, which now finds the new adapter
				// and filters it.
				String filter = searchEdit.getText().toString();
				if (filter.length() > 0) {
					searchEdit.setText(filter);
				}

				if (listState != null) {
					listView.onRestoreInstanceState(listState);
				}
				listState = null;
			} else if (adapter != null) {
				adapter = new StaffArrayAdapter(activity, assets);
				listView.setAdapter(adapter);
			}

			// Cleared here rather than in the thread, so it stays true until the list is on
			// screen.
			GlobalDataStore.isAutoSync = false;
			progressDialog.dismiss();
		}
	};

	/**
	 * Gets the staff of the current location from the db on a background
	 * thread and displays them.
	 **/
	private void loadStaff() {
		Logger.log("CyStaffList LoadAssets ");

		// show progress dialog
		progressDialog.setMessage(getString(R.string.messageLoadingRecords));
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(false);
		progressDialog.show();

		// set background thread to load files
		Thread thread = new Thread(new Runnable() {
			public void run() {
				GlobalDataStore.isAutoSync = true;

				// The inner joins drop staff with no role link or no trace row for the current
				// location. They return one row per role and matching trace row, so a staff member
				// with two roles is listed twice.
				String sql = "SELECT Staff.StaffGuid, Staff.Name"
						+ ", Ref_StaffRoles.Description AS Role"
						+ ", Staff.PinCode"
						+ " FROM Staff"
						+ " INNER JOIN Lnk_StaffRoles ON Lnk_StaffRoles.StaffGuid = Staff.StaffGuid"
						+ " INNER JOIN Ref_StaffRoles ON Ref_StaffRoles.RoleGuid = Lnk_StaffRoles.RoleGuid"
						+ " INNER JOIN StaffLocationTrace ON StaffLocationTrace.StaffGuid = Staff.StaffGuid AND StaffLocationTrace.LocationGuid = '"
						+ GlobalDataStore.currentLocationGuid
						+ "'"
						+ " WHERE Staff.Rec_Status <> '5'" + " ORDER BY LOWER(Staff.Name)";

				assets = GlobalDataStore.database.executeQuery(sql);
				loadHandler.sendEmptyMessage(0);
			}
		});
		thread.setPriority(Thread.MAX_PRIORITY);
		thread.start();
	}

	/**
	 * Posting to the UI thread lets callers on any thread trigger a reload, since loadStaff shows
	 * a dialog.
	 */
	@Override
	public void refresh() {
		this.runOnUiThread(new Runnable() {
			public void run() {
				loadStaff();
			}
		});
	}

	@Override
	public void onActivityResult(final int requestCode, int resultCode, Intent data) {
		Logger.log("CyStaffList onActivityResult " + resultCode);

		super.onActivityResult(requestCode, resultCode, data);

		GlobalDataStore.currentActivity2 = this;
		if (resultCode == 999) {
			activity.setResult(999);
			activity.finish();
		} else {
			// A child result of 12, 13 or 113 means staff data changed. The request code is not
			// checked, so results from the add screen started with 222 are handled the same way.
			if (resultCode == 12 || resultCode == 13 || resultCode == 113) {
				staffChanged = true;
				loadStaff();
			}

			// Rows are redrawn only while no reload has been triggered; after the first change
			// this is skipped.
			if (!staffChanged && adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Logger.log("CyStaffList onConfigurationChanged ");

		// Runs only for configuration changes the activity handles itself; the global landscape
		// flag is refreshed and the rows are redrawn without reloading.
		GlobalDataStore.landscapeMode = GlobalDataStore.isLandscapeOrientation(activity);

		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.log("CyStaffList onCreate ");
		setContentView(R.layout.formlistview);

		listView = (ListView) findViewById(R.id.plist);
		searchEdit = (EditText) findViewById(R.id.searchEdit);
		searchEdit.addTextChangedListener(filterWatcher);

		emptyView = (RelativeLayout) findViewById(R.id.empty_layout);
		emptyView.setVisibility(View.GONE);
		progressDialog = new ProgressDialog(this);
		activity = this;

		// create InputMethodManager instance
		final InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		ImageView imgClear = (ImageView) findViewById(R.id.imgClear);
		imgClear.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Logger.log("CyStaffList onCreate imgClear");
				searchEdit.setText("");
				inputManager.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
			}
		});

		// The search box cannot take focus in touch mode until its first touch; returning false
		// lets that touch proceed normally.
		searchEdit.setFocusableInTouchMode(false);
		searchEdit.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				Logger.log("CyStaffList onCreate filterText");
				v.setFocusableInTouchMode(true);
				return false;
			}
		});

		GlobalDataStore.landscapeMode = GlobalDataStore.isLandscapeOrientation(activity);
		loadStaff();
		// Makes this the screen RestartReceiver acts on.
		GlobalDataStore.currentActivity2 = this;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		Logger.log("CyStaffList onCreateOptionsMenu ");
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.staff_list_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Logger.log("CyStaffList onDestroy ");
		progressDialog.dismiss();
		searchEdit.removeTextChangedListener(filterWatcher);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Logger.log("CyStaffList onKeyDown " + GlobalDataStore.keyLocked + " / " + staffChanged);

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// While keys are locked, Back neither finishes this screen nor reaches the base class.
			if (GlobalDataStore.keyLocked)
				return false;

			// A forced exit returns 999; otherwise 13 is returned only if a child changed staff
			// data, else the caller gets the default result.
			if (GlobalDataStore.pendingCount == 999) {
				activity.setResult(999);
			} else {
				if (staffChanged) {
					setResult(13);
				}
			}
			activity.finish();
			return super.onKeyDown(keyCode, event);
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Logger.log("CyStaffList onOptionsItemSelected " + item.getItemId());

		switch (item.getItemId()) {
		case R.id.action_staff_add:
			// Passes an empty StaffGuid and the current location GUID to CyStaffInfo; its result
			// comes back through onActivityResult.
			Bundle extras = new Bundle();
			extras.putString("StaffGuid", "");
			extras.putString("LocationGuid", GlobalDataStore.currentLocationGuid);
			Intent popup = new Intent(activity, CyStaffInfo.class);
			popup.putExtras(extras);
			activity.startActivityForResult(popup, 222);

			break;
		default:
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Controls visibility of the add staff item
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		Logger.log("CyStaffList onPrepareOptionsMenu ");

		MenuItem addmenuitem = menu.findItem(R.id.action_staff_add);

		// The add item is hidden when editStaffOnTablet is false and otherwise left as inflated.
		if (!GlobalDataStore.editStaffOnTablet) {
			addmenuitem.setVisible(false);
		}

		// Returning true lets the menu be displayed.
		return true;
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		Logger.log("CyStaffList onRestoreInstanceState ");

		// Read back from the bundle and applied by loadHandler after the load started in onCreate.
		listState = savedInstanceState.getParcelable("listState");
	}

	@Override
	protected void onResume() {
		Logger.log("CyStaffList onResume ");
		super.onResume();
	}

	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		Logger.log("CyStaffList onSaveInstanceState ");

		// Also kept in the field, so a reload before recreation restores this position.
		listState = listView.onSaveInstanceState();
		outState.putParcelable("listState", listState);
	}

	/**
	 * Filters the current adapter on each change; text typed before the first load is reapplied by
	 * loadHandler.
	 */
	private TextWatcher filterWatcher = new TextWatcher() {
		public void afterTextChanged(Editable s) {
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before, int count) {
			if (adapter != null) {
				adapter.getFilter().filter(s);
			}
		}
	};

}
