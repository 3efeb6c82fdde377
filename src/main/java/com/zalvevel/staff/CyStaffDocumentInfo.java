/*
 * Edit screen for one StaffImages row, picked by the "StaffImageGuid" extra; it shows the title,
 * note and attached file name and can open the file in another app. onCreate wires the views and
 * calls loadDocument, which fills them and records the loaded title and note. On Back, onKeyDown
 * compares the edits with those values and calls saveDocument only when one differs. A pending
 * count of 999 or a child result of 999 finishes with 999 without saving.
 */
package com.zalvevel.staff;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.ArrayList;

import app.staff.BaseStaffPopup;
import app.util2.CommonUtils;
import app.util2.Logger;
import app.util2.Row;
import com.zalvevel.common.CypDatabase;
import com.zalvevel.common.GlobalDataStore;

public class CyStaffDocumentInfo extends BaseStaffPopup {
	private Activity activity;

	private Boolean initialFlag = false;

	private Boolean copiedFlag = initialFlag;
	/**
	 * These hold the values as loaded; if no row was found they stay null, so any non-blank title
	 * counts as a change on Back.
	 */
	private String originalTitle;
	private String originalNote;

	private String staffImageGuid = "";
	private EditText titleEdit = null;
	private EditText noteEdit = null;
	private Button mediaButton = null;
	private String dataFileName = "";
	/**
	 * Set by saveDocument and read by onKeyDown right after the call to decide whether the screen
	 * may close.
	 */
	private boolean saveFailed = false;

	/**
	 * called to get and load data from db
	 **/
	private void loadDocument() {
		Logger.log("CyStaffDocumentInfo LoadDocument " + staffImageGuid);
		if (staffImageGuid.length() > 0) {
			// The GUID is escaped before it goes inside the quoted literal, and only the first
			// matching row is used.
			String sql = "SELECT Title, Note, MediaFileName, Data FROM StaffImages WHERE StaffImageGuid = '" + CommonUtils.escapeSql(staffImageGuid) + "'";

			ArrayList<Row> documents = GlobalDataStore.database.executeQuery(sql);
			if (!documents.isEmpty()) {
				Row document = documents.get(0);

				// Null columns become empty strings, so setText and the later equals checks in
				// onKeyDown always get a value.
				String value = document.getValue("Title");
				if (value == null)
					value = "";
				originalTitle = value;
				titleEdit.setText(value);

				value = document.getValue("Note");
				if (value == null)
					value = "";
				originalNote = value;
				noteEdit.setText(value);

				value = document.getValue("MediaFileName");
				if (value == null)
					value = "";
				// The button shows the media file name, and non-empty text enables opening, but
				// the file that is opened is named by the Data column.
				mediaButton.setText(value);

				value = document.getValue("Data");
				if (value == null)
					value = "";
				dataFileName = value;
			}
		}
	}

	/**
	 * called to save data in db
	 **/
	private void saveDocument(String title, String note) {
		try {
			Logger.log("CyStaffDocumentInfo SaveDocument ");
			saveFailed = false;
			// A Rec_Status of '-1' becomes '4', any other status is kept, and DataDirty is set to
			// '1' on every save.
			String sql = "UPDATE StaffImages SET Rec_Status = CASE WHEN Rec_Status = '-1' THEN '4' ELSE Rec_Status END, DataDirty = '1',"
					+ " Title = '" + CommonUtils.escapeSql(title) + "', Note = '" + CommonUtils.escapeSql(note) + "'" + " WHERE StaffImageGuid = '"
					+ CommonUtils.escapeSql(staffImageGuid) + "'";
			GlobalDataStore.database.executeNonQuery(sql);

		} catch (CypDatabase.DatabaseException e) {
			e.printStackTrace();
			saveFailed = true;
		}
	}

	@Override
	public void onActivityResult(final int requestCode, int resultCode, final Intent data) {
		Logger.log("CyStaffDocumentInfo onActivityResult " + resultCode);

		super.onActivityResult(requestCode, resultCode, data);

		// Re-registers this screen as the one RestartReceiver acts on once a child screen returns.
		GlobalDataStore.currentActivity2 = this;
		if (resultCode == 999) {
			activity.setResult(999);
			activity.finish();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.log("CyStaffDocumentInfo onCreate ");

		setContentView(R.layout.staff_document_info);
		activity = this;
		GlobalDataStore.currentActivity2 = this;

		// Both edit fields start unable to take focus in touch mode; the first touch enables it
		// and returns false, so that touch is still handled normally.
		final View.OnTouchListener otl = new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				v.setFocusableInTouchMode(true);
				return false;
			}
		};

		titleEdit = findViewById(R.id.txtTitle);
		titleEdit.setFocusableInTouchMode(false);
		titleEdit.setOnTouchListener(otl);

		noteEdit = findViewById(R.id.txtNote);
		noteEdit.setFocusableInTouchMode(false);
		noteEdit.setOnTouchListener(otl);

		mediaButton = (Button) findViewById(R.id.btnShowDocument);
		mediaButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mediaButton.getText().toString().length() > 0) {
					try {
						// For example, a storagePath of /data/app and a Data value of plan.pdf
						// give /data/app/Staff/plan.pdf, whose extension pdf maps to a MIME type;
						// an unknown extension yields a null type.
						String file = GlobalDataStore.storagePath + "/" + "Staff" + "/" + dataFileName;
						File attachFile = new File(file);
						
						Uri attachUri = Uri.fromFile(attachFile);
						String uriString = file;
						String fileExtension = MimeTypeMap.getFileExtensionFromUrl(uriString);
						String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension);

						Intent newIntent = new Intent(Intent.ACTION_VIEW);
						if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
							attachUri = FileProvider.getUriForFile(
									activity,
									activity.getApplicationContext().getPackageName() + ".provider", attachFile);
							newIntent.setDataAndType(attachUri, mimeType);
							newIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						} else {
							newIntent.setDataAndType(attachUri, mimeType);
						}

						activity.startActivity(newIntent);

					} catch (Exception e) {
						Log.v("ZalvevelSQM", "ShowDocument - " + e.getMessage());
					}
				}
			}
		});

		Bundle extras = getIntent().getExtras();
		staffImageGuid = extras.getString("StaffImageGuid");

		dataFileName = "";

		loadDocument();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Logger.log("CyStaffDocumentInfo onKeyDown ");

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// RestartReceiver sets this to 999, so the forced exit skips validation and saving.
			if (GlobalDataStore.pendingCount == 999) {
				activity.setResult(999);
				activity.finish();
			} else {
				String title = titleEdit.getText().toString();
				String note = noteEdit.getText().toString();

				// A title of only spaces keeps the screen open with a warning, and Back is still
				// consumed.
				if (title.trim().length() > 0) {
					if (!title.equals(originalTitle) || !note.equals(originalNote)) {
						saveDocument(title, note);
						// Returning here keeps the screen open so the user can try again.
						if (saveFailed) {
							Toast.makeText(this.getApplicationContext(), "Record could not be saved", Toast.LENGTH_SHORT).show();
							return true;
						}
						Toast.makeText(this, R.string.messageRecordSaved, Toast.LENGTH_SHORT).show();
						// Result 13 tells CyStaffDocumentList to reload. With no change, no result
						// is set and the caller gets the default.
						setResult(13);
					}
					finish();
				} else {
					Toast.makeText(this.getApplicationContext(), "Title field can not be blank", Toast.LENGTH_SHORT).show();
				}
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
