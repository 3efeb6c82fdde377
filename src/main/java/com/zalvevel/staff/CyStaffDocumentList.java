/*
 * Lists the StaffImages rows with a nonzero Type belonging to GlobalDataStore.alternateUserGuid,
 * filtered live by a search box. loadDocuments shows a non-cancelable progress dialog, runs the
 * query on a new thread and posts to loadHandler. The handler builds the adapter on the main
 * thread, reapplies the search text and any saved scroll position, then dismisses the dialog. A
 * child result of 12 or 13 reloads and sets documentsChanged, so Back returns 13, and 999 is
 * passed straight up. GlobalDataStore.isAutoSync is true from the start of the query until the
 * handler runs.
 */
package com.zalvevel.staff;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import java.util.ArrayList;

import app.staff.BaseStaffPopup;
import app.staff.StaffDocumentArrayAdapter;
import app.util2.Logger;
import app.util2.Row;
import com.zalvevel.common.GlobalDataStore;

public class CyStaffDocumentList extends BaseStaffPopup {
	private CyStaffDocumentList activity;

	private ListView listView;

	public StaffDocumentArrayAdapter adapter = null;
	private EditText searchEdit = null;
	private RelativeLayout emptyView = null;
	private ProgressDialog progressDialog = null;
	/**
	 * The loader thread replaces this list before it posts to loadHandler, so the handler sees the
	 * new list.
	 */
	public ArrayList<Row> documents;
	public boolean documentsChanged = false;
	/**
	 * Scroll position from a restored state; loadHandler applies it once after the next load and
	 * then clears it.
	 */
	private Parcelable listState = null;

	/**
	 * Bound to the main looper, so the UI updates run on the main thread although the message
	 * comes from the loader thread.
	 */
	final Handler loadHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			Logger.log("CyStaffDocumentList hideProgress " + documents.isEmpty());

			if (!documents.isEmpty()) {
				adapter = new StaffDocumentArrayAdapter(activity, documents);
				listView.setAdapter(adapter);

				// Setting the same text again fires filterWatcher, which now has an adapter, so
				// the new list is filtered by the current search.
				String filter = searchEdit.getText().toString();
				if (filter.length() > 0) {
					searchEdit.setText(filter);
				}

				if (listState != null) {
					listView.onRestoreInstanceState(listState);
				}
				listState = null;
			} else if (adapter != null) {
				adapter = new StaffDocumentArrayAdapter(activity, documents);
				listView.setAdapter(adapter);
			}

			GlobalDataStore.isAutoSync = false;
			progressDialog.dismiss();
		}
	};

	/**
	 * called to get and load data from db
	 **/
	private void loadDocuments() {
		Logger.log("CyStaffDocumentList LoadDocuments ");

		// show progress dialog
		progressDialog.setMessage(getString(R.string.messageLoadingRecords));
		progressDialog.setIndeterminate(true);
		// Not cancelable, so the dialog stays until loadHandler dismisses it.
		progressDialog.setCancelable(false);
		progressDialog.show();

		// set background thread to load files
		Thread thread = new Thread(new Runnable() {
			public void run() {
				GlobalDataStore.isAutoSync = true;
				String sql = "SELECT StaffImageGuid, Note, Title, Data, MediaFileName " + "FROM StaffImages WHERE (Type <> 0 AND StaffGuid = '"
						+ GlobalDataStore.alternateUserGuid + "')";
				documents = GlobalDataStore.database.executeQuery(sql);
				loadHandler.sendEmptyMessage(0);
			}
		});
		thread.setPriority(Thread.MAX_PRIORITY);
		thread.start();
	}

	@Override
	public void onActivityResult(final int requestCode, int resultCode, final Intent data) {
		Logger.log("CyStaffDocumentList onActivityResult " + resultCode);

		super.onActivityResult(requestCode, resultCode, data);

		GlobalDataStore.currentActivity2 = this;
		if (resultCode == 999) {
			activity.setResult(999);
			activity.finish();
		} else {
			// A result of 12 or 13 from a child screen, such as 13 after CyStaffDocumentInfo
			// saves, means the data changed.
			if (resultCode == 12 || resultCode == 13) {
				documentsChanged = true;
				loadDocuments();
			}
			// Rows are redrawn only while no reload has ever been triggered; after the first 12 or
			// 13 this step is skipped.
			if (!documentsChanged && adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.log("CyStaffDocumentList onCreate ");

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
			@Override
			public void onClick(View v) {
				Logger.log("CyStaffDocumentList onCreate imgClear");
				searchEdit.setText("");
				inputManager.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
			}
		});

		// The search box cannot take focus in touch mode until its first touch; returning false
		// lets that touch proceed.
		searchEdit.setFocusableInTouchMode(false);
		searchEdit.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				v.setFocusableInTouchMode(true);
				return false;
			}
		});

		GlobalDataStore.landscapeMode = GlobalDataStore.isLandscapeOrientation(activity);

		setTitle(GlobalDataStore.appTitle + getString(R.string.menu_staff_document));
		loadDocuments();
		GlobalDataStore.currentActivity2 = this;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Logger.log("CyStaffDocumentList onDestroy ");
		progressDialog.dismiss();
		searchEdit.removeTextChangedListener(filterWatcher);
		GlobalDataStore.clearStaffImages();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Logger.log("CyStaffDocumentList onKeyDown " + keyCode + " / " + GlobalDataStore.keyLocked);

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// While keys are locked, Back neither finishes this screen nor reaches the base class.
			if (GlobalDataStore.keyLocked)
				return false;

			// A forced exit returns 999; otherwise 13 is returned only if a child changed the
			// documents.
			if (GlobalDataStore.pendingCount == 999) {
				activity.setResult(999);
			} else {
				if (documentsChanged) {
					setResult(13);
				}
			}
			activity.finish();
			return super.onKeyDown(keyCode, event);
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		Logger.log("CyStaffDocumentList onRestoreInstanceState");

		// Kept for loadHandler, which restores it once the load started in onCreate finishes.
		listState = savedInstanceState.getParcelable("listState");
	}

	@Override
	protected void onResume() {
		super.onResume();
		Logger.log("CyStaffDocumentList onResume");
	}

	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		Logger.log("CyStaffDocumentList onSaveInstanceState");

		// Also stored in the field, so a reload before the screen is recreated restores this
		// position.
		listState = listView.onSaveInstanceState();
		outState.putParcelable("listState", listState);
	}

	/**
	 * Each text change filters the current adapter; changes made before the first load are ignored
	 * here and reapplied by loadHandler.
	 */
	private TextWatcher filterWatcher = new TextWatcher() {

		public void afterTextChanged(Editable s) {
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// When user changed the Text
			if (adapter != null) {
				adapter.getFilter().filter(s);
			}
		}
	};
}
