/*
 * Shows a searchable list of sites read from the shared database, each with a count of staff trace
 * rows. onCreate wires the search box, clear button and progress dialog, reads the row-style
 * preference and starts loadLocations. That method runs the query on a worker thread and posts to
 * loadHandler, which builds the adapter on the main thread, reapplies any search text and restores
 * the saved scroll position. Results from started screens, menu choices and orientation changes
 * either rerun the query, redraw the rows or close the screen with a result code. State is shared
 * through static GlobalDataStore fields, such as isAutoSync, which stays true while a load runs.
 */
package com.zalvevel.staff;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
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
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import app.staff.BaseStaffPopup;
import app.staff.StaffLocationArrayAdapter;
import app.util2.Logger;
import app.util2.Refreshable;

import com.zalvevel.common.CyActionList;
import com.zalvevel.common.CySync;
import com.zalvevel.common.GlobalDataStore;

import java.util.ArrayList;

public class CyStaffLocationList extends BaseStaffPopup implements Refreshable {
	/**
	 * Raw list of query rows. It is written on the worker thread and read by loadHandler only
	 * after that thread posts its message.
	 */
	public ArrayList locations;
	private ListView listView;
	/**
	 * Self reference set in onCreate so anonymous listeners and the handler can reach the
	 * activity.
	 */
	private CyStaffLocationList activity;
	public StaffLocationArrayAdapter adapter = null;
	private ProgressDialog progressDialog = null;
	private EditText filterInput = null;
	private RelativeLayout progressLayout = null;
	/**
	 * List scroll state from a saved instance. It is applied once after the next non-empty load
	 * and then cleared.
	 */
	private Parcelable listState = null;

	/**
	 * Reads the same preference file and key that the mnuLandscape and mnuPortrait items write. It
	 * defaults to true when the key has never been stored.
	 */
	private void loadPreferences() {
		Logger.log("CyStaffLocationList GetPreferences ");
		SharedPreferences pref = this.getSharedPreferences("CyViewPref", Context.MODE_PRIVATE);
		GlobalDataStore.standardSiteRow = pref.getBoolean("StandardSiteRow", true);
	}

	/**
	 * Must run on the main thread because it shows the dialog, which is why reloadLocations wraps
	 * it in runOnUiThread. It needs progressDialog, listView and filterInput, all created in
	 * onCreate.
	 */
	private void loadLocations() {
		Logger.log("CyStaffLocationList LoadLocations ");
		progressDialog.setMessage(getString(R.string.loading_all_available_sites));
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(false);
		progressDialog.show();
		Thread thread = new Thread(new Runnable() {
			public void run() {
				// Raised on the worker thread and lowered in loadHandler, so it spans the whole
				// load.
				GlobalDataStore.isAutoSync = true;
				// Location types are queried once and cached globally, so later loads reuse them.
				if (GlobalDataStore.locationTypes == null)
					GlobalDataStore.locationTypes = GlobalDataStore.database.query("SELECT LocationTypeGuid, " +
							"Icon FROM Ref_LocationType WHERE Icon IS NOT NULL");
				// The inner join with Ref_Area drops locations whose area has no match, while the
				// left join keeps locations without a type. The subquery counts StaffLocationTrace
				// rows per location, and rows are ordered by Address1 ignoring case.
				locations = GlobalDataStore.database.query("SELECT Locations.LocationGuid, Locations.LocationTypeGuid, " +
						"Locations.Address1, Ref_Area.Description AS Area, Locations.Identifier, Ref_LocationType." +
						"Description AS Type, Locations.Longitude, Locations.Latitude, (SELECT COUNT(1) FROM StaffLocationTrace WHERE LocationGuid = Locations.LocationGuid) AS StaffCount FROM " +
						"Locations INNER JOIN Ref_Area ON Locations.AreaGuid = Ref_Area.AreaGuid LEFT OUTER JOIN " +
						"Ref_LocationType ON Locations.LocationTypeGuid = Ref_LocationType.LocationTypeGuid " +
						"ORDER BY LOWER(Locations.Address1);");
				// Views must not be touched here; the empty message hands control back to the main
				// thread.
				loadHandler.sendEmptyMessage(0);
			}
		});
		thread.setPriority(Thread.MAX_PRIORITY);
		thread.start();
	}

	/**
	 * Bound to the main looper, so handleMessage runs on the UI thread whichever thread sends.
	 */
	final Handler loadHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			Logger.log("CyStaffLocationList hideProgress ");
			// On an empty result the current adapter stays, and listState is kept for a later
			// load. The dialog is still dismissed and isAutoSync still cleared.
			if (!locations.isEmpty()) {
				adapter = new StaffLocationArrayAdapter(activity, locations);
				listView.setAdapter(adapter);
				String filterText = filterInput.getText().toString();
				// Setting the same text again fires filterWatcher, so the new adapter is filtered
				// by the existing search. Without it the box would show text over an unfiltered
				// list.
				if (filterText.length() > 0) {
					filterInput.setText(filterText);
				}
				if (listState != null)
					listView.onRestoreInstanceState(listState);
				// Cleared so later reloads do not jump back to an old scroll position.
				listState = null;
			}
			GlobalDataStore.isAutoSync = false;
			progressDialog.dismiss();
		}
	};

	/**
	 * Callers may be on any thread, so the load is posted to the UI thread.
	 */
	@Override
	public void reloadLocations() {
		this.runOnUiThread(new Runnable() {
			public void run() {
				loadLocations();
			}
		});
	}

	/**
	 * Codes 999 and 10 are passed up and close this screen. Codes 13 and 12 rerun the query, and
	 * 13 is what CyStaffTrainingInfo sets after a save. Any other code only redraws the existing
	 * rows.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Logger.log("CyStaffLocationList onActivityResult " + resultCode);
		super.onActivityResult(requestCode, resultCode, data);
		GlobalDataStore.currentActivity2 = this;
		if (resultCode == 999 || resultCode == 10) {
			activity.setResult(resultCode);
			activity.finish();
		} else if (resultCode == 13 || resultCode == 12) {
			loadLocations();
		} else {
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Logger.log("CyStaffLocationList onConfigurationChanged ");
		// The global orientation flag is recomputed before the rows are redrawn.
		GlobalDataStore.isLandscape = GlobalDataStore.isLandscapeOrientation(activity);
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * The views and progressDialog must be created before loadLocations, because both it and
	 * loadHandler use them.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.log("CyStaffLocationList onCreate ");
		setContentView(R.layout.cy_site_list);
		listView = (ListView) this.findViewById(R.id.lvLocations);
		filterInput = (EditText) this.findViewById(R.id.txtSearch);
		filterInput.addTextChangedListener(filterWatcher);
		activity = this;
		GlobalDataStore.checkInModuleUsage(3);
		progressLayout = (RelativeLayout) findViewById(R.id.progressOverlay);
		progressDialog = new ProgressDialog(this);
		progressLayout.setVisibility(View.GONE);
		final InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		ImageView clearButton = (ImageView) this.findViewById(R.id.imgClear);
		clearButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Logger.log("CyStaffLocationList onCreate imgClear");
				filterInput.setText("");
				inputManager.hideSoftInputFromWindow(filterInput.getWindowToken(), 0);
			}
		});
		// Keeps the search box from taking focus and opening the keyboard when the screen opens.
		// The touch listener then enables focus and returns false, so normal touch handling still
		// runs.
		filterInput.setFocusableInTouchMode(false);
		filterInput.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View view, MotionEvent motionEvent) {
				Logger.log("CyStaffLocationList onCreate filterText");
				view.setFocusableInTouchMode(true);
				return false;
			}
		});
		GlobalDataStore.isLandscape = GlobalDataStore.isLandscapeOrientation(activity);
		loadPreferences();
		loadLocations();
		GlobalDataStore.activeGuid = "00000000-0000-0000-0000-000000000000";
		GlobalDataStore.packageGuid = "00000000-0000-0000-0000-000000000000";
		GlobalDataStore.currentActivity2 = this;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		Logger.log("CyStaffLocationList onCreateOptionsMenu ");
		getMenuInflater().inflate(R.menu.cy_site_list, menu);
		return super.onCreateOptionsMenu(menu);
	}

	protected void onDestroy() {
		super.onDestroy();
		Logger.log("CyStaffLocationList onDestroy ");
		progressDialog.dismiss();
		filterInput.removeTextChangedListener(filterWatcher);
	}

	/**
	 * Back is swallowed while menuLocked is set. When pendingCount is 999 the screen closes with
	 * result 999. When packageCount and moduleCount are both 1, a yes/no dialog appears: yes
	 * closes without a result, and no keeps the screen. Any other case takes the default back
	 * behaviour.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Logger.log("CyStaffLocationList onKeyDown " + GlobalDataStore.menuLocked);
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (GlobalDataStore.menuLocked) {
				return true;
			}
			if (GlobalDataStore.pendingCount == 999) {
				activity.setResult(999);
				activity.finish();
			} else if ((GlobalDataStore.packageCount == 1) && (GlobalDataStore.moduleCount == 1)) {
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
				alertDialog.setTitle(R.string.unable_to_send_data);
				alertDialog.setMessage(R.string.export_license_exceeded);
				alertDialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						activity.finish();
					}
				});
				alertDialog.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
				});
				alertDialog.show();
				return true;
			} else {
				return super.onKeyDown(keyCode, event);
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		Logger.log("CyStaffLocationList onOptionsItemSelected " + item.getItemId());
		switch (item.getItemId()) {
		case R.id.DataHome:
		case R.id.Tools:
		case R.id.mnuPIN:
		case R.id.Screen:
		case R.id.Settings:
			// These five items are all handled by the shared menu handler.
			GlobalDataStore.handleMenuClick(item.getItemId(), this, 2);
			break;
		// Opens CyActionList in repairs mode with empty guids. Its result comes back through
		// onActivityResult with request code 3.
		case R.id.mnuRepairs: {
			Bundle bundle = new Bundle();

			bundle.putString("QuestionGuid", "");
			bundle.putString("LocationGuid", "");
			bundle.putBoolean("ThisIsForRepairs", true);

			Intent intent = new Intent(activity, CyActionList.class);
			intent.putExtras(bundle);
			activity.startActivityForResult(intent, 3);
			break;
		}
		case R.id.mnuSyncData: {
			Intent intent = new Intent(activity, CySync.class);
			activity.startActivityForResult(intent, 3);
			break;
		}
		// Acts only when the value really changes. The choice is persisted with a synchronous
		// commit and the rows are redrawn. mnuPortrait below is the mirror case.
		case R.id.mnuLandscape:
			if (!GlobalDataStore.standardSiteRow) {
				item.setChecked(true);
				GlobalDataStore.standardSiteRow = true;
				SharedPreferences prefs = this.getSharedPreferences("CyViewPref", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("StandardSiteRow", GlobalDataStore.standardSiteRow);
				editor.commit();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			break;
		case R.id.mnuPortrait:
			if (GlobalDataStore.standardSiteRow) {
				item.setChecked(true);
				GlobalDataStore.standardSiteRow = false;
				SharedPreferences prefs = this.getSharedPreferences("CyViewPref", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("StandardSiteRow", GlobalDataStore.standardSiteRow);
				editor.commit();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * mnuRepairs is hidden whatever the lock state. Returning false while menuLocked keeps the
	 * menu from showing, before the check marks and PIN item are set.
	 */
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		Logger.log("CyStaffLocationList onPrepareOptionsMenu " + GlobalDataStore.menuLocked);
		MenuItem refreshItem = menu.findItem(R.id.mnuRepairs);
		refreshItem.setIcon(R.drawable.sync_12dp);
		refreshItem.setVisible(false);
		if (GlobalDataStore.menuLocked == true) {
			return false;
		}
		MenuItem landscapeItem = menu.findItem(R.id.mnuLandscape);
		MenuItem portraitItem = menu.findItem(R.id.mnuPortrait);
		if (GlobalDataStore.standardSiteRow) {
			landscapeItem.setChecked(true);
		} else {
			portraitItem.setChecked(true);
		}
		MenuItem menuItem = menu.findItem(R.id.mnuRepairs);
		menuItem.setTitle(R.string.refresh);
		if (GlobalDataStore.pinBypass)
			menu.findItem(R.id.mnuPIN).setVisible(false);
		else
			menu.findItem(R.id.mnuPIN).setVisible(true);
		return true;
	}

	/**
	 * Only stores the state here; loadHandler applies it once rows exist.
	 */
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		Logger.log("CyStaffLocationList onRestoreInstanceState ");
		listState = savedInstanceState.getParcelable("listState");
	}

	protected void onResume() {
		super.onResume();
		Logger.log("CyStaffLocationList onResume ");
	}

	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Logger.log("CyStaffLocationList onSaveInstanceState ");
		// Also kept in the field, so a reload in this instance can reuse it.
		listState = listView.onSaveInstanceState();
		outState.putParcelable("listState", listState);
	}

	/**
	 * Filtering runs through the adapter's Filter. Text typed before the first load finishes is
	 * picked up by the re-set in loadHandler.
	 */
	private TextWatcher filterWatcher = new TextWatcher() {
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			if (adapter != null) {
				adapter.getFilter().filter(s);
			}
		}

		public void afterTextChanged(Editable s) {
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}
	};
}
