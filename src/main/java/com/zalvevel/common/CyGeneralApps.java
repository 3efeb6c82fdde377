/*
 * Builds the launcher grid for general apps. onCreate takes one snapshot of the installed
 * packages, then loadItems turns built-in tools, media presence, known installed apps and entries
 * from the ZalvevelDEVICE preferences into DownloadItem tiles, which a DashboardAdapter shows.
 * isAppPresent matches a package-name fragment against the snapshot and leaves the match in two
 * fields that loadItems reads right after a true result. Result codes 999 and 10 from launched
 * screens are passed up, and this screen then closes.
 */
package com.zalvevel.common;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.GridView;
import android.widget.ImageView;

import app.util2.CyBaseActivity;
import app.util2.DashboardAdapter;
import app.util2.DownloadItem;
import app.util2.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Grid of launchers. Calculator, Calendar and Camera always appear. Media appears only if media
 * files exist. Maps, Memo and Clock appear only if installed. Further apps can be listed in the
 * ZalvevelDEVICE preferences.
 */
public class CyGeneralApps extends CyBaseActivity {
    private DashboardAdapter appsAdapter = null;
    private ArrayList items = null;
    /**
     * Snapshot taken in onCreate; apps installed later appear only after the screen is created
     * again.
     */
    private List installedPackages = null;
    /**
     * Outputs of isAppPresent: the matched package name and its PackageInfo, read by loadItems
     * right after a true result.
     */
    private String presentPackageName = "";
    private PackageInfo foundPackageInfo = null;
    private Activity activity;
    private GridView gridView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.log("CyGeneralApps onCreate ");

        // Either layout must contain R.id.apps_grid, because the grid is looked up by that id
        // below.
        if (GlobalDataStore.useSmartLayout)
            setContentView(R.layout.grid_layout_smart);
        else
            setContentView(R.layout.grid_layout_phone);
        final PackageManager pm = getPackageManager();
        installedPackages = pm.getInstalledPackages(0);

        // grid view of the apps layout
        gridView = findViewById(R.id.apps_grid);
        activity = CyGeneralApps.this;

        GlobalDataStore.checkInModuleUsage(899);

        // Runs after activity is set, because the tile ImageViews are created with it.
        loadItems();

        appsAdapter = new DashboardAdapter(activity, items);
        gridView.setAdapter(appsAdapter);
        GlobalDataStore.currentActivity2 = this;
    }

    /**
     * Substring match: the first installed package whose name contains appName wins, so "app.memo"
     * also matches longer names that contain it. presentPackageName is cleared on each call and
     * decides the result, while foundPackageInfo keeps the last match.
     */
    private boolean isAppPresent(String appName) {
        Logger.log("CyGeneralApps IsAppPresent ");
        presentPackageName = "";
        for (PackageInfo eachPackage : (List<PackageInfo>) installedPackages) {
            if (eachPackage.packageName.contains(appName)) {
                foundPackageInfo = eachPackage;
                presentPackageName = eachPackage.packageName;
                break;
            }
        }
        return presentPackageName.length() > 0 ? true : false;
    }

    /**
     * True if either the ZalvevelMedia folder under storagePath or the one on the external SD
     * mount has at least one entry. listFiles returns null for a missing or unreadable folder,
     * which counts as empty, and an exception keeps whatever was found before it.
     */
    private boolean isMediaPresent() {
        Logger.log("CyGeneralApps IsMediaPresent ");
        boolean mediaPresent = false;

        try {
            File MediaDirectory = new File(GlobalDataStore.storagePath + "/ZalvevelMedia/");
            File[] fileArray = MediaDirectory.listFiles();

            if (null != fileArray && fileArray.length > 0)
                mediaPresent = true;

            File mediaFolder = new File("/mnt/extSdCard/ZalvevelMedia/");

            if (mediaFolder.exists()) {
                File[] files = mediaFolder.listFiles();

                if (null != files && files.length > 0)
                    mediaPresent = true;
            }
        } catch (Exception e) {

        }

        return mediaPresent;
    }

    private void loadItems() {
        Logger.log("CyGeneralApps LoadItems ");
        items = new ArrayList();

        // Each tile gets its own number in totalBytes and an icon, either a drawable resource in
        // fileSize or a ready ImageView in statusIcon.
        DownloadItem eachItem = new DownloadItem();
        eachItem.totalBytes = 900;
        eachItem.fileSize = R.drawable.ic_app_calculator; // calculator icon
        eachItem.fileName = "Calculator";
        items.add(eachItem);

        eachItem = new DownloadItem();
        eachItem.totalBytes = 902;

        // An installed calendar supplies its own icon; otherwise the bundled drawable is used.
        // This tile sets no url.
        if (isAppPresent("com.android.calendar")) {
            eachItem.statusIcon = new ImageView(activity);
            eachItem.statusIcon.setImageDrawable(foundPackageInfo.applicationInfo.loadIcon(getPackageManager()));
        } else
            eachItem.fileSize = R.drawable.ic_app_calendar; // calendar icon

        eachItem.fileName = "Calendar";
        items.add(eachItem);

        eachItem = new DownloadItem();
        eachItem.totalBytes = 901;
        eachItem.fileSize = R.drawable.ic_app_camera; // camera icon
        eachItem.fileName = "Camera";
        items.add(eachItem);

        if (isMediaPresent()) {
            eachItem = new DownloadItem();
            eachItem.totalBytes = 808;
            eachItem.fileSize = R.drawable.ic_app_media; // media icon
            eachItem.fileName = "Media";
            items.add(eachItem);
        }

        // Tiles for installed apps store the matched package name in url.
        if (isAppPresent("com.google.android.apps.maps")) {
            eachItem = new DownloadItem();
            eachItem.totalBytes = 811;
            eachItem.statusIcon = new ImageView(activity);
            eachItem.statusIcon.setImageDrawable(foundPackageInfo.applicationInfo.loadIcon(getPackageManager()));
            eachItem.fileName = "Maps";
            eachItem.url = presentPackageName;

            items.add(eachItem);
        }

        if (isAppPresent("app.memo")) {
            eachItem = new DownloadItem();
            eachItem.totalBytes = 812;
            eachItem.statusIcon = new ImageView(activity);
            eachItem.statusIcon.setImageDrawable(foundPackageInfo.applicationInfo.loadIcon(getPackageManager()));
            eachItem.fileName = "Memo";
            eachItem.url = presentPackageName;

            items.add(eachItem);
        }

        if (isAppPresent("app.clockpackage")) {
            eachItem = new DownloadItem();
            eachItem.totalBytes = 813;
            eachItem.statusIcon = new ImageView(activity);
            eachItem.statusIcon.setImageDrawable(foundPackageInfo.applicationInfo.loadIcon(getPackageManager()));
            eachItem.fileName = "Clock";
            eachItem.url = presentPackageName;

            items.add(eachItem);
        }

        // Extra apps come as Ex_App_Count entries named Ex_App_0, Ex_App_1 and so on, each an
        // underscore-separated string.
        SharedPreferences sharedPerf = getSharedPreferences("ZalvevelDEVICE", MODE_PRIVATE);
        int appsCount = sharedPerf.getInt("Ex_App_Count", 0);

        if (appsCount > 0) {
            for (int jVal = 0; jVal < appsCount; jVal++) {
                String eachApp = sharedPerf.getString("Ex_App_" + jVal, "");
                String[] appParts = eachApp.split("_");

                // An entry needs at least four parts, "1" in part 1 and an installed package
                // containing part 2; part 0 is the label, with dots turned into spaces. Example:
                // "Site.Log_1_org.sample.log_0" splits into four parts and gives the label "Site
                // Log" if a package containing "org.sample.log" is installed.
                if (appParts.length >= 4 && appParts[1].equalsIgnoreCase("1")) {
                    if (isAppPresent(appParts[2])) {
                        eachItem = new DownloadItem();
                        // Extras are numbered from 820 by entry index, so entry 0 gets 820 and
                        // entry 3 gets 823, even when earlier entries were skipped.
                        eachItem.totalBytes = jVal + 820;
                        eachItem.statusIcon = new ImageView(activity);
                        eachItem.statusIcon.setImageDrawable(foundPackageInfo.applicationInfo.loadIcon(getPackageManager()));
                        eachItem.fileName = appParts[0].replace(".", " ");
                        eachItem.url = presentPackageName;

                        items.add(eachItem);
                    }
                }
            }
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.log("CyGeneralApps onActivityResult " + resultCode);
        super.onActivityResult(requestCode, resultCode, data);
        GlobalDataStore.currentActivity2 = this;
        // Both 999 and 10 are passed unchanged to the caller before closing; other results keep
        // this screen open.
        if (resultCode == 999 || resultCode == 10) {
            activity.setResult(resultCode);
            activity.finish();
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Logger.log("CyGeneralApps onKeyDown ");
        // Back closes the screen and consumes the key; a pendingCount of 999 is returned as result
        // 999, the same code onActivityResult passes up.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (GlobalDataStore.pendingCount == 999)
                activity.setResult(999);
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

}
