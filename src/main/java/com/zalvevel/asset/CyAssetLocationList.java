/*
 * Shows a searchable list of locations read from the shared database, with asset and open-repair
 * counts for each row, and also serves as a picker while a relocation is under way. onCreate wires
 * up the views and calls loadLocations. That method shows a blocking progress dialog and runs the
 * query on a new thread, which stores the rows in locations and sends an empty message to handler.
 * On the main thread, handler then builds the adapter, reapplies the search text and saved scroll
 * state, and dismisses the dialog. Much state lives in GlobalDataStore statics shared with other
 * screens: isRelocating changes the query, the menu and the back key, and standardSiteRow picks
 * the row style and is persisted in preferences.
 */
package com.zalvevel.asset;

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
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import app.util2.CyBaseActivity;
import app.util2.Logger;
import app.util2.Refreshable;
import asset.ui.AssetLocationAdapter;
import com.zalvevel.common.CyActionList;
import com.zalvevel.common.CySync;
import com.zalvevel.common.GlobalDataStore;

import java.util.ArrayList;

public class CyAssetLocationList extends CyBaseActivity implements Refreshable {

    /**
     * Replaced on each load by the worker thread, then read by handler on the main thread once the
     * message arrives.
     */
    public ArrayList locations = null;
    /**
     * Null until the first non-empty load, and every other use checks for null first; each
     * non-empty load builds a fresh one.
     */
    public AssetLocationAdapter adapter = null;
    private ListView listView = null;
    /**
     * Lets anonymous listeners call setResult and finish on this screen.
     */
    private CyAssetLocationList activity = null;
    private ProgressDialog progressDialog = null;
    private EditText searchBox = null;
    private RelativeLayout layout = null;
    private Button cancelButton = null, secondaryButton = null;
    /**
     * List position captured on save or restore; handler applies it once on the next non-empty
     * load, then clears it.
     */
    private Parcelable savedListState = null;

    /**
     * Sends every edit of the search box to the adapter's filter; edits made before any adapter
     * exists are dropped here, but handler reapplies the box text later.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        public void afterTextChanged(Editable editable) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (adapter != null)
                adapter.getFilter().filter(s);
        }
    };

   
    /**
     * Reads the row style that the simple and standard menu items write, and falls back to the
     * standard row when nothing has been stored yet.
     */
    private void loadPreferences() {

        Logger.log("CyAssetLocationList GetPreferences ");

        SharedPreferences prefs = this.getSharedPreferences("CyViewPref",
                android.content.Context.MODE_PRIVATE);

        GlobalDataStore.standardSiteRow = prefs
                .getBoolean("StandardSiteRow", true);
    }

    /**
     * Bound to the main looper, so the worker thread in loadLocations can hand over its result and
     * all view work runs on the UI thread.
     */
    final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            Logger.log("CyAssetLocationList hideProgress "
                    + locations.isEmpty());
            // On an empty result the old adapter stays in place, so the list keeps showing the
            // earlier rows; only the flag is reset and the dialog closed.
            if (!locations.isEmpty()) {
                adapter = new AssetLocationAdapter(activity, locations);
                listView.setAdapter(adapter);
                // Re-apply the current search text so the new adapter is filtered
                String currentFilter = searchBox.getText().toString();
                // An empty box is skipped, since a freshly built adapter is still unfiltered.
                if (currentFilter.length() > 0) {
                    searchBox.setText(currentFilter);
                }
                // Restoring after setAdapter puts the list back at the saved position; clearing
                // the field stops later reloads from jumping back there.
                if (savedListState != null)
                    listView.onRestoreInstanceState(savedListState);
                savedListState = null;
            }
            // Set true when the worker thread starts and cleared here after every load, whether or
            // not rows came back.
            GlobalDataStore.isAutoSync= false;
            progressDialog.dismiss();
        }
    };

    private void loadLocations() {

        Logger.log("CyAssetLocationList LoadLocations ");

        progressDialog.setMessage(getString(R.string.loading_list2));
        progressDialog.setIndeterminate(true);
        // Not cancelable, so the screen stays blocked until handler dismisses the dialog.
        progressDialog.setCancelable(false);
        progressDialog.show();

        Thread thread = new Thread(new Runnable() {
            public void run() {
                GlobalDataStore.isAutoSync= true;
                String locationWhere;
                // Location type icons are cached in the shared store and queried only while that
                // cached value is null.
                if (GlobalDataStore.locationTypes == null)
                    GlobalDataStore.locationTypes = GlobalDataStore.database
                            .query("SELECT LocationTypeGuid, Icon FROM Ref_LocationType WHERE Icon IS NOT NULL");
                // Excludes the row whose guid equals relocateSourceGuid; the clause is only added
                // when isRelocating is set.
                locationWhere = " WHERE Locations.LocationGuid <> '"
                        + GlobalDataStore.relocateSourceGuid + "' ";

                // The exclusion clause is only applied while the location filter is active
                String getLocationsSQL = "SELECT Locations.LocationGuid, Locations.LocationTypeGuid, Locations.Address1, Ref_Area.Description AS Area, "
                        + "Locations.Identifier, Ref_LocationType.Description AS Type, Locations.Longitude, Locations.Latitude, "
                        + "(SELECT COUNT(1) FROM Assets WHERE LocationGuid = Locations.LocationGuid AND Rec_Status <> '5') AS AssetCount, "
                        + "(SELECT COUNT(1) FROM Actions WHERE StatusId < 3 AND AssetGuid IS NOT NULL AND LocationGuid = Locations.LocationGuid AND Rec_Status <> '5') AS RepairCount FROM Locations "
                        + "INNER JOIN Ref_Area ON Locations.AreaGuid = Ref_Area.AreaGuid "
                        + "LEFT OUTER JOIN Ref_LocationType ON Locations.LocationTypeGuid = Ref_LocationType.LocationTypeGuid "
                        + (GlobalDataStore.isRelocating ? locationWhere : "") + "ORDER BY LOWER(Locations.Address1);";

                // Each row carries two correlated counts, both ignoring rows whose Rec_Status is
                // '5': assets at the location, and actions with StatusId below 3 that are tied to
                // an asset. The inner join on Ref_Area drops locations with no matching area,
                // while the left join keeps locations that have no type. Rows are sorted by
                // Address1 regardless of case.
                locations = GlobalDataStore.database
                        .query(getLocationsSQL);

                // The message carries no data; the result reaches handler through the locations
                // field.
                handler.sendEmptyMessage(0);
            }
        });

        thread.setPriority(Thread.MAX_PRIORITY);
        thread.start();
    }

    @Override
    public void refresh() {

        // Refreshable callers may be on any thread, and loadLocations shows a dialog, so the call
        // is posted to the UI thread.
        runOnUiThread(new Runnable() {
            public void run() {
                loadLocations();
            }
        });

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        Logger.log("CyAssetLocationList onActivityResult " + resultCode);

        super.onActivityResult(requestCode, resultCode, intent);

        // Registers this screen again as the current one in the shared store once a child screen
        // returns.
        GlobalDataStore.currentActivity2 = this;

        // Codes 999 and 10 close this screen and pass the same code up; 13 and 12 reload the list;
        // any other code only redraws the rows already loaded.
        if ((resultCode == 999) || (resultCode == 10)) {
            activity.setResult(resultCode);
            activity.finish();
        } else if ((resultCode == 13) || (resultCode == 12)) {
            loadLocations();
        } else {
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);

        Logger.log("CyAssetLocationList onConfigurationChanged ");

        // Refreshes the shared orientation flag, then redraws the existing rows without querying
        // again.
        GlobalDataStore.isLandscape = GlobalDataStore
                .isLandscapeOrientation(CyAssetLocationList.this);
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Logger.log("CyAssetLocationList onCreate ");

        setContentView(R.layout.asset_locations);

        listView = (ListView) findViewById(R.id.lvLocations);
        searchBox = (EditText) findViewById(R.id.editTextSearchCLP);
        searchBox.addTextChangedListener(textWatcher);
        activity = CyAssetLocationList.this;
        GlobalDataStore.checkInModuleUsage(2);

        layout = (RelativeLayout) findViewById(R.id.lScan);
        secondaryButton = (Button) findViewById(R.id.secondaryButton);
        secondaryButton.setVisibility(View.GONE);

        cancelButton = (Button) findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaves relocation mode and returns 13 to the caller, which is one of the codes
                // that onActivityResult here answers by reloading.
                GlobalDataStore.isRelocating = false;
                activity.setResult(13);
                activity.finish();
            }
        });

        progressDialog = new ProgressDialog(this);

        // The relocate bar is only made visible in relocation mode; otherwise it keeps whatever
        // visibility the layout gives it.
        if (GlobalDataStore.isRelocating)
            layout.setVisibility(View.VISIBLE);

        final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        ImageView img = (ImageView) findViewById(R.id.image_cancel);
        img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text fires textWatcher, which passes the empty text to the
                // adapter's filter.
                searchBox.setText("");
                imm.hideSoftInputFromWindow(searchBox.getWindowToken(), 0);
            }
        });

        // Keep the keyboard closed until the user actually touches the search box
        searchBox.setFocusableInTouchMode(false);
        searchBox.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.setFocusableInTouchMode(true);
                // Returning false lets normal touch handling go on, so the same tap can focus the
                // now focusable box.
                return false;
            }
        });
        GlobalDataStore.isLandscape = GlobalDataStore
                .isLandscapeOrientation(CyAssetLocationList.this);
        // Preferences are read before the load so the row style is known before the adapter draws;
        // progressDialog and listView must already exist, because loadLocations and handler both
        // use them.
        loadPreferences();
        loadLocations();
        // These resets run while the worker thread may already be querying; the query reads none
        // of these fields.
        GlobalDataStore.selectedLocationGuid = "00000000-0000-0000-0000-000000000000";

        GlobalDataStore.packageGuid = "00000000-0000-0000-0000-000000000000";
        GlobalDataStore.currentRecordGuid = "00000000-0000-0000-0000-000000000000";
        GlobalDataStore.currentActivity2 = this;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        Logger.log("CyAssetLocationList onCreateOptionsMenu ");

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.asset_location_list, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();

        Logger.log("CyAssetLocationList onDestroy ");

        // Removes the listener added in onCreate.
        searchBox.removeTextChangedListener(textWatcher);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent evt) {

        Logger.log("CyAssetLocationList onKeyDown ");

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // In relocation mode, back is consumed and does nothing, so the cancel button is the
            // only way out.
            if (GlobalDataStore.isRelocating) {
                return true;
            } else {
                // A pendingCount of 999 finishes the screen with result 999, the same code
                // onActivityResult passes up.
                if (GlobalDataStore.pendingCount == 999) {
                    activity.setResult(999);
                    activity.finish();
                    return super.onKeyDown(keyCode, evt);
                }

                // With exactly one package and one module, back first asks for confirmation: OK
                // finishes without setting a result, and Cancel keeps the screen open.
                if ((GlobalDataStore.packageCount == 1)
                        && (GlobalDataStore.moduleCount == 1)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.save_changes);
                    builder.setMessage(R.string.save_precaution);

                    builder.setPositiveButton(R.string.ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int id) {
                                    activity.finish();
                                }
                            }
                    );
                    builder.setNegativeButton(R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int id) {

                                }
                            }
                    );
                    builder.show();
                    // Consumes the key so the screen stays open while the dialog is showing.
                    return true;
                }
                return super.onKeyDown(keyCode, evt);
            }
        }

        return super.onKeyDown(keyCode, evt);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        Logger.log("CyAssetLocationList onOptionsItemSelected "
                + item.getItemId());

        Intent intent = null;

        switch (item.getItemId()) {

            // Opens the action list for a new repair with empty question and location guids; its
            // result returns through onActivityResult under request code 3.
            case R.id.createAction:
                Bundle bundle = new Bundle();
                bundle.putString("QuestionGuid", "");
                bundle.putString("LocationGuid", "");
                bundle.putBoolean("ThisIsForRepairs", true);

                intent = new Intent(activity, CyActionList.class);
                intent.putExtras(bundle);

                activity.startActivityForResult(intent, 3);
                break;

            case R.id.simpleSiteRow:
                // Acts only when switching styles, so choosing the current style again does
                // nothing; the choice is saved under the key that loadPreferences reads.
                if (GlobalDataStore.standardSiteRow) {
                    item.setChecked(true);
                    GlobalDataStore.standardSiteRow = false;

                    SharedPreferences prefs = this.getSharedPreferences("CyViewPref",
                            android.content.Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("StandardSiteRow",
                            GlobalDataStore.standardSiteRow);
                    editor.commit();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                break;

            case R.id.standardSiteRow:
                // Mirror of the simple row case, writing true to the same preference key.
                if (!GlobalDataStore.standardSiteRow) {
                    item.setChecked(true);
                    GlobalDataStore.standardSiteRow = true;

                    SharedPreferences prefs = this.getSharedPreferences("CyViewPref",
                            android.content.Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("StandardSiteRow",
                            GlobalDataStore.standardSiteRow);
                    editor.commit();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                break;

            case R.id.manualSync:
            case R.id.changePin:
            case R.id.preferences:
            case R.id.editView:
            case R.id.actionsView:
                // Each of these items goes to one shared handler, which also receives this screen
                // and the module number 2.
                GlobalDataStore.handleMenuClick(item.getItemId(), this, 2);
                break;

            case R.id.auditSync:
                // The sync screen returns through onActivityResult with request code 3, so result
                // codes 12 and 13 reload the list.
                intent = new Intent(activity, CySync.class);
                activity.startActivityForResult(intent, 3);
                break;

            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        super.onPrepareOptionsMenu(menu);

        Logger.log("CyAssetLocationList onPrepareOptionsMenu ");

        // The icon is set before the relocation check, but returning false in relocation mode
        // keeps the menu from showing at all.
        menu.findItem(R.id.createAction).setIcon(R.drawable.repair);

        if (GlobalDataStore.isRelocating)
            return false;

        MenuItem standardRowItem = menu.findItem(R.id.standardSiteRow);
        MenuItem simpleRowItem = menu.findItem(R.id.simpleSiteRow);

        // Checks the item that matches the stored style each time the menu opens, so it stays in
        // step with the saved preference.
        if (GlobalDataStore.standardSiteRow)
            standardRowItem.setChecked(true);
        else
            simpleRowItem.setChecked(true);

        menu.findItem(R.id.createAction)
                .setTitle(R.string.add_a_draft_action);

        // The change PIN item is hidden whenever pinBypass is set and shown otherwise.
        if (GlobalDataStore.pinBypass)
            menu.findItem(R.id.changePin).setVisible(false);
        else
            menu.findItem(R.id.changePin).setVisible(true);

        return true;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {

        super.onRestoreInstanceState(savedState);

        Logger.log("CyAssetLocationList onRestoreInstanceState ");

        // Kept until the next non-empty load, when handler applies it.
        savedListState = savedState.getParcelable("listState");
    }

    @Override
    protected void onResume() {
        super.onResume();

        Logger.log("CyAssetLocationList onResume ");


    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        Logger.log("CyAssetLocationList onSaveInstanceState ");

        // Also stored in the field, so a reload within this same instance returns to this
        // position.
        savedListState = listView.onSaveInstanceState();
        outState.putParcelable("listState", savedListState);
    }
}
