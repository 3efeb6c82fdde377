/*
 * Shows the locations of the package chosen in CyPackageList as a filterable list. loadLocations
 * shows a blocking progress dialog and starts a worker that runs the icon, survey-count, block and
 * main location queries. The worker then removes superseded status 1 entries and posts message 0
 * to the main-looper handler, which builds the adapter, reapplies the filter text and restores the
 * saved scroll state. Back presses, menu choices and child results either finish with a code that
 * CyPackageList acts on (999 or 10), run loadLocations again, or only redraw the existing rows.
 * GlobalDataStore.isAutoSync is true while a load is running and is cleared by the handler.
 */
package com.zalvevel.sqm;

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
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.zalvevel.common.CyActionList;
import com.zalvevel.common.CySync;
import com.zalvevel.common.GlobalDataStore;

import java.util.ArrayList;

import app.list.BaseQuestionTask;
import app.list.LocationArrayAdapter;
import app.util2.Logger;
import app.util2.Refreshable;
import app.util2.Row;

/**
 * Package-level location list. Queries run on a worker thread, and the main-looper handler builds
 * the adapter. Selections come from GlobalDataStore fields (packageGuid, packageTypeId) that
 * CyPackageList sets before launching it.
 */
public class CyLocationList extends BaseQuestionTask implements Refreshable {

    /**
     * Set to this in onCreate before loadLocations runs, so the anonymous listeners and the
     * handler can use the activity as a Context.
     */
    private CyLocationList activity;
    private ListView listView;
    /**
     * Stays null until a load returns at least one row, so the filter watcher and every redraw
     * path check it first.
     */
    public LocationArrayAdapter adapter = null;
    /**
     * Raw list of Row objects from the main location query. The worker thread replaces it on each
     * load, and the handler reads it once message 0 arrives.
     */
    public ArrayList locations;
    private ProgressDialog progressDialog = null;
    private EditText filterText = null;
    /**
     * Scroll state of listView, taken in onSaveInstanceState or read back from the bundle. The
     * handler applies it after a non-empty load and then clears it, so it is used at most once.
     */
    private Parcelable listState = null;

    /**
     * Pushes each edit of the filter box into the adapter's filter. Text typed before any adapter
     * exists still takes effect, because the handler sets the current text again after creating
     * the adapter.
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

    /**
     * Restores the StandardSiteRow view choice from the private CyViewPref preferences, with true
     * as the default. The options menu writes the same key back when the view is switched.
     */
    private void loadPreferences() {
        Logger.log("CyLocationList GetPreferences");

        SharedPreferences settings = getSharedPreferences("CyViewPref", Context.MODE_PRIVATE);
        GlobalDataStore.standardSiteRow = settings.getBoolean("StandardSiteRow", true);
    }

    private void loadLocations() {

        Logger.log("CyLocationList LoadLocations ");

        // Calls show(), so loadLocations must be called on the main thread. The dialog cannot be
        // cancelled, so the screen stays blocked until the handler dismisses it.
        progressDialog.setMessage(getString(R.string.cyActionTaskLocationsNotification));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.show();
        Thread t = new Thread(new Runnable() {
            public void run() {

                // Marks a load as in progress. handleMessage sets it back to false whether or not
                // rows were found.
                GlobalDataStore.isAutoSync = true;

                // Location type icons are fetched only while the cached value is null. The query
                // has no package filter, so the same result serves every package.
                if (GlobalDataStore.locationTypes == null) {
                    String locationTypeIcons = "SELECT LocationTypeGuid, Icon FROM Ref_LocationType WHERE Icon IS NOT NULL";
                    GlobalDataStore.locationTypes = GlobalDataStore.database.query(locationTypeIcons);
                }

                // The survey counts (and the block locations below) are only requeried for these
                // packageTypeId values. For any other value, the previous result stays in
                // GlobalDataStore.
                if (GlobalDataStore.packageTypeId == 4) {
                    String surveyCounts = "SELECT PackageLocationGuid, COUNT(DISTINCT SpotChkGUID) AS Surveys FROM SpotCheckResults WHERE SpotChkStatusId = 2 AND Rec_Status <> '5' GROUP BY PackageLocationGuid";
                    GlobalDataStore.surveyCounts = GlobalDataStore.database.query(surveyCounts);
                }

                if (GlobalDataStore.packageTypeId == 15) {
                    // Collects the locations of the current package that also appear in
                    // CLTMPLBlocks. The result goes into GlobalDataStore.badgedLocations.
                    String blockLocations = "SELECT DISTINCT LocationGuid FROM CLTMPLBlocks WHERE LocationGuid IN (" +
                            " SELECT DISTINCT LocationGuid FROM Lnk_PackageLocations WHERE PackageGuid = '" + GlobalDataStore.packageGuid + "')";
                    GlobalDataStore.badgedLocations = GlobalDataStore.database.query(blockLocations);
                }

                // One row per package-location link of the current package, joined to its
                // location, area and location type, and sorted case-insensitively by Address1.
                // Because the joins are inner joins, a location without a matching area or type
                // row is left out.
                String sql = "SELECT Lnk_PackageLocations.PackageGuid, Lnk_PackageLocations.PackageLocationGuid, " +
                        "Lnk_PackageLocations.Rec_Status, Lnk_PackageLocations.PackageLocationStatusId, " +
                        "Locations.LocationGuid, Locations.LocationTypeGuid, Locations.Address1, Locations.Identifier, " +
                        "Lnk_PackageLocations.DurationStartDate, Lnk_PackageLocations.SignoffDate, Lnk_PackageLocations.NextDate, " +
                        "Lnk_PackageLocations.UserFullName, Ref_Area.Description AS Area, " +
                        "Locations.Identifier, Lnk_PackageLocations.TotalScore, Lnk_PackageLocations.TotalWeight, " +
                        "Ref_LocationType.Description AS Type, Locations.Longitude, Locations.Latitude, " +
                        "Lnk_PackageLocations.NumberOfClosedInspections " +
                        "FROM Lnk_PackageLocations INNER JOIN Locations ON Locations.LocationGuid = Lnk_PackageLocations.LocationGuid " +
                        "INNER JOIN Ref_Area ON Locations.AreaGuid = Ref_Area.AreaGuid " +
                        "INNER JOIN Ref_LocationType ON Locations.LocationTypeGuid = Ref_LocationType.LocationTypeGuid " +
                        "WHERE Lnk_PackageLocations.PackageGuid = '" + GlobalDataStore.packageGuid + "' ORDER BY LOWER(Locations.Address1);";

                locations = GlobalDataStore.database.query(sql);

                // Finds the status 1 links of this package whose location also has a status 2 link
                // in the same package. For example, if location L has link A with status 1 and
                // link B with status 2, A's PackageLocationGuid is returned and removed below, so
                // only B is shown.
                String sql2 = "SELECT PackageLocationGuid FROM Lnk_PackageLocations " +
                        "WHERE LocationGuid IN (" +
                        "SELECT DISTINCT LocationGuid FROM Lnk_PackageLocations WHERE PackageLocationStatusId = 2 AND PackageGuid = '" + GlobalDataStore.packageGuid + "') " +
                        "AND PackageLocationStatusId = 1 " +
                        "AND PackageGuid = '" + GlobalDataStore.packageGuid + "'";

                ArrayList inProgressLocations = GlobalDataStore.database.query(sql2);

                // Drop status 1 entries of locations that also have a status 2 entry in this package
                if (!inProgressLocations.isEmpty()) {
                    // Each guid removes at most one matching row, compared case-insensitively. The
                    // break also ends the inner loop right after the list it iterates has been
                    // changed.
                    for (Row inProgressLocation : (ArrayList<Row>) inProgressLocations) {
                        String guid = inProgressLocation.getValue("PackageLocationGuid");
                        for (Row completeLocation : (ArrayList<Row>) locations) {
                            if (completeLocation.getValue("PackageLocationGuid").equalsIgnoreCase(guid)) {
                                locations.remove(completeLocation);
                                break;
                            }
                        }
                    }
                }

                // Returns control to the main thread. The message carries no data, so the handler
                // reads the shared locations field.
                handler.sendEmptyMessage(0);
            }
        });
        t.setPriority(Thread.MAX_PRIORITY);
        t.start();
    }

    /**
     * Runs on the main looper so it can touch views, once for each loadLocations. A null or empty
     * result keeps the previous adapter and rows on screen, but isAutoSync is still cleared and
     * the dialog still closed.
     */
    final Handler handler = new Handler(Looper.getMainLooper()) {

        public void handleMessage(Message msg) {
            Logger.log("CyLocationList hideProgress ");

            if (locations != null && !locations.isEmpty()) {

                adapter = new LocationArrayAdapter(activity, locations);
                listView.setAdapter(adapter);

                // Setting the same text again fires filterWatcher, which applies the filter to the
                // new adapter. An empty filter is skipped because there is nothing to apply.
                String curFilter = filterText.getText().toString();
                if (curFilter.length() > 0) {
                    filterText.setText(curFilter);
                }

                // The saved position is applied only after setAdapter, so it refers to rows that
                // exist.
                if (listState != null) {
                    listView.onRestoreInstanceState(listState);
                }

                listState = null;
            }

            GlobalDataStore.isAutoSync = false;

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Views, the progress dialog and the activity reference are all set up before
        // loadLocations, because the load uses progressDialog and the handler uses listView,
        // filterText and activity.
        super.onCreate(savedInstanceState);

        Logger.log("CyLocationList onCreate ");

        setContentView(R.layout.locationlist);
        listView = (ListView) findViewById(R.id.listLocations);

        filterText = (EditText) findViewById(R.id.location_filter);
        filterText.addTextChangedListener(filterWatcher);

        progressDialog = new ProgressDialog(this);
        activity = this;

        final InputMethodManager keyboard = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        ImageView clear = (ImageView) findViewById(R.id.clearButton);
        // Clearing the filter empties the box, which also resets the adapter's filter through the
        // watcher, and hides the keyboard.
        clear.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                Logger.log("CyLocationList onCreate imgClear");
                filterText.setText("");
                keyboard.hideSoftInputFromWindow(filterText.getWindowToken(), 0);
            }
        });

        // The filter box cannot take focus when the screen opens, so the keyboard does not appear
        // at once. The first touch makes it focusable, and returning false lets that touch reach
        // the box.
        filterText.setFocusableInTouchMode(false);
        filterText.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View arg0, MotionEvent arg1) {
                Logger.log("CyLocationList onCreate filterText");
                arg0.setFocusableInTouchMode(true);
                return false;
            }
        });

        // isLargeScreen is true in landscape or when the width exceeds 720 pixels, except on
        // screen tier 5 in orientation 1 (portrait). For example, 800x1280 in portrait gives false
        // on tier 5 and true on any other tier.
        Display display = ((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        int width = display.getWidth();
        int height = display.getHeight();
        GlobalDataStore.isLargeScreen = Boolean.valueOf(false);
        if ((width > height) || (width > 720)) {
            GlobalDataStore.isLargeScreen = Boolean.valueOf(true);
            if (GlobalDataStore.getScreenSizeTier(activity) == 5) {
                if (activity.getResources().getConfiguration().orientation == 1) {
                    GlobalDataStore.isLargeScreen = Boolean.valueOf(false);
                }
            }
        }

        loadPreferences();

        // Only exceptions thrown while showing the dialog or starting the thread are caught here.
        // On failure, result 999 makes CyPackageList exit as well, through exitApp(true).
        try {
            loadLocations();
        } catch (Exception ex) {
            activity.setResult(999);
            activity.finish();
        }

        // Registers this screen as the current activity. onActivityResult registers it again
        // whenever a child screen returns.
        GlobalDataStore.currentActivity2 = this;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent e) {
        Logger.log("CyLocationList onKeyDown ");

        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:

                // With pendingCount 999, back finishes with result 999, and CyPackageList passes
                // that on through exitApp(true).
                if (GlobalDataStore.pendingCount == 999) {

                    activity.setResult(999);
                    activity.finish();

                } else {

                    // Asks for confirmation only with a single package and moduleCount 1. OK
                    // finishes without setResult, and CyPackageList then closes too, because
                    // packageCount is 1.
                    if (GlobalDataStore.packageCount == 1 && GlobalDataStore.moduleCount == 1) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setTitle(R.string.txtCheckAlertTitle);
                        builder.setMessage(R.string.txtDataBookAlertMessage);
                        builder.setPositiveButton(R.string.btnOK, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                activity.finish();
                            }
                        });
                        builder.setNegativeButton(R.string.btnCancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                        builder.show();
                    } else {
                        finish();
                    }
                    // Back is consumed only in this branch. In the 999 branch the switch breaks
                    // and the key also reaches super.onKeyDown.
                    return true;
                }
                break;
        }
        return super.onKeyDown(keyCode, e);
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // The scroll position is kept both in the bundle and in listState, so a reload in the same
        // instance can also restore it.
        listState = listView.onSaveInstanceState();
        savedInstanceState.putParcelable("listState", listState);

        Logger.log("CyLocationList onSaveInstanceState");
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        Logger.log("CyLocationList onRestoreInstanceState");

        // Keeps the saved scroll state so the handler can apply it after the next non-empty load.
        listState = savedInstanceState.getParcelable("listState");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        Logger.log("CyLocationList onDestroy ");

        // Detaches the filter watcher and closes a dialog that is still showing, so the dialog
        // does not outlive the activity window.
        filterText.removeTextChangedListener(filterWatcher);

        if (progressDialog != null) {
            if (progressDialog.isShowing()) {

                progressDialog.dismiss();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        Logger.log("CyLocationList onResume");

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        Logger.log("CyLocationList onCreateOptionsMenu ");

        getMenuInflater().inflate(R.menu.locations, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the item for the current site-row view, always hides ad-hoc inspection, and shows
        // export only when pinBypass is false.
        super.onPrepareOptionsMenu(menu);

        Logger.log("CyLocationList onPrepareOptionsMenu " + GlobalDataStore.standardSiteRow);

        MenuItem showSR2 = menu.findItem(R.id.menuShowSRStandard);
        MenuItem showSR1 = menu.findItem(R.id.menuShowSROther);

        if (GlobalDataStore.standardSiteRow) {
            showSR2.setChecked(true);
        } else {
            showSR1.setChecked(true);
        }

        // packageCount is the package count set by CyPackageList. Exit stays visible only for a
        // single package.
        if (GlobalDataStore.packageCount > 1) {
            MenuItem exitApp = menu.findItem(R.id.menuExit);
            exitApp.setVisible(false);
        }

        MenuItem adHoc = menu.findItem(R.id.menuAdHocInspection);
        adHoc.setVisible(false);

        if (GlobalDataStore.pinBypass) {
            MenuItem export = menu.findItem(R.id.menuSettingsExport);
            export.setVisible(false);
        } else {
            MenuItem export = menu.findItem(R.id.menuSettingsExport);
            export.setVisible(true);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Logger.log("CyLocationList onOptionsItemSelected " + item.getItemId());

        SharedPreferences.Editor editor;

        switch (item.getItemId()) {
            case R.id.menuAdHocInspection:
                Bundle bundleA = new Bundle();
                bundleA.putString("QuestionGuid", "");
                bundleA.putString("LocationGuid", "");
                bundleA.putBoolean("ThisIsForRepairs", false);

                Intent launchActionListIntent = new Intent(activity, CyActionList.class);
                launchActionListIntent.putExtras(bundleA);
                activity.startActivityForResult(launchActionListIntent, 3);

                break;
            case R.id.menuShowSRStandard:
                // Switching views saves the choice to CyViewPref and redraws the existing rows
                // without running the queries again. Choosing the view that is already active does
                // nothing.
                if (!GlobalDataStore.standardSiteRow) {

                    item.setChecked(true);
                    GlobalDataStore.standardSiteRow = Boolean.valueOf(true);

                    editor = getSharedPreferences("CyViewPref", Context.MODE_PRIVATE).edit();
                    editor.putBoolean("StandardSiteRow", GlobalDataStore.standardSiteRow);
                    editor.commit();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                break;
            case R.id.menuShowSROther:
                if (GlobalDataStore.standardSiteRow) {

                    item.setChecked(true);
                    GlobalDataStore.standardSiteRow = Boolean.valueOf(false);

                    editor = getSharedPreferences("CyViewPref", Context.MODE_PRIVATE).edit();
                    editor.putBoolean("StandardSiteRow", GlobalDataStore.standardSiteRow);
                    editor.commit();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                break;
            case R.id.menuSync:

                // Sync uses request code 3, and its result comes back through onActivityResult
                // like any other child.
                Intent exportLaunch = new Intent(activity, CySync.class);
                activity.startActivityForResult(exportLaunch, 3);

                break;
            case R.id.menuReassignSurveys:
            case R.id.menuSettingsExport:
            case R.id.menuImport:
            case R.id.menuScan:
            case R.id.menuClearInbox:
                // The shared menu actions are handed to GlobalDataStore with request code 2.
                GlobalDataStore.handleMenuClick(item.getItemId(), this, 2);
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        Logger.log("CyLocationList onActivityResult " + requestCode + " / " + resultCode);

        GlobalDataStore.currentActivity2 = this;

        // Results 999 and 10 are passed on unchanged, so CyPackageList can exit as well, and this
        // list closes.
        if (resultCode == 999 || resultCode == 10) {

            activity.setResult(resultCode);
            activity.finish();

        } else {

            // isRefresh stops a result of 12 or 13 from loading a second time when packageTypeId
            // is 4. For example, result 12 with type 4 loads once, in the first block only.
            boolean isRefresh = false;

            if (resultCode == 12 || resultCode == 13) {

                isRefresh = true;

                try {
                    loadLocations();
                } catch (Exception ex) {
                    activity.setResult(999);
                    activity.finish();
                }
            }

            // With packageTypeId 4, any other result also reloads, so the survey counts are
            // requeried.
            if (!isRefresh && GlobalDataStore.packageTypeId == 4) {

                isRefresh = true;

                try {
                    loadLocations();
                } catch (Exception ex) {
                    activity.setResult(999);
                    activity.finish();
                }
            }

            // Any other result only redraws the rows already loaded.
            if (!isRefresh && adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Logger.log("CyLocationList onConfigurationChanged");

        // Recomputes isLargeScreen with the same rule as onCreate, then redraws the existing rows.
        Display display = ((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        int width = display.getWidth();
        int height = display.getHeight();
        GlobalDataStore.isLargeScreen = Boolean.valueOf(false);
        if ((width > height) || (width > 720)) {

            GlobalDataStore.isLargeScreen = Boolean.valueOf(true);
            if (GlobalDataStore.getScreenSizeTier(activity) == 5) {
                if (activity.getResources().getConfiguration().orientation == 1) {
                    GlobalDataStore.isLargeScreen = Boolean.valueOf(false);
                }
            }
        }

        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void refresh() {
        // Posts loadLocations to the main thread because it shows the progress dialog. The queries
        // themselves still run on the worker thread.
        runOnUiThread(new Runnable() {
            public void run() {
                loadLocations();
            }
        });
    }
}
