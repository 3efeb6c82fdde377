/*
 * Shows a student's photo, note, suggestion marker, allergens and dietary needs from
 * GlobalDataStore.database, for the StudentGuid passed in the intent. onCreate binds and scales
 * the views, reads the StudentGuid, sendBTRequest and hideStudentImage extras, and calls
 * loadStudentInfo. That method shows each section only when it has data, and hides the whole info
 * container when no text section is showing. On destroy, the Bluetooth message 4 is sent through
 * CyMRegStdYear when the caller asked for it and the link is up with device status 1.
 */
package com.zalvevel.mealreg;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.ArrayList;

import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.MediaStoreSignature;

import app.util2.Logger;
import app.util2.Row;
import com.zalvevel.common.GlobalDataStore;

public class CyMRegStudentInfo extends Activity {

	private String studentGuid = "";
	private TextView nameText, allergiesText, dietaryText, noteText;
	/**
	 * Set from the sendBTRequest extra; it decides whether onDestroy sends the Bluetooth message.
	 */
	private boolean sendBtRequest;
	/**
	 * Set from the hideStudentImage extra; when true, the photo query is skipped and the photo
	 * section stays hidden.
	 */
	private boolean hideImage;
	private Activity activity;
	private ImageView photoView = null;
	/**
	 * Kept only so onDestroy can dismiss the alert shown for an empty StudentGuid.
	 */
	private AlertDialog loadingDialog;
	private LinearLayout photoLayout, allergiesLayout, dietaryLayout, noteLayout, suggestionLayout, infoContainer;
	
	/**
	 * Any exception is logged and otherwise ignored, so a failure part-way leaves earlier sections
	 * filled and later ones untouched.
	 */
	private void loadStudentInfo() {
		Logger.log("CyMRegStudentInfo LoadStudentInfo ");
		allergiesText.setText("");
		dietaryText.setText("");
		// The title shows GlobalDataStore.currentForm.phone, not a value read for this student.
		nameText.setText(GlobalDataStore.currentForm.phone);
		String query;	
		
		try {
			// Hidden up front, so it stays hidden when hideImage is set or no photo file is found.
			photoLayout.setVisibility(View.GONE);
			if (!hideImage) {
				// Photo holds a file name. LENGTH(Photo) > 15 skips shorter values, and the file
				// is looked up under student/ in the app-private images directory.
				query = "SELECT Photo FROM lnk_StudentPhotos WHERE StudentGuid = " + DatabaseUtils.sqlEscapeString(studentGuid) + " AND LENGTH(Photo) > 15";			
				ArrayList<Row> rows = GlobalDataStore.database.executeQuery(query);	
				if (!rows.isEmpty()) {
					
					String s = rows.get(0).getValue("Photo");
					ContextWrapper cw = new ContextWrapper(getApplicationContext());
					File mypath = new File(cw.getDir("images", Context.MODE_PRIVATE)+"/student/",s);
					if (mypath.exists()) {
						photoLayout.setVisibility(View.VISIBLE);
						// The file's last-modified time is part of the Glide cache key, so a
						// replaced file with a new timestamp is loaded again rather than served
						// from the cache.
						Glide.with(getApplicationContext()).load(mypath).apply(new RequestOptions()
								.signature(new MediaStoreSignature("",mypath.lastModified(),1))
								.placeholder(R.drawable.ic_person_placeholder).error(R.drawable.ic_image_placeholder)).
								into(photoView);
					} else {
						photoLayout.setVisibility(View.GONE);
					}
				} else {
					photoLayout.setVisibility(View.GONE);
				}
			}
				
			boolean suggestionFound = false;
			// Only the existence of a row matters, so the query selects the constant 1.
			query = "SELECT 1 FROM SuggestedAllergiesAndDietTypes WHERE StudentGuid = " + DatabaseUtils.sqlEscapeString(studentGuid);
			ArrayList<Row> rows = GlobalDataStore.database.executeQuery(query);			
			if (!rows.isEmpty()) {
				suggestionLayout.setVisibility(View.VISIBLE);
				suggestionFound = true;
			}
			
			query = "SELECT Note FROM students WHERE StudentGuid = " + DatabaseUtils.sqlEscapeString(studentGuid) + " ";
			rows = GlobalDataStore.database.executeQuery(query);	
			if (!rows.isEmpty()) {
				String note = rows.get(0).getValue("Note");
				if (note != null) {
					if (note.trim().length() > 0) {
						noteLayout.setVisibility(View.VISIBLE);
						noteText.setText(note);
					}
				}
			}
			
			// Allergens and dietary needs are listed only when GlobalDataStore.showAllergens is on
			// or a suggestion exists.
			if (GlobalDataStore.showAllergens || suggestionFound) {
				query = "SELECT Ref_Allergens.ShortDescription, Ref_Allergens.AllergenId FROM Lnk_StudentAllergens INNER JOIN Ref_Allergens ON Lnk_StudentAllergens.AllergenId = Ref_Allergens.AllergenId WHERE StudentGuid = " + DatabaseUtils.sqlEscapeString(studentGuid) + " ORDER BY Ref_Allergens.ShortDescription";
				rows = GlobalDataStore.database.executeQuery(query);
				if (!rows.isEmpty()) {
					allergiesLayout.setVisibility(View.VISIBLE);
					for (Row row : rows) {
						String allergenId = row.getValue("AllergenId");
						// An AllergenId of -1 hides the whole allergies section, though its
						// description is still appended to the text.
						if (allergenId.equals("-1")) {
							allergiesLayout.setVisibility(View.GONE);
						}
						
						// Descriptions are joined with a comma and space in query order; for
						// example, Milk then Nuts gives Milk, Nuts.
						if (allergiesText.getText().toString().length() == 0) {
							allergiesText.setText(row.getValue("ShortDescription"));
						} else {
							allergiesText.setText(allergiesText.getText().toString() + ", " + row.getValue("ShortDescription"));
						}			
					}
				}

				query = "SELECT Ref_Dietary.Description FROM lnk_StudentDietary INNER JOIN Ref_Dietary ON lnk_StudentDietary.DietaryId = Ref_Dietary.DietaryId WHERE StudentGuid = " + DatabaseUtils.sqlEscapeString(studentGuid) + " ORDER BY Ref_Dietary.Description";
				rows = GlobalDataStore.database.executeQuery(query);	
				if (!rows.isEmpty()) {
					dietaryLayout.setVisibility(View.VISIBLE);
					for (Row row : rows) {					
						if (dietaryText.getText().toString().length() == 0) {
							dietaryText.setText(row.getValue("Description"));
						} else {
							dietaryText.setText(dietaryText.getText().toString() + ", " + row.getValue("Description"));
						}			
					}
				}
			}
				
			
			// photoLayout is not part of this test, so a shown photo does not stop the container
			// from being hidden.
			if (suggestionLayout.getVisibility() == View.GONE && dietaryLayout.getVisibility() == View.GONE && allergiesLayout.getVisibility() == View.GONE && noteLayout.getVisibility() == View.GONE) {
				infoContainer.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			Logger.log("CyMRegStudentInfo loadStudentInfo error " + e);
		}
	}	
	
    @Override
	public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);	
    	Logger.log("CyMRegStudentInfo onCreate ");
    	GlobalDataStore.releaseActivity(this);
    	setContentView(R.layout.activity_cymreg_info);
		activity = this;
		nameText = ((TextView)findViewById(R.id.infoTitle));
		// Sizes scale with GlobalDataStore.textScale from a base of 21, so a scale of 1.5 gives
		// 31.5.
		nameText.setTextSize(GlobalDataStore.textScale * 21);
		photoView = (ImageView)findViewById(R.id.infoImage);
		((TextView)findViewById(R.id.introAllergies)).setTextSize(GlobalDataStore.textScale * 21);
		((TextView)findViewById(R.id.introDietary)).setTextSize(GlobalDataStore.textScale * 21);
		allergiesText = ((TextView)findViewById(R.id.allergiesText));
		allergiesText.setTextSize(GlobalDataStore.textScale * 21);
		dietaryText = ((TextView)findViewById(R.id.dietaryText));
		dietaryText.setTextSize(GlobalDataStore.textScale * 21);
		noteText = ((TextView)findViewById(R.id.note2));
		noteText.setTextSize(GlobalDataStore.textScale * 21);
		
		infoContainer = (LinearLayout)findViewById(R.id.cymregStudentInfo);
		photoLayout = (LinearLayout)findViewById(R.id.cymregStudentPhoto);
		allergiesLayout = (LinearLayout)findViewById(R.id.cymregStudentAllergies);
		dietaryLayout = (LinearLayout)findViewById(R.id.cymregStudentDietary);
		noteLayout = (LinearLayout)findViewById(R.id.cymregStudentNote);
		suggestionLayout = (LinearLayout)findViewById(R.id.suggestionContainer);
		
		Intent intent = getIntent();			
		Bundle extras = intent.getExtras();	
		studentGuid = extras.getString("StudentGuid");
		// getBoolean returns false for an absent key, so both flags default to off.
		sendBtRequest = extras.getBoolean("sendBTRequest");
		hideImage = extras.getBoolean("hideStudentImage");
		// An empty StudentGuid skips loading, hides the info container and shows a non-cancelable
		// alert, which is kept in loadingDialog.
		if (studentGuid.length() > 0) {						
			loadStudentInfo();
		} else {
			infoContainer.setVisibility(View.GONE);
			loadingDialog = new AlertDialog.Builder(this).setTitle(R.string.alert).setMessage(R.string.alert).setIcon(android.R.drawable.ic_dialog_alert).setCancelable(false).create();
			loadingDialog.show();
		}
		GlobalDataStore.currentActivity2 = this;
	}

	
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.log("CyMRegStudentInfo onDestroy "+CyMRegStdYear.btConnected+" / "+CyMRegStdYear.btDeviceStatus);
		// The alert is dismissed so it is not left attached to the destroyed activity's window.
		if (loadingDialog != null) {
			loadingDialog.dismiss();
		}
		if ((CyMRegStdYear.btConnected) && (CyMRegStdYear.btDeviceStatus == 1)) {
			if (sendBtRequest) {
				CyMRegStdYear.sendBtMessage("4");
			}
		}        
    }
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Logger.log("CyMRegStudentInfo onKeyDown ");
		// While pendingCount is 999, any key returns result 999, closes the screen and consumes
		// the event.
		if (GlobalDataStore.pendingCount == 999) {
			activity.setResult(999);
			finish();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	} 
}
