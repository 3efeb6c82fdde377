/*
 * Lists the dining sites tied to the current location: the location itself and the locations whose
 * production site it is. onCreate reads the module id from the intent, sets a title that matches
 * it and loads the list. refresh reloads the list on the UI thread. Back either forwards result
 * 999 or reloads the current location through CyKitMain before closing.
 */
package com.zalvevel.kit;

import android.app.Activity;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.ListView;

import java.util.ArrayList;

import app.list2.BaseActivity;
import app.list2.LocationListAdapter;
import app.util2.Refreshable;

import com.zalvevel.common.GlobalDataStore;

public class CyKitDiningSites extends BaseActivity implements Refreshable
{
	private ArrayList sites = null;
	private LocationListAdapter siteAdapter = null;
	private Activity activity;
	private ListView siteList;
	private int moduleId=0;
	
	@Override
	public void refresh()
	{
		// Reloading sets a list adapter, so it is posted to the UI thread whichever thread calls
		// refresh.
		runOnUiThread(new Runnable()
			{
				public void run()
				{
					loadSites();
				}
			});
	}

	private static String sqlLiteral(String value)
	{
		return DatabaseUtils.sqlEscapeString(String.valueOf(value));
	}

	private void loadSites()
	{
		// DType is 1 for rows with no production site, and the descending sort puts those first,
		// then sorts by Address1. Because of the inner join, a location appears once for each
		// matching Ref_UptakeLocationDetails row.
		String sql = "SELECT Locations.LocationGuid, Locations.Address1, " +
					 "CASE WHEN (RULD.ProductionSiteGuid IS NULL OR RULD.ProductionSiteGuid = '') THEN 1 ELSE 0 END AS DType " +
					 "FROM Locations " +
					 "INNER JOIN Ref_UptakeLocationDetails RULD ON Locations.LocationGuid = RULD.LocationGuid " +
					 "WHERE Locations.LocationGuid IN (SELECT LocationGuid FROM Ref_UptakeLocationDetails WHERE ProductionSiteGuid = " + sqlLiteral(GlobalDataStore.locationGuid) + " OR LocationGuid = " + sqlLiteral(GlobalDataStore.locationGuid) + ") " +
					 "ORDER BY DType DESC, Locations.Address1";

		try
		{
			sites = GlobalDataStore.database.query(sql);

			if (!sites.isEmpty())
			{
				// moduleId is handed to the adapter. An empty result leaves the list without an
				// adapter.
				siteAdapter = new LocationListAdapter(activity,	sites, moduleId);
				siteList.setAdapter(siteAdapter);
			}
		}
		catch (Exception ex) { Log.v("ZalvevelSQM", "LoadDiningSites() - " + ex.getMessage()); }
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		GlobalDataStore.currentActivity2 = this;

		if (resultCode == 999)
		{
			activity.setResult(999);
			activity.finish();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.kit_diningsites);
		GlobalDataStore.currentActivity2 = this;
		
		activity = this;

		Bundle b = getIntent().getExtras();
		
		siteList = (ListView) findViewById(R.id.di_list);
		
		moduleId = b.getInt("SelectedModuleID");
		
		// Any other module id keeps the default title.
		switch (moduleId)// title depends on the module that opened the list
		{
			case 102: 
				setTitle(getString(R.string.sites_title_staff));
				break;
			case 106: 
				setTitle(getString(R.string.sites_title_uptake));
				break;
			case 108: 
				setTitle(getString(R.string.sites_title_attendance));
				break;
			case 120: 
				setTitle(getString(R.string.sites_title_documents));
				break;
			case 151: 
				setTitle(getString(R.string.sites_title_orders));
				break;
			case 801:
				setTitle(getString(R.string.sites_title_reports));
				break;
			default : break;
		}
		
		loadSites();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			// With pendingCount at 999, the result is forwarded and no location details are
			// reloaded.
			if (GlobalDataStore.pendingCount == 999)
				activity.setResult(999);
			else
				//Back button clicked
				CyKitMain.loadLocationDetails(GlobalDataStore.locationGuid);
				
			finish();

			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
