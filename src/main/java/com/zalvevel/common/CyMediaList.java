/*
 * Gathers the entries of the ZalvevelMedia folder under storagePath, then those of the same folder
 * on the external SD card, into one list shown through a MediaArrayAdapter on the grid. onCreate
 * picks a layout, hides one view, loads the files, and attaches the adapter only when some entry
 * was found. Result 999 from a child, or a back press while pendingCount is 999, is passed up as
 * 999.
 */
package com.zalvevel.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;

import app.util2.CyBaseActivity;
import app.util2.Logger;
import app.util2.MediaArrayAdapter;

public class CyMediaList extends CyBaseActivity {
	
	private ListView listView;
	private GridView gridView;
	private ArrayList mediaFiles = null;
	/**
	 * Nothing here changes this value, so onCreate always takes the branch that hides listView.
	 */
	private boolean useListView = true;
	private MediaArrayAdapter mediaAdapter = null;
	private Activity host;

	//==============================================================================================
	
	private void loadMediaFiles()
	{
		Logger.log("CyMediaList LoadMediaFiles " );
		
		try {
			// The internal folder is read first, so its entries come before external ones.
			// listFiles returns null when the path is not a readable directory.
			File f = new File(GlobalDataStore.storagePath + "/ZalvevelMedia/");
			File[] outfiles = f.listFiles();
			
			if (outfiles != null && outfiles.length > 0)
			{
				mediaFiles = new ArrayList();
				
				int len = outfiles.length;
				for (int i = 0; i < len; i++)
				{
					mediaFiles.add(outfiles[i]);
				}
			}
			
			//Also check external SD just in case
			File externalD = new File("/mnt/extSdCard/ZalvevelMedia/");
			if (externalD.exists()) {

				outfiles = externalD.listFiles();
				if (outfiles != null && outfiles.length > 0) {
					
					// mediaFiles stays null when neither folder has entries; onCreate tests for
					// that.
					if (mediaFiles == null)
						mediaFiles = new ArrayList();

					int len = outfiles.length;
					for (int i = 0; i < len; i++)
					{
						mediaFiles.add(outfiles[i]);
					}
				}
			}
		}
		catch (Exception e1)
		{
		}
	}
	
	//==============================================================================================

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		Logger.log("CyMediaList onActivityResult " + resultCode );

		super.onActivityResult(requestCode, resultCode, data);
		GlobalDataStore.currentActivity2 = this;		

		if (resultCode == 999) {
			// Passes 999 up so the activity that launched this one can close in turn.
			host.setResult(999);
			host.finish();
		}
	}

	//==============================================================================================

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		Logger.log("CyMediaList onCreate " );

		if (GlobalDataStore.useTabletLayout)
		{
			setContentView(R.layout.media_list_tab);
		}
		else
		{
			setContentView(R.layout.media_list);
		}
		
		host = this;
		listView = (ListView) this.findViewById(R.id.listview1);
		gridView = (GridView) this.findViewById(R.id.idGrid);
		
		if (useListView)
			listView.setVisibility(View.GONE);
		else
			gridView.setVisibility(View.GONE);
		
		loadMediaFiles();
		
		// With no files found, no adapter is attached and the grid stays empty.
		if (mediaFiles != null)
		{
			mediaAdapter = new MediaArrayAdapter(host, mediaFiles);
			gridView.setAdapter(mediaAdapter);
		}
		
		GlobalDataStore.currentActivity2 = this;		
	}

	//==============================================================================================

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		Logger.log("CyMediaList onKeyDown " );

		if (keyCode == KeyEvent.KEYCODE_BACK) {

			// Back always finishes this screen. It sets 999 only when pendingCount is 999;
			// otherwise the result is left as it was.
			if (GlobalDataStore.pendingCount == 999) {
				host.setResult(999);
			}
			finish();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	//==============================================================================================

}//End of class
