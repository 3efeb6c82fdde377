/*
 * Lists the packages that have at least one linked questionnaire and opens CyLocationList for the
 * chosen one, after copying its guid, description and type id into GlobalDataStore. When there is
 * exactly one package, the list is skipped and that package's locations open straight away. In
 * that case, a return with request code 2 and any result other than 999, 10 or 12 closes this
 * screen too. Results 999 and 10 from child screens are passed upward through exitApp, and result
 * 12 reloads the package list.
 */
package com.zalvevel.sqm;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zalvevel.common.CySync;
import com.zalvevel.common.GlobalDataStore;

import java.util.ArrayList;

import app.list.BaseQuestionTask;
import app.list.PackageArrayAdapter;
import app.util2.Logger;
import app.util2.Refreshable;
import app.util2.Row;

public class CyPackageList extends BaseQuestionTask implements Refreshable {

    /**
     * Set to this in onCreate and used as the Context for launching CyLocationList.
     */
    private Activity activity;
    private ListView listView;
    /**
     * Raw list of Row objects from the package query. The click handler indexes it by list
     * position, so it must stay in the same order as the adapter's rows.
     */
    private ArrayList packages;
    /**
     * Created only when there are several packages, or when a reload returns no packages while an
     * adapter already exists.
     */
    private PackageArrayAdapter adapter = null;

    /**
     * Finishes with result 999 when clear is true, otherwise 10. CyLocationList returns the same
     * two codes when it wants this screen to exit.
     */
    private void exitApp(boolean clear) {
        Logger.log("CyPackageList ExitApp ");

        if (clear) {
            setResult(999);
        } else {
            setResult(10);
        }

        finish();
    }

    /**
     * Returns false only when the query or the PackageTypeId parse throws. An empty result still
     * returns true and leaves packageCount at 0.
     */
    private boolean loadPackages() {

        Logger.log("CyPackageList LoadPackages ");

        boolean status = false;

        // Reset first, so a failed or empty query leaves packageCount at 0.
        GlobalDataStore.packageCount = 0;

        String packagesql = "SELECT * FROM Packages WHERE PackageGuid IN(SELECT DISTINCT PackageGuid FROM Lnk_PackageQuestionnaires) ORDER BY Description;";

        try {
            packages = GlobalDataStore.database.query(packagesql);

            if (!packages.isEmpty()) {
                GlobalDataStore.packageCount = packages.size();

                // A single package opens its location list directly
                if (GlobalDataStore.packageCount == 1) {
                    Row pckg = (Row) packages.get(0);

                    GlobalDataStore.packageGuid = pckg.getValue("PackageGuid");
                    GlobalDataStore.packageDescription = pckg.getValue("Description");
                    GlobalDataStore.packageTypeId = Integer.parseInt(pckg.getValue("PackageTypeId"));

                    Intent launchLocations = new Intent(activity, CyLocationList.class);
                    // Request code 2 means that when CyLocationList returns, onActivityResult
                    // closes this screen, because packageCount is 1.
                    activity.startActivityForResult(launchLocations, 2);
                } else {
                    adapter = new PackageArrayAdapter(this, packages);
                    listView.setAdapter(adapter);
                }
            } else if (adapter != null) {
                adapter = new PackageArrayAdapter(this, packages);
                listView.setAdapter(adapter);
            }
            status = true;
        } catch (Exception err) {
        }
        return status;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Logger.log("CyPackageList onCreate ");

        setContentView(R.layout.packagelist);
        activity = this;

        GlobalDataStore.checkInModuleUsage(9);

        listView = (ListView) findViewById(R.id.listPackages);

        // Each row fades in over 250 ms while sliding down from one row height above over 300 ms.
        // The 0.5 delay staggers the rows' start times.
        AnimationSet set = new AnimationSet(true);

        Animation animation = new AlphaAnimation(0.0f, 1.0f);
        animation.setDuration(250);
        set.addAnimation(animation);

        animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
                -1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
        animation.setDuration(300);
        set.addAnimation(animation);

        LayoutAnimationController controller = new LayoutAnimationController(set, 0.5f);
        listView.setLayoutAnimation(controller);

        // The return value is ignored here. If loading fails, the list stays empty and the screen
        // remains open.
        loadPackages();

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // position indexes packages directly, which matches the adapter because both are
                // built from the same unfiltered list.
                Row package2Load = (Row) packages.get(position);

                GlobalDataStore.packageGuid = package2Load.getValue("PackageGuid");
                GlobalDataStore.packageDescription = package2Load.getValue("Description");
                GlobalDataStore.packageTypeId = Integer.parseInt(package2Load.getValue("PackageTypeId"));

                Intent launchLocations = new Intent(activity, CyLocationList.class);
                activity.startActivityForResult(launchLocations, 2);
            }
        });

        GlobalDataStore.currentActivity2 = this;

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent e) {
        Logger.log("CyPackageList onKeyDown ");

        // Back is always consumed here. With pendingCount 999 it exits with 999; with one module
        // it asks first and then exits with 10; otherwise it finishes without setting a result.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:

                if (GlobalDataStore.pendingCount == 999) {
                    exitApp(true);
                } else {
                    if (GlobalDataStore.moduleCount == 1) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setTitle(R.string.txtEndVisitTitle);
                        builder.setMessage(R.string.txtEndVisitMessage);
                        builder.setPositiveButton(R.string.btnOK, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                exitApp(false);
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
                }

                return true;
        }
        return super.onKeyDown(keyCode, e);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        Logger.log("CyPackageList onCreateOptionsMenu ");

        getMenuInflater().inflate(R.menu.packages, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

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

        Logger.log("CyPackageList onOptionsItemSelected " + item.getItemId());

        switch (item.getItemId()) {
            case R.id.menuPackageSync:

                Intent exportLaunch = new Intent(this, CySync.class);
                startActivityForResult(exportLaunch, 2);

                break;
            case R.id.menuReassignSurveys:
            case R.id.menuSettingsExport:
            case R.id.menuImport:
            case R.id.menuScan:
            case R.id.menuClearInbox:
                GlobalDataStore.handleMenuClick(item.getItemId(), this, 2);
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        Logger.log("CyPackageList onActivityResult " + resultCode + " / " + requestCode);

        super.onActivityResult(requestCode, resultCode, intent);

        GlobalDataStore.currentActivity2 = this;

        if (resultCode == 999) {
            exitApp(true);
        } else if (resultCode == 10) {
            exitApp(false);
        } else {

            // Request code 2 is used for both CyLocationList and sync here, so it is the only code
            // that gets the reload or close handling.
            if (requestCode == 2) {

                if (resultCode == 12) {

                    boolean ok = loadPackages();

                    // A failed reload exits with result 10.
                    if (!ok) {
                        exitApp(false);
                    }

                } else {
                    // With a single package the list was skipped, so there is nothing to show
                    // here. With one module it exits with 10; otherwise it finishes without
                    // setting a result.
                    if (GlobalDataStore.packageCount == 1) {
                        if (GlobalDataStore.moduleCount == 1) {
                            exitApp(false);
                        } else {
                            finish();
                        }
                    }
                }
            }

            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void refresh() {
        // Runs loadPackages on the main thread, because it sets the adapter on listView and may
        // start CyLocationList.
        runOnUiThread(new Runnable() {
            public void run() {
                loadPackages();
            }
        });
    }

}
