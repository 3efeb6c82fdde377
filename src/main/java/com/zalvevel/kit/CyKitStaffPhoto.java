/*
 * Shows one staff member's name and photo, taking both from the "StaffImage" and "StaffName"
 * intent extras read in onCreate. The name text is scaled by GlobalDataStore.textScale, and
 * onCreate then calls loadPhoto, which looks for the image file under a Staff folder in the
 * app-private "images" directory. Glide draws the file if it exists; otherwise the image view is
 * hidden. While GlobalDataStore.pendingCount is 999, any key press closes the screen with result
 * 999.
 */
package com.zalvevel.kit;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvevel.common.GlobalDataStore;

import java.io.File;

import com.bumptech.glide.request.RequestOptions;

import com.bumptech.glide.signature.MediaStoreSignature;

public class CyKitStaffPhoto extends Activity {	
		
	private String imageName="";
	private Activity activity;
	private TextView nameView;
	private ImageView photoView=null;
	
	private void loadPhoto() {
		
		ContextWrapper contextWrapper = new ContextWrapper(getApplicationContext());
		File directory = contextWrapper.getDir("images", Context.MODE_PRIVATE);
		// Only names the Staff subfolder and does not create it, so if the folder is missing the
		// exists check below simply fails.
		directory = new File(directory + "/Staff/");
		File myImageFile=new File(directory,imageName);
		
		if (!myImageFile.exists()) {
			// With no file the view is removed from the layout, rather than showing the
			// placeholder or error drawable.
			photoView.setVisibility(View.GONE);
			return;
		}

		// The file's modification time is part of the cache key, so a replaced photo is loaded again
		MediaStoreSignature cacheKey  = new MediaStoreSignature("",myImageFile.lastModified(),1);
		RequestOptions options = new RequestOptions().signature(cacheKey);
		// The placeholder shows while the load runs, and notavail_3 replaces it if Glide cannot
		// load the file.
		RequestOptions requestOptions = options.error(R.drawable.notavail_3).placeholder(R.drawable.notavailable);
		com.bumptech.glide.Glide.with(getApplicationContext()).load(myImageFile).apply(requestOptions).into(photoView);

	}


	@Override
	public void onCreate(Bundle savedInstanceState)	{
		super.onCreate(savedInstanceState);
		GlobalDataStore.releaseActivity(this);
		setContentView(R.layout.st_activity_staffphoto);
		activity=this;
		nameView=findViewById(R.id.tDescription);
		nameView.setTextSize(GlobalDataStore.textScale * 21.0F);
		photoView=findViewById(R.id.imageView1);

		Bundle extras = getIntent().getExtras();
		imageName=extras.getString("StaffImage");
		String staffName=extras.getString("StaffName");
		nameView.setText(staffName);

		// Must run after photoView and imageName are set above, since loadPhoto reads both.
		loadPhoto();
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)   {

		// Checks every key, not only back, and returns true so the key is consumed once the screen
		// finishes.
		if (GlobalDataStore.pendingCount==999) {
			activity.setResult(999);
			finish();
			return true;
		}
		
		return super.onKeyDown(keyCode, event);
	}

}
