/*
 * Shows a searchable list of training records for the selected staff member. loadTrainingRecords
 * shows a blocking progress dialog and queries the shared database on a worker thread, storing the
 * rows in records. It then posts to resultHandler, which on the main thread builds the adapter,
 * reapplies the search text, restores the scroll position and dismisses the dialog. Results from
 * child screens and the back key pass reload (13) and close (999) outcomes up to the caller.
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

import app.staff.StaffTrainingArrayAdapter;
import app.util2.CyBaseActivity;
import app.util2.Logger;
import app.util2.Refreshable;
import com.zalvevel.common.GlobalDataStore;

public class CyStaffTrainingList extends CyBaseActivity implements Refreshable {
    private CyStaffTrainingList activity;
    public StaffTrainingArrayAdapter adapter = null;
    private ListView listView;
    private ProgressDialog progressDialog = null;

    /**
     * Written by the worker thread and read by resultHandler only after the message is sent, so
     * each load fully replaces it before the list sees it.
     */
    public ArrayList records;

    private EditText searchText = null;
    /**
     * Set once a child result has forced a reload and never cleared here, so the back key then
     * reports 13 to the caller.
     */
    public boolean reloadPending = false;

    private RelativeLayout emptyView = null;


    /**
     * Static, so it is shared by all instances; onCreate copies it from GlobalDataStore.isReadOnly
     * and onCreateOptionsMenu reads it.
     */
    static public boolean menuDisabled = false;

    /**
     * Held from onRestoreInstanceState until the first load that returns rows applies it, since
     * the list has no adapter to scroll before then.
     */
    private Parcelable savedListState = null;


    private TextWatcher filterWatcher = new TextWatcher() {
        public void afterTextChanged(Editable s) {
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        // Filters on every keystroke; before the first non-empty load there is no adapter, so
        // typing does nothing.
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (adapter != null) {
                adapter.getFilter().filter(s);
            }
        }
    };

    final Handler resultHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            Logger.log("CyStaffTrainingList hideProgress ");

            // With no rows and no earlier adapter, the list is left without an adapter and
            // emptyView stays hidden.
            if (!records.isEmpty()) {
                adapter = new StaffTrainingArrayAdapter(activity, records);
                listView.setAdapter(adapter);
                // Setting the same text again fires filterWatcher against the new adapter. For
                // example, a query "fire" typed before a reload would otherwise show all rows
                // until the next keystroke.
                String sText = CyStaffTrainingList.this.searchText.getText().toString();
                if (sText.length() > 0) {
                    CyStaffTrainingList.this.searchText.setText(sText);
                }
                if (savedListState != null) {
                    listView.onRestoreInstanceState(savedListState);
                }
                // Cleared so later reloads keep the current scroll position instead of jumping
                // back to the restored one.
                savedListState = null;
            } else {
                // An adapter exists only if an earlier load had rows; replacing it with the empty
                // list removes rows that were deleted since.
                if(adapter != null) {
                    adapter = new StaffTrainingArrayAdapter(activity, records);
                    listView.setAdapter(adapter);
                }
            }

            // Cleared here because this is where each load finishes; the worker thread sets it
            // when the load starts.
            GlobalDataStore.isAutoSync = false;
            progressDialog.dismiss();
        }
    };



    private void loadTrainingRecords(){

        Logger.log("CyStaffTrainingList LoadTrainingRecords ");

        progressDialog.setMessage(getString(R.string.retrieving_data));
        progressDialog.setIndeterminate(true);
        // Not cancelable, so the user cannot act on the list while records is being replaced.
        progressDialog.setCancelable(false);
        progressDialog.show();

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                GlobalDataStore.isAutoSync = true;

                // quotes in the guid are doubled so the literal cannot be broken out of
                String staffGuid = String.valueOf(GlobalDataStore.alternateUserGuid).replace("'", "''");
                // Columns are returned in this fixed order, and rows whose Rec_Status is '5' are
                // left out.
                String selectQuery = "SELECT StaffTraining.Rec_Status, Ref_StaffCourseType.Description, StaffTraining.FirstDateAttended, StaffTraining.StatusId, StaffTraining.LastDateAttended, StaffTraining.Rec_Id " +
                        "FROM StaffTraining INNER JOIN " + "Ref_StaffCourseType ON StaffTraining.CourseTypeGuid = Ref_StaffCourseType.CourseTypeGuid " +
                        "WHERE (StaffTraining.StaffGuid = '"+staffGuid+"') AND StaffTraining.Rec_Status <> '5'";

                records = GlobalDataStore.database.getRecordList(selectQuery);

                // The message code is ignored; handleMessage reacts only to the fact that a
                // message arrived.
                resultHandler.sendEmptyMessage(0);
            }
        });
        thread.setPriority(Thread.MAX_PRIORITY);
        thread.start();
    }


    @Override
    public void refresh(){
        // The load shows a dialog, which must happen on the main thread, and refresh may be called
        // from elsewhere.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadTrainingRecords();
            }
        });
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent){

        Logger.log("CyStaffTrainingList onActivityResult " + resultCode);
        super.onActivityResult(requestCode, resultCode, intent);

        GlobalDataStore.currentActivity2 = this;


        // Passes 999 up and closes, so a chain of screens that each forward it unwinds together.
        if (resultCode == 999) {
            activity.setResult(999);
            activity.finish();

        }else {
            // Codes 12 and 13 trigger a reload. Setting reloadPending first also makes the later
            // check skip the redraw, because the reload rebuilds the adapter anyway.
            if (resultCode == 12 || resultCode == 13) {
                reloadPending = true;
                loadTrainingRecords();
            }

            //if a redraw is already scheduled, wont do it twice...
            if (!reloadPending && adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        Logger.log("CyStaffTrainingList onConfigurationChanged ");

        // The orientation is stored globally, and the rows are redrawn so they update after the
        // change.
        GlobalDataStore.isLandscape = GlobalDataStore.isLandscapeOrientation(this);

        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.log("CyStaffTrainingList onCreate ");

        setContentView(R.layout.activity_stafftraininglist);

        listView = (ListView) findViewById(R.id.dayedit_listview);

        searchText = (EditText) findViewById(R.id.search_field);
        searchText.addTextChangedListener(filterWatcher);

        emptyView = (RelativeLayout) findViewById(R.id.empty_view);
        emptyView.setVisibility(View.GONE);

        progressDialog = new ProgressDialog(this);

        activity = this;

        final InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        ImageView imgClear = (ImageView) findViewById(R.id.search_clear_btn);
        imgClear.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                Logger.log("CyStaffTrainingList onCreate imgClear");
                searchText.setText("");
                inputManager.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
            }
        });

        // The field only becomes focusable after it is touched, which keeps it from taking focus
        // when the screen opens.
        searchText.setFocusableInTouchMode(false);
        searchText.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                Logger.log("CyStaffTrainingList onCreate filterText");
                v.setFocusableInTouchMode(true);
                // Returning false lets the normal touch handling continue, so the same touch still
                // focuses the field.
                return false;
            }
        });

        GlobalDataStore.isLandscape = GlobalDataStore.isLandscapeOrientation(this);

        setTitle(GlobalDataStore.selectedStaffName + getString(R.string.training));

        // Each creation, including a rebuild after restore, loads from the database instead of
        // reusing earlier rows.
        loadTrainingRecords();

        GlobalDataStore.currentActivity2 = this;
        // Read-only mode is captured at creation, so it affects the menu only for screens created
        // after it changes.
        menuDisabled = GlobalDataStore.isReadOnly;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Logger.log("CyStaffTrainingList onCreateOptionsMenu " + menuDisabled);
        MenuInflater inflater = getMenuInflater();

        if (!menuDisabled) {
            inflater.inflate(R.menu.add, menu);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        Logger.log("CyStaffTrainingList onDestroy ");

        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // Detaches the watcher so later text events do not reach an adapter that is being torn
        // down.
        searchText.removeTextChangedListener(filterWatcher);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Logger.log("CyStaffTrainingList onKeyDown ");
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            if (GlobalDataStore.backKeyBlocked){
                // The key is not consumed and the screen stays open, so back does nothing while
                // the block is set.
                return false;
            }

            // The 999 close signal takes priority over 13. If neither applies, the result is left
            // as the caller's default.
            if (GlobalDataStore.pendingCount == 999) {
                activity.setResult(999);
            } else if(reloadPending){
                setResult(13);
            }
            activity.finish();
            return super.onKeyDown(keyCode, event);
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Logger.log("CyStaffTrainingList onOptionsItemSelected " + item.getItemId());
        switch (item.getItemId()) {
            case R.id.menu_addrecord:
                Bundle bundle = new Bundle();
                // An empty Rec_Id opens the detail screen for a new record; its result arrives in
                // onActivityResult, which checks only resultCode.
                bundle.putString("Rec_Id", "");
                Intent intent = new Intent(activity, CyStaffTrainingInfo.class);
                intent.putExtras(bundle);
                activity.startActivityForResult(intent, 333);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        Logger.log("CyStaffTrainingList onPrepareOptionsMenu ");
        return true;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        Logger.log("CyStaffTrainingList onRestoreInstanceState ");
        // Uses the same "listState" key that onSaveInstanceState writes.
        savedListState = savedInstanceState.getParcelable("listState");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.log("CyStaffTrainingList onResume ");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Logger.log("CyStaffTrainingList onSaveInstanceState ");
        // Also kept in the field, so a load that finishes after this point restores the same
        // position.
        savedListState = listView.onSaveInstanceState();
        outState.putParcelable("listState", savedListState);
    }
}
