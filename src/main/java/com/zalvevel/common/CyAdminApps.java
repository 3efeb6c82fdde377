/*
 * Shows an admin dashboard as a grid of tiles, and currently the grid holds a single tile.
 * onCreate picks a layout and builds the tile list in loadItems. It then hands that list to a
 * DashboardAdapter bound to the GridView. Result codes coming back from child screens, and the
 * back key, decide which result code this screen returns to its own caller.
 */
package com.zalvevel.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.GridView;

import java.util.ArrayList;
import java.util.List;

import app.util2.CyBaseActivity;
import app.util2.DashboardAdapter;
import app.util2.DownloadItem;
import app.util2.Logger;

public class CyAdminApps extends CyBaseActivity {
    private Activity activity;
    private ArrayList items = null;
    private GridView gridView;
    private List installedPackages = null;
    private DashboardAdapter adapter = null;

    /**
     * Each tile is a DownloadItem whose fields carry tile data: fileSize holds a drawable resource
     * id, fileName the label, and totalBytes the code 991.
     */
    private void loadItems() {
        Logger.log("CyAdminApps LoadItems");
        items = new ArrayList();

        DownloadItem item = new DownloadItem();
        item.totalBytes = 991;
        item.fileSize = R.drawable.stock_locations;
        item.fileName = "Stock Locations";
        items.add(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.log("CyAdminApps onActivityResult");
        super.onActivityResult(requestCode, resultCode, data);
        // Child screens such as CyChangePassword set currentActivity2 to themselves, so this
        // screen takes it back on return.
        GlobalDataStore.currentActivity2 = this;

        // Pass exit and logout results on to the caller
        if (resultCode == 999 || resultCode == 10) {
            activity.setResult(resultCode);
            activity.finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.log("CyAdminApps onCreate");
        // Both layouts must contain a GridView with id gridView, or the cast below fails.
        if (GlobalDataStore.alternateLayout)
            setContentView(R.layout.a1_admin_apps);
        else
            setContentView(R.layout.admin_apps);

        installedPackages = getPackageManager().getInstalledPackages(0);
        gridView = (GridView) findViewById(R.id.gridView);

        activity = this;
        GlobalDataStore.checkInModuleUsage(990);

        loadItems();
        // Runs after loadItems, because the adapter is given the list that loadItems creates.
        adapter = new DashboardAdapter(activity, items);
        gridView.setAdapter(adapter);

        GlobalDataStore.currentActivity2 = this;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Logger.log("CyAdminApps onKeyDown");
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // A pendingCount of 999 is passed on as result 999; otherwise finish returns the
            // default result.
            if (GlobalDataStore.pendingCount == 999)
                activity.setResult(999);

            finish();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

}
