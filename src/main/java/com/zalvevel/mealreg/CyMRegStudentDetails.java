/*
 * Shows one student's meal-registration details for the StudentGuid passed in the intent. In
 * onCreate, loadStudentDetails runs two queries against GlobalDataStore.database: one for the
 * user's last sync time, and one for the student's row joined with today's MealsAndPayments. The
 * results fill the name, note, date of birth, paid-day checkboxes and a coloured status and
 * balance message. A photo returned with request code 7 is shrunk and rotated on a worker thread
 * when it is over 200 KB, then shown on the UI thread. The options menu removes the student's
 * image by updating or deleting StudentImages according to imageStatus. Request codes 999 and 10,
 * and any key press while GlobalDataStore.pendingCount is 999, pass a result code back and close
 * the activity.
 */
package com.zalvevel.mealreg;

import adapter.student.DateSyncActivity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import app.util2.DateUtils;
import app.util2.Logger;
import app.util2.Row;
import com.zalvevel.common.GlobalDataStore;
import com.zalvevel.common.CypDatabase.DatabaseException;

public class CyMRegStudentDetails extends DateSyncActivity {
	private String studentGuid = "";
	private byte[] photoBytes;
	private ImageView photoView;
	private Activity activity = null;
	/**
	 * Controls whether the delete-image menu item is shown; the delete handler clears it.
	 */
	private boolean hasPhoto = false;  
	/**
	 * Image state of the student's StudentImages row; the delete handler moves 0 or 1 to 3 and 2
	 * to -1, and makes no database change for any other value.
	 */
	private int imageStatus = -1;
	/**
	 * Bound to the main looper, so it may touch photoView; on any message it decodes photoBytes,
	 * which must therefore be set before a message is sent.
	 */
	final Handler imageHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			Logger.log("CyMRegStudentDetails handlerUpdateImage ");	
			photoView.setImageBitmap(null);
			photoView.setBackgroundResource(0);
			Bitmap bitmap = BitmapFactory.decodeByteArray(photoBytes, 0, photoBytes.length);
			photoView.setImageBitmap(bitmap);		
		}
	};
	
	/**
	 * Resets the checkboxes and the message before querying, so values from an earlier call do not
	 * stay on screen when the new rows lack them.
	 */
	private void loadStudentDetails() {
		Logger.log("CyMRegStudentDetails LoadStudentDetails ");
		TextView studentName = findViewById(R.id.name);
		TextView studentNote = findViewById(R.id.note);
		TextView dob = findViewById(R.id.dob);
		TextView message = findViewById(R.id.message);
		TextView btnSync = findViewById(R.id.syncTitle);
		// The sync caption stays hidden unless a status-1 student reaches one of the balance
		// branches below.
		btnSync.setVisibility(View.GONE);
		View noteLayout = (LinearLayout)findViewById(R.id.cymregStudentNote1);
		TextView note2 = (TextView)findViewById(R.id.note2);
		noteLayout.setVisibility(View.GONE);
	   
		ArrayList<Row> rows = GlobalDataStore.database.executeQuery("SELECT LastSynchronised FROM Users WHERE UserGuid = '" +GlobalDataStore.userGuid+ "';"); 
		if (!rows.isEmpty()) {
			String value = rows.get(0).getValue("LastSynchronised");
			if (value != null) {
				// Only a non-empty value is parsed; a parse failure is printed and the caption
				// keeps its layout text.
				if (value.length() > 0) {	
					try {
						Date date = DateUtils.parseDate(value);
						btnSync.setText(getString(R.string.last_sync) + " " + DateUtils.formatDateTime(date, Boolean.TRUE));						
					} catch (Exception e) {
						e.printStackTrace();
					}		
				}
			}
		}	
		message.setText("");

		CheckBox chkMonPaid = (CheckBox)findViewById(R.id.checkBox11);
		CheckBox chkTuePaid = (CheckBox)findViewById(R.id.checkBox10);
		CheckBox chkWedPaid = (CheckBox)findViewById(R.id.checkBox9);
		CheckBox chkThuPaid = (CheckBox)findViewById(R.id.checkBox8);
		CheckBox chkFriPaid = (CheckBox)findViewById(R.id.checkBox7);
		chkMonPaid.setChecked(false);
		chkTuePaid.setChecked(false);
		chkWedPaid.setChecked(false);
		chkThuPaid.setChecked(false);
		chkFriPaid.setChecked(false);

		CheckBox chkMonToday = (CheckBox)findViewById(R.id.checkMon);
		CheckBox chkTueToday = (CheckBox)findViewById(R.id.checkTue);
		CheckBox chkWedToday = (CheckBox)findViewById(R.id.checkWed);
		CheckBox chkThuToday = (CheckBox)findViewById(R.id.checkThu);
		CheckBox chkFriToday = (CheckBox)findViewById(R.id.checkFri);
		chkMonToday.setChecked(false);
		chkThuToday.setChecked(false);
		chkWedToday.setChecked(false);
		chkThuToday.setChecked(false);
		chkFriToday.setChecked(false);
		
		// The LEFT OUTER JOIN keeps the student row when there is no payment today, giving one row
		// per matching transaction, or a single row with a null TransactionGuid. In SQLite,
		// SUBSTR(..., 0, 11) yields the first ten characters of TransactionDate, which are
		// compared with GlobalDataStore.currentDate. The Students column named by
		// DateUtils.getDayAbbrev() comes back as TodayEligible, and Mo to Su come back as the text
		// 'false'.
		String sql = "SELECT FirstNames, LastName, Students.Note, CurrentBalance, Students.EntitledtoFreeSchoolLunch, DateOfBirth, StudentStatusId, Students.Mo AS MoP, Students.Tu AS TuP, Students.We AS WeP, Students.Th AS ThP, Students.Fr AS FrP, Students.Sa AS SaP, Students.Su AS SuP, Students."+ DateUtils.getDayAbbrev() + " AS TodayEligible, MealsAndPayments.TransactionGuid, 'false' AS Mo, 'false' AS Tu, 'false' AS We, 'false' AS Th, 'false' AS Fr, 'false' AS Sa, 'false' AS Su FROM Students LEFT OUTER JOIN MealsAndPayments ON MealsAndPayments.StudentGuid = " + DatabaseUtils.sqlEscapeString(studentGuid) + " AND SUBSTR(MealsAndPayments.TransactionDate, 0, 11) = '" + GlobalDataStore.currentDate + "' WHERE Students.StudentGuid = "+DatabaseUtils.sqlEscapeString(studentGuid);
		ArrayList<Row> studentDetails = GlobalDataStore.database.executeQuery(sql);	
		if (!studentDetails.isEmpty()) {
			// Every row writes the same views, so with several transactions today the last row's
			// values are what stays shown.
			for (Row row : studentDetails) {		
				String firstName = row.getValue("FirstNames");
				String lastName = row.getValue("LastName");
				// A null LastName leaves only the first names.
				if (lastName != null) {
					firstName = firstName + " " + lastName;
				} 
				studentName.setText(firstName);
				studentNote.setText(row.getValue("Note"));
				String note = row.getValue("Note");
				if (note != null) {
					if (!note.equals("")) {
						noteLayout.setVisibility(View.VISIBLE);
						note2.setText(note);
					}
				}
				// A missing or unparseable date of birth is swallowed, and the dob text is left as
				// it was.
				try {
					Date date = DateUtils.parseDate(row.getValue("DateOfBirth"));
					dob.setText(DateUtils.formatDayMonthYear(date));
				} catch (Exception e) {}
				
				// Boolean.parseBoolean is true only for the text true in any letter case, so null
				// or any other value leaves the box unchecked.
				chkMonPaid.setChecked(Boolean.parseBoolean(row.getValue("MoP")));
				chkTuePaid.setChecked(Boolean.parseBoolean(row.getValue("TuP")));
				chkWedPaid.setChecked(Boolean.parseBoolean(row.getValue("WeP")));
				chkThuPaid.setChecked(Boolean.parseBoolean(row.getValue("ThP")));
				chkFriPaid.setChecked(Boolean.parseBoolean(row.getValue("FrP")));
				
				String s = row.getValue("Mo");
				if (s != null) {
					if (s.equalsIgnoreCase("true")) {
						chkMonToday.setChecked(true);
					}
				}
				s = row.getValue("Tu");
				if (s != null) {
					if (s.equalsIgnoreCase("true")) {
						chkTueToday.setChecked(true);
					}
				}
				s = row.getValue("We");
				if (s != null) {
					if (s.equalsIgnoreCase("true")) {
						chkWedToday.setChecked(true);
					}
				}
				s = row.getValue("Th");
				if (s != null) {
					if (s.equalsIgnoreCase("true")) {
						chkThuToday.setChecked(true);
					}
				}
				s = row.getValue("Fr");
				if (s != null) {
					if (s.equalsIgnoreCase("true")) {
						chkFriToday.setChecked(true);
					}
				}

				// Integer.parseInt here and Double.parseDouble below throw NumberFormatException
				// on a null or non-numeric column, and this method does not catch it.
				int statusId = Integer.parseInt(row.getValue("StudentStatusId"));
				
				boolean fsm = Boolean.parseBoolean(row.getValue("EntitledtoFreeSchoolLunch").toLowerCase());
				
				double balance = Double.parseDouble(row.getValue("CurrentBalance"));
				Double bal = balance;
				
				boolean eligible = Boolean.parseBoolean(row.getValue("TodayEligible").toLowerCase());
				
				// Only status 1 reaches the balance message. Both balance branches set text and
				// colour, so the approved and not-allowed wording set just before is replaced.
				if (statusId == 1) {
					message.setTextColor(ContextCompat.getColor(getApplicationContext(),R.color.status_greenb));
					message.setText(R.string.approved);
					if (!eligible) {
						message.setTextColor(ContextCompat.getColor(getApplicationContext(),R.color.status_blue));
						message.setText(R.string.approved_meal_not_allowed);
					}					
					// A negative balance is shown in red as a positive overdue amount: for
					// example, -2.5 becomes 2.5 before formatting with
					// GlobalDataStore.currencyFormat. The FSM prefix is added when fsm is true.
					if (balance < 0) {
						Double overdueAmount = balance * -1;						
						message.setTextColor(ContextCompat.getColor(getApplicationContext(),R.color.status_red));
						message.setText((fsm?"FSM ":"")+"Balance overdue £"+ GlobalDataStore.currencyFormat.format(overdueAmount));
						btnSync.setVisibility(View.VISIBLE);
					} else {
						message.setTextColor(ContextCompat.getColor(getApplicationContext(),R.color.status_greenb));
					    // Balances from zero up to, but not including, 3 are orange, so 2.99 is
					    // orange and 3.00 stays green.
					    if (balance < 3) {
					       message.setTextColor(ContextCompat.getColor(getApplicationContext(),R.color.status_orange));	
					    }			    	
						message.setText((fsm?"FSM ":"")+"Balance £"+GlobalDataStore.currencyFormat.format(bal));
						btnSync.setVisibility(View.VISIBLE);
					}
				} else {				
					message.setTextColor(ContextCompat.getColor(getApplicationContext(),R.color.status_blue));
					message.setText(R.string.approved_meal_not_allowed);
				}
			}					
		}
	}

	/**
	 * Decodes the file at full size into photoView, or falls back to the contact_picture
	 * background when the file is absent.
	 */
	private void showImage(File file) {
		if ((file.exists())) {
			Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
			photoView.setImageBitmap(bitmap);
		} else {
			photoView.setBackgroundResource(R.drawable.contact_picture);
		}
	}
	
	/**
	 * Rewrites the file in place as a smaller JPEG rotated 90 degrees, and returns the same File,
	 * or null when opening or reading fails. The first decode reads only the bounds, so outWidth
	 * gives the source width.
	 */
	private File scaleImage(File file) {
		int scale = 1;
		
		BitmapFactory.Options optionsLimits = new BitmapFactory.Options();
		optionsLimits.inJustDecodeBounds = true;
		optionsLimits.inSampleSize = 6;
		
		try {
			FileInputStream stream = new FileInputStream(file);
			BitmapFactory.decodeStream(stream, null, optionsLimits);
			stream.close();
			
			final int REQUIRED_SIZE = 100;
			int width_tmp = optionsLimits.outWidth;
			// raise the sample size until the reduced width falls below REQUIRED_SIZE
			while (true) {
				if (width_tmp < REQUIRED_SIZE) {
					break;
				}
				// The width is divided cumulatively. For a width of 1200, scale 2 gives 600, scale
				// 3 gives 200 and scale 4 gives 50, so the loop ends with scale 4; a width already
				// under 100 keeps scale 1.
				scale++;
				width_tmp = width_tmp / scale;
			}

			BitmapFactory.Options optionsCrop = new BitmapFactory.Options();
			// BitmapFactory may round a sample size down to a power of two, so the decoded width
			// can be larger than the loop estimated.
			optionsCrop.inSampleSize = scale;
			stream = new FileInputStream(file);
			Bitmap croppedImage = BitmapFactory.decodeStream(stream, null, optionsCrop);			
			stream.close();	
			
			// The output stream overwrites the original contents, which the decode above has
			// already read in full.
			file.createNewFile();
			FileOutputStream outputStream = new FileOutputStream(file);
				     
			Bitmap resizedImage;
	        // create a matrix for the manipulation
	        Matrix matrix = new Matrix();
	        matrix.postRotate(90);
	        // recreate the new Bitmap
	        resizedImage = Bitmap.createBitmap(croppedImage, 0, 0, croppedImage.getWidth(), croppedImage.getHeight(), matrix, true);
	    
			// Quality 100 is the top JPEG setting, so the size reduction comes from the sampling
			// rather than the compression.
			resizedImage.compress(Bitmap.CompressFormat.JPEG, 100, outputStream); 
			return file;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}	
		// Reached only after an I/O exception; the caller then shows nothing.
		return null;
	}
	
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
 		super.onActivityResult(requestCode, resultCode, intent);
 		Logger.log("CyMRegStudentDetails onActivityResult "+requestCode);	
 		GlobalDataStore.currentActivity2 = this;
 		// Request codes 999 and 10 hand the same code back to the caller and close this screen;
 		// code 7 handles a returned photo.
 		switch(requestCode) {
	 	    case 999:
	 	    	activity.setResult(999);
				activity.finish();
				break;
 		    case 7:
 		    	// The image file is checked and scaled on a worker thread, keeping that file I/O off
 		    	// the UI thread; showImage runs on the UI thread, which alone may touch the view.
 		    	if(resultCode==RESULT_OK) {		        	
 		    		Thread thread = new Thread(new Runnable() {		    			
 		    			@Override
 		    			public void run() {
 		    				try {
			        			// The photo is read from a path built from storagePath and
			        			// GlobalDataStore.photoGuid, so photoGuid must be set before the
			        			// capture starts.
			        			String path = GlobalDataStore.storagePath + "/ZalvevelImages/" + GlobalDataStore.photoGuid + ".png";
								File input = new File(path);
								
								Log.d("ddddddd", "original size " + input.length() / 1024);
								
								// length()/1024 is whole kilobytes, so a 204,800-byte file counts
								// as 200 and is shown unscaled, while 205,824 bytes counts as 201
								// and is scaled. A missing file has length 0 and goes to
								// showImage, which shows the placeholder.
								if ((input.length() / 1024) > 200) {
									File output = scaleImage(input);
									// A null result from scaleImage means nothing is shown.
									if (output != null) {
										Log.d("ddddddd", "scale size " + output.length() / 1024);
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												showImage(output);
											}
										});
									}
								} else {	
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											showImage(input);
										}
									});
								}	
 		    				} catch (Exception e) {}			    			
 		    				// Runs after either branch, and after any swallowed exception, on the
 		    				// worker thread.
 		    				GlobalDataStore.deleteGalleryImage(activity);
 		    			}
 		    		});					    
 		    		thread.setPriority(Thread.MAX_PRIORITY);
 		    		thread.start();
 		    	}	 		
 		       	break;
 		    case 10:
 		    	setResult(10);
				finish();
				break; 		    
    	}		
   }

    @Override
    public void onBackPressed() {
 		// The superclass handling runs first; the message 4 is then sent over CyMRegStdYear's
 		// Bluetooth link only while it is connected with device status 1.
 		super.onBackPressed();
 		Logger.log("CyMRegStudentDetails onBackPressed "+CyMRegStdYear.btConnected+" / "+CyMRegStdYear.btDeviceStatus);
 		if ((CyMRegStdYear.btConnected) && (CyMRegStdYear.btDeviceStatus==1)) {
    		CyMRegStdYear.sendBtMessage("4");
    	} 		
    }        

    @Override
	public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);	
    	Logger.log("CyMRegStudentDetails onCreate ");    	
		setContentView(R.layout.activity_cymreg_details);
    	GlobalDataStore.currentActivity2 = this;
		activity = this;
    	Intent intent = getIntent();			
		Bundle extras = intent.getExtras();	
		// Requires an intent with a StudentGuid extra; missing extras or a missing key make the
		// length check below throw.
		studentGuid = extras.getString("StudentGuid");
		setTitle(GlobalDataStore.schoolName+" Student");
		photoView = (ImageView)findViewById(R.id.photo);
		RelativeLayout main = (RelativeLayout)findViewById(R.id.cymregStudentDetMain);
		if (studentGuid.length() > 0) {						
			loadStudentDetails();
		} else {
			main.setVisibility(View.GONE);
			new AlertDialog.Builder(this).setTitle(R.string.alert).setMessage(R.string.alert).setIcon(android.R.drawable.ic_dialog_alert).setCancelable(false).show();
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		Logger.log("CyMRegStudentDetails onPrepareOptionsMenu ");
		// Item 1 is the delete-image entry added in onCreateOptionsMenu; it is shown only while
		// hasPhoto is true.
		MenuItem deleteImage = menu.findItem(1);
		deleteImage.setVisible(true);		
		if (!hasPhoto) {
			deleteImage.setVisible(false);
		}
	    return true;
	}
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {       	
    	Logger.log("CyMRegStudentDetails onOptionsItemSelected "+item.getItemId());
    	// Item 1 asks for confirmation before deleting; every item, 1 included, still falls
    	// through to super.
    	if (item.getItemId() == 1) {
    		AlertDialog.Builder ad = new AlertDialog.Builder(this);
			ad.setTitle(R.string.delete_image_title);
			ad.setMessage(R.string.delete_image_text);
			ad.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				@Override
			    public void onClick(DialogInterface dialog, int sumthin) {
					try {					
				    	// Status 0 or 1 marks the row with Modified 3 instead of deleting it, and
				    	// the status becomes 3, so the check for 2 below does not also run. Status
				    	// 2 deletes the row and resets the status to -1.
				    	if ((imageStatus == 1) || (imageStatus == 0)) {
				    		String sql = "UPDATE StudentImages SET Modified = '3' WHERE StudentGuid = " + DatabaseUtils.sqlEscapeString(studentGuid) + ";";
							GlobalDataStore.database.executeNonQuery(sql);
							imageStatus = 3;
						} 
						if (imageStatus == 2) {					
							String sql = "DELETE FROM StudentImages WHERE StudentGuid = " + DatabaseUtils.sqlEscapeString(studentGuid) + ";";
							GlobalDataStore.database.executeNonQuery(sql);
							imageStatus = -1;
						}						
					} catch (DatabaseException e) {
						e.printStackTrace();
					}	
					// The photo is cleared and the placeholder shown even when the database call
					// failed.
					hasPhoto = false;
					photoView.setImageBitmap(null);
					photoView.setBackgroundResource(0);
					photoView.setBackgroundResource(R.drawable.contact_picture);			
			    }
			});		
			ad.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			      @Override
			      public void onClick(DialogInterface dialog, int sumthin) {}
			});
			ad.show();
    	}
		return super.onOptionsItemSelected(item);
    }
	
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
    	Logger.log("CyMRegStudentDetails onCreateOptionsMenu ");
		// Group 0, item id 1, order 0; id 1 is what onPrepareOptionsMenu and onOptionsItemSelected
		// look for.
		menu.add(0, 1, 0, R.string.delete_image).setIcon(R.drawable.ic_menu_delete);
		return super.onCreateOptionsMenu(menu);
    } 
    
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Logger.log("CyMRegStudentDetails onKeyDown ");
		// While pendingCount is 999, any key, not only Back, returns result 999, closes the screen
		// and consumes the event.
		if (GlobalDataStore.pendingCount == 999) {
			activity.setResult(999);
			finish();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	} 
}
