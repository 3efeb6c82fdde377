/*
 * Loading runs on a worker thread started from loadHandler. updateHandler then fills the list and
 * closes the progress dialog on the main thread. On first open, loadMode 0 fetches the app list
 * from the web service and rewrites it into the preferences before reading it back. The Refresh
 * menu item sets loadMode 1, which skips the fetch and rereads only the stored entries. A 999
 * result from a child screen, or a back press while pendingCount is 999, is passed back to the
 * caller.
 */
package com.zalvevel.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import app.util2.CyBaseActivity;
import app.util2.DownloadItem;
import app.util2.ExternalAppAdapter;
import app.util2.Logger;
import app.util2.RequestParams;
import app.util2.TableSqlBuilder;
import app.util2.WebService;

/**
 * Lists external apps stored in the "ZalvevelDEVICE" preferences and marks each as not installed,
 * outdated or installed by checking the packages on the device.
 */
public class CyExternalApps extends CyBaseActivity
{
	private Activity activity;
	private ListView listView;
	/**
	 * DownloadItem entries built by loadApps on the worker thread and read by updateHandler. The
	 * list is replaced only when the stored count is above zero; otherwise the previous list
	 * stays.
	 */
	private ArrayList apps = null;
	private ExternalAppAdapter adapter = null;
	private ProgressDialog progressDialog = null;
	/**
	 * 0 fetches from the server and then reads the preferences; 1 reads the preferences only. The
	 * worker thread reads this value when the load starts.
	 */
	private int loadMode = 0;
	
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
		Logger.log("CyExternalApps onActivityResult " + resultCode);
		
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

	    Logger.log("CyExternalApps onCreate ");
	    
		setContentView(R.layout.activity_external_apps);

		activity = this;
		
		listView = (ListView)findViewById(R.id.listExternalApps);
		
		loadMode = 0;
        // Created once here and reused by Refresh. It cannot be cancelled by the user and stays up
        // until updateHandler dismisses it.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.refreshing_data));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.show();

        loadHandler.sendEmptyMessage(0);

		GlobalDataStore.currentActivity2 = this;		
	}
	
	@SuppressLint("HandlerLeak") 
	final Handler loadHandler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
        	Logger.log("CyExternalApps handlerLoadData ");

        	Thread thread = new Thread(new Runnable() {
  	          public void run() {
  	        	loadApps(loadMode);
  	        	updateHandler.sendEmptyMessage(0);
  	          }
  	        });

  	        thread.setPriority(Thread.MAX_PRIORITY);
  	        thread.start();
        };
	};
		
    @SuppressLint("HandlerLeak") 
	final Handler updateHandler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
   	        	Logger.log("CyExternalApps hideProgress ");
   	        	
   	        	// A null or empty result leaves the current adapter in place, and the progress
   	        	// dialog is closed in every case.
   	        	if (apps != null && !apps.isEmpty())
   	        	{
   	    	    	adapter = new ExternalAppAdapter(activity, apps);
   	    		    listView.setAdapter(adapter);
   	        	}
	
   	        	progressDialog.dismiss();
        };
	};
		
    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
		Logger.log("CyExternalApps onCreateOptionsMenu ");
		
		menu.add(0, Menu.FIRST + 2, 0, R.string.refresh);
        return super.onCreateOptionsMenu(menu);
    }
    
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		Logger.log("CyExternalApps onOptionsItemSelected " + item.getItemId());
		
		// Menu.FIRST + 2 is the id given to Refresh in onCreateOptionsMenu.
		if (item.getItemId() == Menu.FIRST + 2)
		{
			loadMode = 1;
			
	        progressDialog.setMessage(getString(R.string.refreshing_data));
	        progressDialog.setIndeterminate(true);
	        progressDialog.setCancelable(false);
	        progressDialog.show();

	        loadHandler.sendEmptyMessage(0);
		}
		
		return true;
	}
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) 
    {
		Logger.log("CyExternalApps onKeyDown ");
	    if ((keyCode == KeyEvent.KEYCODE_BACK)) 
	    {
	    	if (GlobalDataStore.pendingCount == 999)
	        	activity.setResult(999);
	    	
			finish();

			return true;
	    }

	    return super.onKeyDown(keyCode, event);
    }

    /**
     * Scans every installed package and returns the first one whose name contains the given text,
     * so "foo" also matches "com.foo.bar". Returns null when none match.
     */
    private PackageInfo findInstalledPackage(String packageName)
    {
    	Logger.log("CyExternalApps CheckInstalledApp " + packageName);
    	
    	final PackageManager pm = getPackageManager();
        
        List<PackageInfo> packages = pm.getInstalledPackages(0);
        for (PackageInfo info : packages)
        {
        	if (info.packageName.contains(packageName))
        		return info;
        }
        
        return null;
    }
    
	private void loadApps(int mode)
    {
		Logger.log("CyExternalApps LoadApps ");
		
    	// The server fetch runs only in mode 0. Its writes use apply, which updates the in-memory
    	// preferences at once, so the reads below see them.
    	if (mode == 0)
    		loadAppsFromServer();
    	
        SharedPreferences sharedPreferences = getSharedPreferences("ZalvevelDEVICE", Context.MODE_PRIVATE);
        try
        {
        	int appCount = sharedPreferences.getInt("Ex_App_Count", 0);
        	if (appCount > 0)
	        {
        		apps = new ArrayList();
        		
        		for (int i = 0; i < appCount; i++)
        		{
        			DownloadItem info = new DownloadItem();
        			
        			String appInfo = sharedPreferences.getString("Ex_App_" + i, "");
        			// The stored value is split on '_' and needs at least four parts, or the entry
        			// is skipped. For example, "Stock.Count_x_com.demo.stock_2.1.apk" gives the
        			// name "Stock Count", package "com.demo.stock" and version "2.1".
        			String[] sa = appInfo.split("_");
        			if (sa.length >= 4) 
        			{
        				int status = 0; //Not Installed
        				PackageInfo packageInfo = findInstalledPackage(sa[2]);
						
        				info.localPath = appInfo;
        				info.fileName = sa[0].replace(".", " ");
        				String versionInfo = sa[3].replace(".apk", "");
        				info.title = versionInfo;
        				if (packageInfo != null)
    					{
    						ImageView iv = new ImageView(activity);
    						iv.setImageDrawable(packageInfo.applicationInfo.loadIcon(getPackageManager()));
    						info.statusIcon = iv;
    						// url holds the installed package's full name, which can be longer
    						// than part 2 because of the substring match.
    						info.url = packageInfo.packageName;
    						if (versionInfo.equalsIgnoreCase(packageInfo.versionName))
    	        				status = 2; //Installed
    						else
    						{
    	        				status = 1; //Outdated
    							info.mimeType = packageInfo.versionName;
    						}
    					}
        				
        				// Status is stored in downloadedBytes: 0 means not installed, 1 means
        				// installed with a different version name (kept in mimeType), and 2 means
        				// the version names match ignoring case.
        				info.downloadedBytes = status;
        				
        				apps.add(info);
        			}
        		}
	       }
        }
        catch (Exception ex)
        {
        	// Any failure ends the loop, and entries added before it stay in apps.
        	ex.getMessage();
        }
    }
	
	private void loadAppsFromServer()
    {
		Logger.log("CyExternalApps LoadFromServer ");
		
        SharedPreferences sharedPreferences = getSharedPreferences("ZalvevelDEVICE", Context.MODE_PRIVATE);
        try
        {
            WebService webService = new WebService();
            webService.url = "https://sync.example/androidsync/service.asmx";

            ArrayList<TableSqlBuilder> tableList;
        	RequestParams params = new RequestParams();
        	tableList = webService.callForRows("GetExternalApps", params);
    		
        	// An empty server reply leaves the stored entries untouched, so the screen shows the
        	// last saved list.
        	if (!tableList.isEmpty())
	        {
        		// Old keys are removed using the old count, so no entries beyond the new count are
        		// left in the file.
        		int appCount = sharedPreferences.getInt("Ex_App_Count", 0);
	        	if (appCount > 0)
	        	{
	        		SharedPreferences.Editor editor = sharedPreferences.edit();
	        		for (int i = 0; i < appCount; i++)
	        			editor.remove("Ex_App_" + i);
	        		
		            // commit changes
		            editor.apply();
	        	}
	    		
	            SharedPreferences.Editor editor = sharedPreferences.edit();
	            
	            int idx = 0;
	            int itemCount = tableList.size();
	            editor.putInt("Ex_App_Count", itemCount);
	        	for (TableSqlBuilder item : tableList) 
				{
	            	// Only the Name column is stored, under Ex_App_0 up to Ex_App_(count-1),
	            	// matching the keys loadApps reads back.
	            	editor.putString("Ex_App_" + idx, item.getColumnValue("Name"));
	            	++idx;
	            }
	
	            // commit changes
	            editor.apply();
            }
        }
        catch (Exception ex)
        {
        }
    }
}
