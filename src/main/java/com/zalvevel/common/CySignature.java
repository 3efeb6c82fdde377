/*
 * An activity that shows a signature drawing surface and saves the drawing back to one of two
 * GlobalDataStore bitmaps on Done. The "SignatureIndex" extra picks which bitmap is preloaded and
 * saved. onCreate builds a SignatureView, sets read-only mode from GlobalDataStore.siteType and
 * siteCode, and wires Clear, Done and Cancel. Done stores the bitmap and returns result code 13
 * with the index only when the view is editable; otherwise Done and Cancel both just finish.
 */
package com.zalvevel.common;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import app.util2.CyBaseActivity;
import app.util2.Logger;
import app.util2.SignatureView;

public class CySignature extends CyBaseActivity {
	
	private Activity activity;
	private boolean readOnly = false;
	private int signatureIndex = 1;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.log("CySignature onCreate");
		setContentView(R.layout.activity_signature);
		LinearLayout mContent = (LinearLayout) findViewById(R.id.signatureViewLayout);
		final SignatureView signatureView = new SignatureView(this, null);
		signatureView.setBackgroundColor(androidx.core.content.ContextCompat.getColor(getApplicationContext(), R.color.WHITE));
		mContent.addView(signatureView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

		// The extra must be present as a numeric string; if it is missing or not a number, this
		// line throws.
		String data = getIntent().getExtras().getString("SignatureIndex");
		signatureIndex = Integer.parseInt(data);

		this.activity = this;
		
		// The read-only rules apply in order, and later ones override earlier ones. Site types 3,
		// 4 and 50 or more are read-only. For siteCode 120 only type 4 is read-only. siteCode 115
		// with type 3 is editable. Types 5 and -1 are always read-only.
		int siteType = GlobalDataStore.siteType;
		if (siteType == 4 || siteType == 3 || siteType >= 50)
			readOnly = true;

		if (GlobalDataStore.siteCode == 120){
			readOnly = false;
			if (GlobalDataStore.siteType == 4)
				readOnly = true;
		}
		
		if (GlobalDataStore.siteCode == 115 && GlobalDataStore.siteType == 3)
			readOnly = false;
			
		if (GlobalDataStore.siteType == 5 || GlobalDataStore.siteType == -1)
			readOnly = true;
		
		Button btnClear = (Button) findViewById(R.id.btnClear);
		btnClear.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Logger.log("CySignature onCreate btnClear");

				if (!readOnly){
					// Removes the drawn strokes and any preloaded bitmap background, then sets the
					// surface back to white.
					signatureView.clear();
					signatureView.setBackgroundDrawable(null);
					signatureView.setBackgroundColor(androidx.core.content.ContextCompat.getColor(getApplicationContext(), R.color.WHITE));
				}
			}
		});

		Button btnDone = (Button) findViewById(R.id.btnDone);
		btnDone.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Logger.log("CySignature onCreate btnDone");
				if (!readOnly){
					
					// Index 1 writes activeBitmap and index 2 writes defaultImageBitmap. Any other
					// index saves nothing but still returns 13.
					switch (signatureIndex){
						case 1:
							GlobalDataStore.activeBitmap = signatureView.getBitmap();
							break;
						case 2:
							GlobalDataStore.defaultImageBitmap = signatureView.getBitmap();
							break;
					}
					
					Intent  data = new Intent();
					data.putExtra("nSignatureIndex", String.valueOf(signatureIndex));
					setResult(13, data);
				}
				activity.finish();
			}
		});

		Button btnCancelButton = (Button) findViewById(R.id.btnCancelButton);
		btnCancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Logger.log("CySignature onCreate btnCancelButton");
				activity.finish();
			}
		});
		
		
		// The stored bitmap is set as the background, so new strokes are drawn over the earlier
		// signature.
		switch (signatureIndex){
			case 1:
				if (GlobalDataStore.activeBitmap != null)
					signatureView.setBackgroundDrawable(new BitmapDrawable(GlobalDataStore.activeBitmap));
				break;
			case 2:
				if (GlobalDataStore.defaultImageBitmap != null)
					signatureView.setBackgroundDrawable(new BitmapDrawable(GlobalDataStore.defaultImageBitmap));
				break;
		}
		
		// Read-only mode is applied to the view only after the buttons and background are set up.
		signatureView.readOnly = readOnly;
	  
	}
  
}
