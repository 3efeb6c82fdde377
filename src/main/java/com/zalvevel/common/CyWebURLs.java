/*
 * Lists web link documents (Category 2) for the current location, or for all sites when
 * showAllSites is set, in a grid backed by WebUrlAdapter. loadUrls queries
 * GlobalDataStore.database and builds a new adapter each time. It runs once in onCreate and again
 * on each refresh, which posts it to the UI thread so other threads can call it. Result code 999
 * is passed up the stack on Back or from a child.
 */
package com.zalvevel.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import java.util.ArrayList;

import app.util2.CyBaseActivity;
import app.util2.Logger;
import app.util2.Refreshable;
import app.util2.Row;
import app.util2.WebUrlAdapter;

public class CyWebURLs extends CyBaseActivity implements Refreshable {

    private Activity activity;
    private ListView urlList;
    private GridView urlGrid;
    /**
     * Replaced with a new result list on each load. The adapter is rebuilt around it.
     */
    private ArrayList<Row> urls;
    private WebUrlAdapter adapter = null;
    /**
     * With true, the ListView is hidden and the grid shows. loadUrls sets the adapter on the grid
     * whatever this holds.
     */
    private boolean useList = true;

    private void loadUrls() {
        Logger.log("CyWebURLs LoadURLs");
        // currentLocationGuid is the LocationGuid filter. Single quotes are doubled so the value stays
        // inside the SQL string literal.
        String select = "SELECT DISTINCT DocumentsForSite.DocumentGuid, Documents.Title, Documents.Note, Documents.DocumentIcon FROM DocumentsForSite INNER JOIN Documents ON Documents.DocumentGuid = DocumentsForSite.DocumentGuid AND Documents.Category = 2 WHERE DocumentsForSite.LocationGuid = '" + String.valueOf(GlobalDataStore.currentLocationGuid).replace("'", "''") + "' ORDER BY Documents.AddedDate DESC, Documents.Priority";
        if (GlobalDataStore.showAllSites.booleanValue())
            select = "SELECT DISTINCT DocumentsForSite.DocumentGuid, Documents.Title, Documents.Note, Documents.DocumentIcon FROM DocumentsForSite INNER JOIN Documents ON Documents.DocumentGuid = DocumentsForSite.DocumentGuid AND Documents.Category = 2 ORDER BY Documents.AddedDate DESC, Documents.Priority";

        // A failed query or adapter build is only logged, and the grid keeps its previous adapter.
        try {
            urls = GlobalDataStore.database.query(select);
            adapter = new WebUrlAdapter(activity, urls);
            urlGrid.setAdapter(adapter);
        } catch (Exception e) {
            Log.v("ZalvevelSQM", "Load Web URL's - " + e.getMessage());
        }

    }

    @Override
    public void refresh() {
        // loadUrls sets an adapter on a view, so refresh posts it to the UI thread.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                loadUrls();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.log("CyWebURLs onActivityResult " + resultCode);
        super.onActivityResult(requestCode, resultCode, data);
        GlobalDataStore.currentActivity2 = this;
        if (resultCode == 999) {
            activity.setResult(999);
            activity.finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.log("CyWebURLs onCreate");
        // Either layout must contain both URLList and URLGrid, since both are looked up and one is
        // hidden.
        if (GlobalDataStore.useNewLayout) {
            setContentView(R.layout.webviewv2);
        } else {
            setContentView(R.layout.webview);
        }
        activity = this;
        urlList = (ListView) findViewById(R.id.URLList);
        urlGrid = (GridView) findViewById(R.id.URLGrid);
        if (useList) {
            urlList.setVisibility(View.GONE);
        } else {
            urlGrid.setVisibility(View.GONE);
        }
        loadUrls();
        GlobalDataStore.currentActivity2 = this;
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        Logger.log("CyWebURLs onKeyDown");
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (GlobalDataStore.pendingCount == 999) {
                activity.setResult(999);
            }
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
