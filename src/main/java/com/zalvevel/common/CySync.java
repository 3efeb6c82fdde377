/*
 * Runs one data synchronisation from a screen, started by the OK button, by an AutoSync extra or
 * by a pendingCount of 999. runSync writes a SyncHistory row and calls startSync, whose worker
 * thread syncs sessions and then posts a Bundle with a "StatusID" to syncContinueHandler. That
 * handler's switch picks the next step: launcher check results (111/112) start the SQM check,
 * whose results (0/1) start syncAllData, and 3, 4, 30, 12, 14, 13 and 10 end the run. Worker
 * threads change views only through the main-looper handlers. State is shared through
 * GlobalDataStore statics and the CySyncPref preferences, and the activity result code tells the
 * caller how the run ended.
 */
package com.zalvevel.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import app.util2.CommonUtils;
import app.util2.CyBaseActivity;
import app.util2.DateUtils;
import app.util2.GpsTracker;
import app.util2.Logger;
import app.util2.RequestParams;
import app.util2.Row;
import app.util2.ServiceRow;

import com.zalvevel.kit.MessageService;
import com.zalvevel.mealreg.CyMRegStdYear;
import com.zalvevel.sqm.cyMain;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

public class CySync extends CyBaseActivity {
	
   /**
    * Runs on the main looper, so worker threads can end the busy state with sendEmptyMessage(0).
    * It also disables okButton, so every path that should let the user try again must re-enable
    * the button itself, as the stop and failure dialogs do. MessageService is restarted here only
    * outside the pendingCount 999 mode.
    */
   final Handler hideProgressHandler = new Handler(Looper.getMainLooper()) {
	   	@Override
        public void handleMessage(Message msg) {
	   		Logger.log("CySync hideProgress");
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            syncRunning = Boolean.FALSE;
            okButton.setEnabled(false);
            
            if (GlobalDataStore.messageServiceEnabled && (GlobalDataStore.pendingCount != 999)) {
            	// A failure to start the service is swallowed, so it cannot stop the progress
            	// dialog from closing or syncRunning from being cleared.
            	try {
            		startService(new Intent(CySync.this, MessageService.class));
            	} catch (Exception ex) {
            	}
            }
        }
    };
    
    /**
     * Expects "total" as a percentage from 0 to 100 and "bIsVersionCheck" to choose the text.
     * Every sender in this class passes false, so the new-version message is the one shown.
     */
    public Handler downloadProgressHandler  = new Handler(Looper.getMainLooper()) {
    	@Override
        public void handleMessage(Message msg) {
    		Logger.log("CySync hDownloadProgressCount");
            int total = msg.getData().getInt("total");
            boolean bIsVersionCheck = msg.getData().getBoolean("bIsVersionCheck");
            // downloadDialog is created in onCreate before any worker can post here;
            // showDownloadHandler must have shown it for the progress to be visible.
            downloadDialog.setProgress(total);   
            if (bIsVersionCheck) {
                downloadDialog.setMessage(CySync.this.getString(R.string.msgDownloadingLatestSoftwareVersion));
            } else {
            	downloadDialog.setMessage(CySync.this.getString(R.string.msgDownloadingNewSoftwareVersion));
            }
        }
    };
    
    /**
     * Checks isShowing first, so repeated hide messages do nothing. Cases 10, 12 and 13 all send
     * one, whether or not a download ever started.
     */
    public Handler hideDownloadHandler  = new Handler(Looper.getMainLooper()) {
    	@Override
        public void handleMessage(Message msg) {
    		Logger.log("CySync hHideDownloadProgress");
            if (downloadDialog != null && downloadDialog.isShowing()) {
            	downloadDialog.dismiss();
            }
        }
    };

    /**
     * The central state machine of a sync. Each worker posts a Bundle whose "StatusID" picks a
     * case. The optional "Module" names the module that a version check was about. Because the
     * handler runs on the main looper, every case may touch dialogs and views directly, but a long
     * network or database step inside a case still blocks the UI.
     */
    public Handler syncContinueHandler  = new Handler(Looper.getMainLooper()) {
    	@Override
        public void handleMessage(Message msg) {
    		Logger.log("CySync hSyncContinue");

    		// Bundle.getInt returns 0 for a missing key, so a message without "StatusID" is
    		// treated like case 0, a failed SQM update check that still goes on with the sync.
    		int statusId = msg.getData().getInt("StatusID");
    		String module = msg.getData().getString("Module");
           
    		switch (statusId)  {
	            // Cases 0 and 1 are the failed and the successful result of the SQM update check.
	            // Both go on to the data sync, so a failed version check never blocks syncing
	            // data.
	            case 0 :
	            case 1 :
	            	Message statusMsg = messageHandler.obtainMessage();
	            	Bundle statusBundle = new Bundle();
	            	statusBundle.putString("Message", CySync.this.getString(R.string.msgSynchronisingData));
	            	statusMsg.setData(statusBundle);
	            	messageHandler.sendMessage(statusMsg);
	            	
	            	// A stop request wins over everything. It is reposted as status 4 instead of
	            	// being handled inline, so one code path handles a stop whether it comes from
	            	// here or from startSync.
	            	if (GlobalDataStore.stopSyncRequested) {
	            		Message stopMsg = syncContinueHandler.obtainMessage();
	            		Bundle stopBundle = new Bundle();
	            		stopBundle.putString("Status", "Stopped");
	            		stopBundle.putInt("StatusID", 4);
	            		stopMsg.setData(stopBundle);
	            		syncContinueHandler.sendMessage(stopMsg);
	            	} else if (!GlobalDataStore.syncTimedOut && !GlobalDataStore.syncFailed) {
	            		Thread thread = new Thread(new Runnable() {
	            			public void run() {
	            				// syncAllData runs off the main thread. It is given messageHandler
	            				// for progress text and syncContinueHandler, which is the only
	            				// route in this class for a worker to hand control back to this
	            				// switch.
	            				GlobalDataStore.syncAllData(messageHandler, syncContinueHandler, "", "", progressDialog);
	            			}
	            		});
	            		
	            		try {
	            			thread.setName("SynAllData");
	            			thread.start();
	            		} catch (Exception e) {
	            		}
	            	} else {
	            		Message failedMsg = syncContinueHandler.obtainMessage();
	            		Bundle failedBundle = new Bundle();
	            		failedBundle.putString("Status", "SyncFailed");
	            		failedBundle.putInt("StatusID", 30);
	            		failedMsg.setData(failedBundle);
	            		syncContinueHandler.sendMessage(failedMsg);
	            	}
	            	break;
	            // Case 3 completes a sync. It requests the inspection report email, stores the
	            // server's view of the user, reports the sync online, and then chooses the closing
	            // dialog and the result code.
	            case 3 :
	            	
	            	// The email request runs on its own thread and its reply is ignored, so a slow
	            	// service cannot hold the main thread. The SSP7 variant sends only UserId,
	            	// while the standard one also sends DeviceId.
	            	if (GlobalDataStore.ssp7Enabled) {
		            	Thread thread = new Thread(new Runnable() {
							public void run() {
								RequestParams params = new RequestParams();
								params.add("UserId", GlobalDataStore.userGuid);
								GlobalDataStore.webService.invoke("EmailInspectionReportSSP7", params);
							}
						}); 
			        	
			            try {
			            	thread.setName("EmailInspectionReportSSP7");
			            	thread.start();
			            } catch (Exception e) {
			            }
	            	} else {
		            	Thread thread = new Thread(new Runnable() {
							public void run() {
								RequestParams params = new RequestParams();
								params.add("UserId", GlobalDataStore.userGuid);
								params.add("DeviceId", GlobalDataStore.deviceUuid);
								GlobalDataStore.webService.invoke("EmailInspectionReportStandard", params);
							}
						}); 
			        	
			            try {
			            	thread.setName("EmailInspectionReportStandard");
			            	thread.start();
			            } catch (Exception e) {
			            }
	            	}
	            	
	            	// The progress dialog is closed first so that the dialogs built below are not
	            	// hidden behind it. This also clears syncRunning, which lets the back key work
	            	// again.
	            	hideProgressHandler.sendEmptyMessage(0);
	            	accountActive = true;
	            	boolean isUserPasswordDifferent = false;
	            	boolean wrongDateTime = false;
	            	String syncFinishText = "";
	            	// Later checks overwrite syncReason in this order: password changed or expired
	            	// (0), security level changed (1), site changed (2), account inactive (0), and
	            	// the last one wins. For example, a new security level plus a new site gives
	            	// 2, and an inactive account on top of that turns it back to 0.
	            	syncReason = 0;
		            // Any DatabaseException is ignored, so a column that was already added by an
		            // earlier sync does not abort this completion step.
		            try {
		            	GlobalDataStore.database.execute("ALTER TABLE Users ADD COLUMN DeviceLocked TEXT NOT NULL DEFAULT 'false'");
		        	} catch (CypDatabase.DatabaseException ex1) {}
		            
		            try {
		            	GlobalDataStore.database.execute("ALTER TABLE Users ADD COLUMN Password2 TEXT NULL ");
		        	} catch (CypDatabase.DatabaseException ex1) {}
		            
	            	try {
	            		String sql;
	            		String devLastSynchronised = DateUtils.getNowIso();
	            		getSharedPreferences("CyViewPref", Context.MODE_PRIVATE);
		        			
		        		// LastSynchronised is stamped on its own first, so it is stored even when
		        		// the GetPassword call below fails and its whole block is skipped.
		        		sql = "UPDATE Users SET LastSynchronised = '" + devLastSynchronised + "' WHERE UserGuid = '" + GlobalDataStore.userGuid + "';";
		        		GlobalDataStore.database.executeUpdate(sql);
		        			
		        		RequestParams requestParams = new RequestParams();
		        		requestParams.add("UserId", GlobalDataStore.userGuid); 
		        			
		        		try {
		        			// Only the first row returned is used. Any exception inside this block
		        			// is printed and skips the rest of it, including the Users update and
		        			// the DeviceLocked update.
		        			ArrayList<ServiceRow> al = GlobalDataStore.webService.invokeForRows("GetPassword", requestParams);
		        			
		        			if (!al.isEmpty()) {
		        		 		ServiceRow r = al.get(0);
		        		 		
		        		 		String lockedStatus = r.get("DeviceLocked");
		        		 		String password2 = r.get("Password2");
		        		 		
		        		 		// Password2 is decompressed only when present. A null or empty
		        		 		// value passes through unchanged and is later written through
		        		 		// escapeOrNull.
		        		 		if (password2 != null && password2.length()>0) {
		        		 			password2 = CommonUtils.decompressString(password2);
		        		 		}
		        		 		
		        		 		String pwd = r.get("Password");
		        		 		String pwdExpiresOn = r.get("PasswordExpiresOn");
	    		 		
	    		 				try {
	    		 					String dtServer = r.get("ServerDateTime");
	    		 					// Only the calendar day is compared, so a device clock a few
	    		 					// hours off on the same day gives no warning. If the server
	    		 					// time is missing or cannot be parsed, the clock counts as
	    		 					// correct.
	    		 					wrongDateTime = !DateUtils.isSameDayOf(DateUtils.getNowIso(), dtServer);
	    		 				} catch (Exception ex1) {
	    		 					wrongDateTime = false;
	    		 				}
	   	        		 		// The server password is compared with the in-memory userPassword
	   	        		 		// after decompression. A mismatch marks the user details as
	   	        		 		// changed with reason 0, which later sends the caller result 999.
	   	        		 		if (pwd != null && pwd.length() > 0) {
	  	        		 			pwd = CommonUtils.decompressString(pwd);
	  	        		 			if (!GlobalDataStore.userPassword.equals(pwd)) {
	  	        		 				syncReason = 0;
	  	        		 				isUserPasswordDifferent = true;
	  	        		 			}

	   	        		 			// An expired password also counts as changed user details
	   	        		 			if ((pwdExpiresOn != null) && (pwdExpiresOn.length() > 0)) {
	   	        		 				try {
	   	        		 					Date dtPwdExpiresOn = DateUtils.parseDate(pwdExpiresOn);
	   	        		 					Date dtCurrDate = DateUtils.parseDate(DateUtils.getNowIso());
	   	        		 					if (DateUtils.millisBetween(dtCurrDate, dtPwdExpiresOn) >= 0L) {
	   	        		 						syncReason = 0;
	   	        		 						isUserPasswordDifferent = true;
	   	        		 					}
	   	        		 				} catch (Exception ex2) {
	   	        		 				}
	   	        		 			}
	   	        		 		}


	   	        		 		// A missing or non-numeric SecurityLevel throws here, and the
	   	        		 		// catch below then skips every later step of this block, including
	   	        		 		// the Users update.
	   	        		 		int secLevel = Integer.parseInt(r.get("SecurityLevel"));
	   	        		 		if (GlobalDataStore.securityLevel != secLevel) {
	   	        		 			GlobalDataStore.securityLevel = secLevel;
	   	        		 			isUserPasswordDifferent = true;
	   	        		 			syncReason = 1;
	   	        		 		}


	   	        		 		String siteGuid = r.get("DefaultSiteGuid");
	 	        		 		// A missing or empty DefaultSiteGuid is replaced by a fixed GUID,
	 	        		 		// so the comparison and the UPDATE below always receive a
	 	        		 		// non-empty value.
	 	        		 		if ((siteGuid == null) || (siteGuid.length() == 0)) {
	 	        		 			siteGuid = "00000000-0000-0000-0000-000000000000";
	 	        		 		}
	 			        		 	

		        		 		if (!GlobalDataStore.locationGuid.equals(siteGuid)) {
	   	        		 			GlobalDataStore.locationGuid = siteGuid;
	   	        		 			isUserPasswordDifferent = true;
	   	        		 			syncReason = 2;
    	        		 		}


		        		 		String statusID = r.get("UserStatusId");
		        		 		if ((statusID != null) && (statusID.length() > 0)) {
		         	        		// AccountStatus is reset to 0 whenever the server sends any
		         	        		// status and is set to 3 only for "3". When UserStatusId is
		         	        		// empty, the stored value is left as it was.
		         	        		SharedPreferences sharedPref = getSharedPreferences("CySyncPref", Context.MODE_PRIVATE);
		         		        	SharedPreferences.Editor editor = sharedPref.edit();
		         		        	editor.putInt("AccountStatus", 0);

		            				if (statusID.equalsIgnoreCase("3")) {
	   	        		 				accountActive = false;
	   	        		 				isUserPasswordDifferent = true;
	   	        		 				syncReason = 0;
	   	        		 				editor.putInt("AccountStatus", 3);
	   	        		 			}

		            				editor.commit();
		         		    	}

		        		 		
		        		 		if (pwdExpiresOn == null) {
		        		 			pwdExpiresOn = "";
		        		 		}
		        		 		
		        		 		// Builds the update of the user row with the server values. When
		        		 		// an email is present, this statement is replaced by the one
		        		 		// below, so only one UPDATE runs.
		        		 		sql = "UPDATE Users SET LastSynchronised = '" + devLastSynchronised + "'";
		        		 		// escapeOrNull doubles single quotes. When pwd is null the
		        		 		// concatenation writes the text null between the quotes.
		        		 		sql = sql + ", Password = '" + escapeOrNull(pwd) + "'";
		        		 		sql = sql + ", PasswordExpiresOn = '" + pwdExpiresOn + "'";
		        		 		sql = sql + ", LocationGuid = '" + siteGuid + "'";
		        		 		sql = sql + ", SecurityLevel = " + secLevel;
		        		 		sql = sql + " WHERE UserGuid = '" + GlobalDataStore.userGuid + "';";
	
		        		 		String email = r.get("Email");
		        		 		// With an email, the statement is rebuilt with the Email column
		        		 		// added. The rest of the columns match the statement above.
		        		 		if ((email != null) && (email.length() > 0)) {
	    	        		 		sql = "UPDATE Users SET LastSynchronised = '" + devLastSynchronised + "'";
	    	        		 		sql = sql + ", Password = '" + escapeOrNull(pwd) + "'"; 
	    	        		 		sql = sql + ", PasswordExpiresOn = '" + pwdExpiresOn + "'";
	    	        		 		sql = sql +", Email = '" + escapeOrNull(email) + "'";
	    	        		 		sql = sql + ", LocationGuid = '" + siteGuid + "'";
	    	        		 		sql = sql + ", SecurityLevel = " + secLevel;
	    	        		 		sql = sql + " WHERE UserGuid = '" + GlobalDataStore.userGuid + "';";
		        		 		}

		        		 		GlobalDataStore.database.executeUpdate(sql);
		        		 	
		        		 		// DeviceLocked and Password2 are written only when the server sent
		        		 		// a lock status. The global deviceLocked flag is updated at the
		        		 		// same time, and downloadNewVersion falls back to it for the
		        		 		// launcher.
		        		 		if ((lockedStatus != null) && (lockedStatus.length() > 0)) {
		        		 			GlobalDataStore.deviceLocked = Boolean.parseBoolean(lockedStatus);

		        		 			sql = "UPDATE Users SET DeviceLocked = '" + lockedStatus + "', Password2 = '" + escapeOrNull(password2) + "' ";
			        		 		sql = sql + " WHERE UserGuid = '" + GlobalDataStore.userGuid + "';";
			        		 	
			        		 		GlobalDataStore.database.executeUpdate(sql);
		        		 		}
		        			}
		        		} catch (Exception ex1) {
		        			ex1.printStackTrace();
		        		}
		        		
		        		String version;
						try {
							// This reads the version of this app's own package. If the package
							// lookup fails, an empty version string is reported to the server.
							PackageInfo info = activity.getPackageManager().getPackageInfo(CySync.this.getApplicationContext().getPackageName(), PackageManager.GET_META_DATA);
				        	version = info.versionName;
						} catch (PackageManager.NameNotFoundException e) {
							e.printStackTrace();
							version = "";
						}

						// syncStartTime was set on startSync's worker thread, so the duration
						// covers the time from the start of the session sync until this
						// completion.
						syncEndTime = Calendar.getInstance();
	  
						long difference = syncEndTime.getTimeInMillis() - syncStartTime.getTimeInMillis();
						Calendar calTime = Calendar.getInstance();
						calTime.set(Calendar.HOUR, 0);
						calTime.set(Calendar.MINUTE, 0);
						calTime.set(Calendar.SECOND, 0);
						calTime.set(Calendar.MILLISECOND, 0);
						calTime.setTimeInMillis(difference);
		
						// Formats the elapsed milliseconds as minutes and seconds in GMT, so no
						// time-zone offset is added; for example, 125000 ms gives "02:05". There
						// is no hour field, so 3725000 ms also shows as "02:05".
						DateFormat format = new SimpleDateFormat("mm:ss", Locale.getDefault());
						format.setTimeZone(TimeZone.getTimeZone("GMT"));
		 
						String syncDuration = format.format(new Date(difference)); 
						syncFinishText = "Sync time: " + syncDuration;
						
						if (wrongDateTime) {
							syncFinishText += "\n\nPlease check the device date and time, they look wrong.";
						}
						
						//Update Reset Status
						SharedPreferences sharedPref = getSharedPreferences("ZalvevelDEVICE", Context.MODE_PRIVATE);
						// deviceResetStatus is put into the usage text below and then cleared
						// here, so each nonzero value is reported only once.
						int resetStatus = sharedPref.getInt("deviceResetStatus", 0);
						if (resetStatus != 0) {
							SharedPreferences.Editor ed = sharedPref.edit();
							ed.putInt("deviceResetStatus", 0);
							ed.apply();
						}
						
						//Update last sync date time online
						requestParams = new RequestParams();
						requestParams.add("UserId", GlobalDataStore.userGuid);
						requestParams.add("DeviceId", GlobalDataStore.deviceUuid);
						requestParams.add("LastSynchronised", devLastSynchronised);
						// The usage text packs the user name, the lock flag, the data usage, the
						// usage summary and the reset status, separated by "#" marks.
						requestParams.add("Usage", " User: " + GlobalDataStore.userName + " LockDown: " + GlobalDataStore.lockDown + " DataUsage: #" + GlobalDataStore.getDataUsage(activity) + "#" + GlobalDataStore.getUsageSummary() + "#" + resetStatus);
						requestParams.add("Version", version);
						requestParams.add("Duration", syncDuration);
						
						if (!GlobalDataStore.syncLoggingDisabled) {
							GlobalDataStore.webService.invoke("UpdateLastSynchronisedN2", requestParams);
						}
						       
						// SyncDuration is what loadLastSyncData shows under the last sync date the
						// next time this screen opens.
						sharedPref = getSharedPreferences("CySyncPref", Context.MODE_PRIVATE);
				        SharedPreferences.Editor ed = sharedPref.edit();
				        ed.putString("SyncDuration", syncDuration);
				        ed.commit();

				        // These three calls run only when no DatabaseException was thrown earlier
				        // in this block. A database error skips them along with the online report
				        // and the preference writes.
				        GlobalDataStore.onSyncCompleted(activity);
				        GlobalDataStore.reloadSettings(activity);
				        GlobalDataStore.resetSyncState();
		            } catch (CypDatabase.DatabaseException dbe) {
		               dbe.printStackTrace();
		            }

		            // The value is copied to a final local so the dialog listener below can read
		            // it after this case returns.
		            final boolean isDateTimeWrong = wrongDateTime;
		            GlobalDataStore.syncActive = Boolean.FALSE;

		            // In the pendingCount 999 mode, the activity finishes with result 999 and
		            // shows no dialog at all.
		            if (GlobalDataStore.pendingCount == 999) {
		            	setResult(999);
		      			activity.finish();
		            } else {
		            	//Verify system cash for bacs inspection
		            	if (GlobalDataStore.cashCollection && (GlobalDataStore.cashSessionId.length() > 0) && (!GlobalDataStore.syncFailed)) {
		            		RequestParams requestParams = new RequestParams();
		            		requestParams.add("RecordId", GlobalDataStore.cashSessionId);
			            	String response = GlobalDataStore.webService.invoke("CheckCashSessionTotal", requestParams);
			            	
			            	if (response.equalsIgnoreCase("ok")) {
				            	try {
				            		// Marks the local session as status 1 and clears the session
				            		// globals. A database error here skips the dialog, so the
				            		// activity stays open with okButton disabled.
				            		String sql = "UPDATE CashCollectSessions SET StatusId = 1 WHERE Rec_Id = '" + GlobalDataStore.cashSessionId + "'";
				            		GlobalDataStore.database.execute(sql);
									
				            		GlobalDataStore.syncActive = false;
				            		GlobalDataStore.cashSessionId = "";
				            		GlobalDataStore.cashSessionOpen = false;   
					      			
					      			AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
									dialog.setTitle(R.string.msgInspectionCloseDlgTitle);
									
									dialog.setMessage(R.string.msgCalculateCashOK);						
									dialog.setPositiveButton(R.string.cbOK,
										new DialogInterface.OnClickListener() {
										          @Override
										          public void onClick(DialogInterface dialog, int which) {
										        	// Both cash outcomes finish with result 12. Only the
										        	// message differs between them.
										        	setResult(12);
										      		activity.finish();							  	                 
									        	  }});	
									
									if (!activity.isFinishing()){
										dialog.show();
									}
				            	} catch (CypDatabase.DatabaseException ex1) {
				            	}
			            	} else {
			            		AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
								dialog.setTitle(R.string.msgInspectionCloseDlgTitle);
								
								dialog.setMessage(R.string.msgCalculateCashNotOK);						
								dialog.setPositiveButton(R.string.cbOK,
									new DialogInterface.OnClickListener() {
									          @Override
									          public void onClick(DialogInterface dialog, int which) {
									        	  setResult(12);
									        	  activity.finish();
								        	  }});	
								
								if (!activity.isFinishing()){
									dialog.show();
								}
			            	}
		            	} else {
		            		AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
			            	dialog.setIcon(0);
				            dialog.setCancelable(false);
				            dialog.setTitle(R.string.msgRegistrationDlgTitle);	
				            
				            // Result 12 is set before any dialog, so every way of finishing below
				            // reports 12. The only exception is the syncReason 0 branch, which
				            // overwrites it with 999 through syncActivity, the instance that
				            // onCreate stored.
				            setResult(12);
				            // The user-details dialog is shown even during an auto sync. The other
				            // summary below is skipped for successful auto syncs.
				            if (isUserPasswordDifferent) {
				            	syncFinishText += "\n\n" + getString(R.string.msgSyncUserDetailsChanged);
				            	if (!accountActive) {
				            		syncFinishText += "\n\nYour account is not active";
				            	}
				            	
				            	dialog.setMessage(syncFinishText);	 
				            	dialog.setPositiveButton(R.string.cbOK,
				            			new DialogInterface.OnClickListener() {
				            		public void onClick(DialogInterface dialog, int which) {
				            			// After a failed sync, OK only re-enables the button so
				            			// the user can try again, and the activity stays open.
				            			if (GlobalDataStore.syncFailed) {
				            				okButton.setEnabled(true);
				            			} else {
				            			
				            				try {
												PackageInfo info = activity.getPackageManager().getPackageInfo(CySync.this.getApplicationContext().getPackageName(), PackageManager.GET_META_DATA);
									        	String version = info.versionName;
									        	
									        	SharedPreferences sharedPref = getSharedPreferences("CySyncPref", Context.MODE_PRIVATE);
										        SharedPreferences.Editor ed = sharedPref.edit();
										        // The version is stored without dots; for example,
										        // "2.3.1" becomes "231". This is the form the
										        // auto-sync prefix comparison reads.
										        ed.putString("OldVersion", version.replace(".", ""));
										        ed.commit();
												} catch (Exception e) {
												}
				            				
					            			// Reason 0 (password changed or expired, or account
					            			// inactive) returns 999 to the caller and puts the
					            			// store into the 999 mode. Reasons 1 and 2 start
					            			// cyMain instead, with the reason in the "status"
					            			// extra.
					            			if (syncReason == 0) {
					            				GlobalDataStore.syncActivity.setResult(999);
					            				GlobalDataStore.pendingCount = 999; 
					            				GlobalDataStore.syncActivity.finish();
					                		} else {
					                			Intent intent = new Intent(CySync.this.getApplicationContext(), cyMain.class);
					                			intent.putExtra("status", syncReason);
					                			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
												intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
												startActivity(intent);
					                		}
				            			}
				            		}
				            	});
				            	
				            	if (!activity.isFinishing()){
									dialog.show();
								}
				            } else {
				            	// A failed sync gets a different title and a retry hint. Its OK
				            	// button re-enables okButton instead of closing the activity.
				            	if (GlobalDataStore.syncFailed) {
				            		dialog.setTitle(R.string.msgSyncProductListDlgTitle);
				            		syncFinishText += "\n\nPlease try again";
				            	}
				            	
				            	dialog.setMessage(syncFinishText);
				            	dialog.setPositiveButton(R.string.cbOK,
				            			new DialogInterface.OnClickListener() {
				            		public void onClick(DialogInterface dialog, int which) {
				            			if (GlobalDataStore.syncFailed) {
				            				okButton.setEnabled(true);
				            			} else {
				            				
				            				try {
												PackageInfo info = activity.getPackageManager().getPackageInfo(CySync.this.getApplicationContext().getPackageName(), PackageManager.GET_META_DATA);
									        	String version = info.versionName;
									        	
									        	SharedPreferences sharedPref = getSharedPreferences("CySyncPref", Context.MODE_PRIVATE);
										        SharedPreferences.Editor ed = sharedPref.edit();
										        ed.putString("OldVersion", version.replace(".", ""));
										        ed.commit();
												} catch (Exception e) {
												}
				        					
					            			activity.finish();
					            			
					            			// The date settings screen is opened after finish(),
					            			// so the user lands there instead of returning to the
					            			// caller.
					            			if (isDateTimeWrong) {
					            				//Open android date and time settings
					            				Intent timeSync = new Intent(Settings.ACTION_DATE_SETTINGS);
					            		    	startActivity(timeSync);
					            			}
				            			}
				            		}
				            	});
				            	
				            	// Manual syncs always show the summary. A successful auto sync
				            	// skips it and may show only the update dialog.
				            	if (!autoSync) {
			            			if (!activity.isFinishing()){
										dialog.show();
									}
			            		} else {
			            			if (GlobalDataStore.syncFailed) {
			            				if (!activity.isFinishing()){
											dialog.show();
										}
			            			} else {
			            				String versionOld = "";
			            				String versionCurrent = "";
	
			            			    try {
			            			    	PackageInfo info = activity.getPackageManager().getPackageInfo(CySync.this.getApplicationContext().getPackageName(), PackageManager.GET_META_DATA);
											SharedPreferences sharedPref = getSharedPreferences("CySyncPref", Context.MODE_PRIVATE);
				            				// OldVersion is read before it is overwritten with the
				            				// installed version. The comparison therefore uses the
				            				// value saved by an earlier sync or by
				            				// downloadNewVersion.
				            				versionOld = sharedPref.getString("OldVersion", "");
				            					
				            				try {
				            					versionCurrent = sharedPref.getString("CurrentVersion", "");
				            					SharedPreferences.Editor ed = sharedPref.edit();
				            					ed.putString("OldVersion", info.versionName.replace(".", ""));
								        		ed.commit();
				            				} catch (Exception e) { 
				            				}
										} catch (Exception e) {
										}
			            			    
			            			    // Only the first two digits of the versions are compared
			            			    String versionOldPrefix = versionOld.length() > 1 ? versionOld.substring(0, 2) : "";
			            			    String versionCurrentPrefix = versionCurrent.length() > 1 ? versionCurrent.substring(0, 2) : "";
		            					
		            					// For example, an old version of "231" and a current
		            					// version of "240" give the prefixes "23" and "24", which
		            					// differ, so an update is reported. Values shorter than
		            					// two characters give an empty prefix, and two empty
		            					// prefixes count as equal.
		            					boolean update = !versionOldPrefix.equalsIgnoreCase(versionCurrentPrefix);
		 
		            					// The update dialog's only button dismisses it and
		            					// finishes the activity. No download or install is started
		            					// from here.
		            					if (update && !GlobalDataStore.updateDialogDisabled) {
	            							AlertDialog alertDialog;
	            							alertDialog = new AlertDialog.Builder(CySync.this).create();
	            							alertDialog.setTitle(CySync.this.getString(R.string.lblNewUpdateAvailable));
	            							alertDialog.setMessage(CySync.this.getString(R.string.lblLauncherNewUpdate));

	            							alertDialog.setButton(AlertDialog.BUTTON_POSITIVE,CySync.this.getString(R.string.lblUpdate),
	            									new DialogInterface.OnClickListener() {
	            										public void onClick(DialogInterface dialog, int which) {
	            											dialog.dismiss();
				    	        							activity.finish();
	            										}
	            									});
	            							if (!activity.isFinishing()){
	            								alertDialog.show();
	            							}
		            					} else {
		            						CySync.this.activity.finish();
		            					}
			            			}
			            		}
				            }
		            	}
		            }

		            // Cleared at the end of every case 3, including after a database error or a
		            // 999 finish, so a pending pre-sync task runs at most once per completed sync.
		            GlobalDataStore.preSyncTaskPending = Boolean.FALSE;
	            	break;
	            // Case 4 handles a stop that was requested from the back-key dialog or found by
	            // startSync or by case 0/1.
	            case 4 :
	            	hideProgressHandler.sendEmptyMessage(0);
	            	
	            	try {
	            		// Marks the logged row as stopped with StatusId 3. Rec_Status -1 becomes 4
	            		// and any other value is kept. Nothing is written when sync logging is
	            		// disabled.
	            		String sql = "UPDATE SyncHistory SET Issue = 'Sync Stopped', StatusId = 3, Rec_Status = CASE WHEN Rec_Status = -1 THEN 4 ELSE Rec_Status END  WHERE SyncHistoryGuid = '" +  GlobalDataStore.syncHistoryGuid + "'";
						if (!GlobalDataStore.syncLoggingDisabled) {
							GlobalDataStore.database.execute(sql);
						}
						Log.v(LOG_TAG,"Stopped");
					} catch (Exception ex1) {
					}
	            	
	            	if (GlobalDataStore.pendingCount == 999) {
	            		setResult(999);
	            		activity.finish();
	            	} else {
		            	if (!autoSync) {
		            		AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
			            	dialog.setIcon(0);
			            	dialog.setTitle(R.string.msgSyncStopped);
			            	dialog.setMessage(R.string.msgSyncStopped);
			            	dialog.setPositiveButton(R.string.cbOK,
			            			new DialogInterface.OnClickListener() {
			            		public void onClick(DialogInterface dialog, int which) {
			            			okButton.setEnabled(true);
			            		}
			            	});
			            	
			            	if (!activity.isFinishing()){
				            	dialog.show();
			            	}
			            	
		            	} else {
		            		// Auto syncs that do not complete return 14 when
		            		// CyMRegStdYear.btConnected is set and 13 otherwise. The same rule is
		            		// used in case 30 and in runSync's no-internet path.
		            		if (CyMRegStdYear.btConnected) {
		            			setResult(14);
		            		} else {
		            			setResult(13);
		            		}
	        				activity.finish();
		            	}
	            	}
	                break;
	                
                // Case 12 is sent when checkForResetConfig reported that the server wants a reset.
                // cyMain starts with resetStatus 3, and finishAffinity closes this activity and
                // the ones below it in the same task.
                case 12 :
                	hideDownloadHandler.sendEmptyMessage(0);
                	hideProgressHandler.sendEmptyMessage(0);
                	
                	GlobalDataStore.restartRequired = Boolean.TRUE;
               	    Intent intent = new Intent(CySync.this.getApplicationContext(), cyMain.class);
               	    intent.putExtra("resetTabAutomatically", true);
               	    intent.putExtra("resetStatus", 3);
               	    startActivity(intent);
               	    CySync.this.finishAffinity();
               	    break;
	                
               // Case 14 comes from the local resetPending flag and uses resetStatus 4. It does
               // not hide the dialogs; onDestroy dismisses any that are still showing.
               case 14 :
            	   GlobalDataStore.restartRequired = Boolean.TRUE;
               	   Intent intentSettings = new Intent(CySync.this.getApplicationContext(), cyMain.class);
               	   intentSettings.putExtra("resetTabAutomatically", true);
               	   intentSettings.putExtra("resetStatus", 4);
               	   startActivity(intentSettings);
               	   CySync.this.finishAffinity();
               	   break;
                
	              	
	            // The braces give this case its own scope, so its local dialog variable does not
	            // clash with the ones in the other cases.
	            case 13 : {
	        		hideDownloadHandler.sendEmptyMessage(0);
	        		hideProgressHandler.sendEmptyMessage(0);
	        		
		            AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
				    dialog.setIcon(0);
				    dialog.setTitle(R.string.msgSyncFailedTitle);
				    dialog.setMessage(R.string.msgLoginFailed);
				    dialog.setPositiveButton(R.string.cbOK,
				    	new DialogInterface.OnClickListener() {
				            public void onClick(DialogInterface dialog, int which) {
				            	Log.v(LOG_TAG,"Login again");
				            	
				            	// OK stops background work, cancels all notifications and stops
				            	// MessageService, then returns result 10. Case 10 also returns 10.
				            	GlobalDataStore.stopBackgroundWork();
				            	
				            	NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				        		notificationManager.cancelAll();
				            	
				            	CySync.this.stopService(new Intent(CySync.this, MessageService.class));
				            	
				            	CySync.this.setResult(10);
		            			activity.finish();
				            }});	
				   
				    if (!activity.isFinishing()){
				    	dialog.show();
			    	}
				    break;
	            }
	                
	            // Case 10 follows a completed download in checkForUpdates. The APK sits at the
	            // same file path that the download wrote, and the installer is opened on it.
	            case 10 :
	            	hideDownloadHandler.sendEmptyMessage(0);
	            	hideProgressHandler.sendEmptyMessage(0);
	            	
		            File file = new File(GlobalDataStore.syncActivity.getExternalFilesDir("/ZalvevelData/ExternalApps/"), "com.zalvevel.apk");
					    
					Intent installIntent = new Intent(Intent.ACTION_VIEW);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
						Uri apkURI = FileProvider.getUriForFile( activity, activity.getApplicationContext().getPackageName() + ".provider", file);
						installIntent.setDataAndType(apkURI, "application/vnd.android.package-archive");
						installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					} else {
						installIntent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
					}
					
					startActivity(installIntent);
					CySync.this.setResult(10);
	    			activity.finish();
	                break;
	                
	            // Case 30 is reached when both session attempts failed or timed out, as decided in
	            // case 0/1.
	            case 30 :
	                	hideProgressHandler.sendEmptyMessage(0);
	                	
	                	try {
	                		// The same issue text is written for a timeout and for a plain
	                		// failure. Only the dialog message tells the two apart.
	                		String sql = "UPDATE SyncHistory SET Issue = 'Failed - timed out'  WHERE SyncHistoryGuid = '" +  GlobalDataStore.syncHistoryGuid + "'";
					
	                		if (!GlobalDataStore.syncLoggingDisabled) {
	                			GlobalDataStore.database.execute(sql);
							}
						} catch (Exception ex1) {
						}
	                	
		            	if (GlobalDataStore.pendingCount == 999) {
		                	setResult(999);
		            		activity.finish();
		                } else if (!autoSync) {
		                	final AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
			            	dialog.setIcon(0);
			            	dialog.setTitle(R.string.msgSyncFailedTitle);
			            	dialog.setMessage("Sync failed \nPlease try again later");
			            	
			            	if (GlobalDataStore.syncTimedOut) {
			            		dialog.setMessage("Sync failed \nConnection timed out \nPlease try again later");
			            	}
				            	
				            dialog.setPositiveButton(R.string.cbRetry,new DialogInterface.OnClickListener() {
				            	public void onClick(DialogInterface dialog, int which) {
				            		// Retry goes through runSync again, so location, network state
				            		// and a possible new SyncHistory row are gathered as on the
				            		// first attempt.
				            		runSync();
				            	}});
				            		
				            dialog.setNegativeButton(R.string.cbCancel,new DialogInterface.OnClickListener() {
				            	public void onClick(DialogInterface dialog, int which) {
				            		okButton.setEnabled(true);
				            		// Cancel clears both failure flags, so the next OK tap starts
				            		// from a clean state instead of going straight to case 30.
				            		GlobalDataStore.syncTimedOut = false;
				            		GlobalDataStore.syncFailed = false;
				            	}});
				            	
				            // The dialog is created and shown before its views are looked up,
				            // because AlertDialog builds its content views only when it is shown.
				            final Dialog alert = dialog.create();
				            	
				            if (!activity.isFinishing()){
				            	alert.show();
				            }	
				   
				            //Customize alert messages
				            TextView messageView = alert.findViewById(android.R.id.message);
				            messageView.setTextSize(30);
				            messageView.setTextColor(Color.RED);
				            	
				            TextView positiveButton = alert.findViewById(android.R.id.button1);
				            positiveButton.setTextSize(30);
				            	
				            TextView negativeButton = alert.findViewById(android.R.id.button2);
				            negativeButton.setTextSize(30);
				            
			            	Vibrator v = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
			            	// The pattern alternates off and on times in milliseconds: no wait,
			            	// buzz 100, pause 200, buzz 200, and so on.
			            	long[] pattern = {0,100,200,200,100,300,100,200,100};
			
			            	// -1 plays the pattern once without repeating
			            	v.vibrate(pattern, -1);
			                    
							try {
								// A missing or failing notification sound is ignored, so it cannot
								// interrupt the failure handling.
								Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
								Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notificationSound);
								r.play();				 
							} catch (Exception e) {
							}	
						} else {
							if (CyMRegStdYear.btConnected){
								setResult(14);
							} else {
								setResult(13);
							}
			            	activity.finish();
						}
			            break;
            
			  // Case 111 is the launcher check ending without an install: either no update was
			  // needed or the check timed out. The same checkForUpdates is then run for "sqm", and
			  // its result comes back here as 0 or 1.
			  case 111 :
				  	if (module.length() > 0) {
    						String appUrl = ANDROID_BASE_URL;
        					// A database name containing "_dev" selects the development base URL
        					// for the download. The same rule is used in startSync and in case
        					// 112.
        					if (GlobalDataStore.databaseName.contains("_dev")) {
        						appUrl = ANDROID_BASE_URL_DEV;
        					}
        					checkForUpdates(appUrl, "sqm");
        				}
	           		 break;
	           	 // Case 112 is an IO failure of the launcher check. The sync still goes on to the
	           	 // SQM check, exactly as in case 111.
	           	 case 112 :
	           		 	if (module.length() > 0) {
	           		 		String appUrl = ANDROID_BASE_URL;
							if (GlobalDataStore.databaseName.contains("_dev")) {
							   appUrl = ANDROID_BASE_URL_DEV;
							}
							checkForUpdates(appUrl, "sqm");
	           		 	}
	           		 	break;
        	}
    	}
    };
  
    /**
     * Posted from checkForUpdates' worker thread just before a download. The dialog is switched to
     * a horizontal bar and made non-cancelable so the download cannot be dismissed halfway.
     */
    public Handler showDownloadHandler  = new Handler(Looper.getMainLooper()) { 
	   	@Override
	    public void handleMessage(Message msg) {
    		Logger.log("CySync hShowDownloadProgress");
    		downloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            downloadDialog.setMessage(getString(R.string.msgDownloadNewSoftware));
            downloadDialog.setCancelable(false);
            
            if (!activity.isFinishing()){
            	downloadDialog.show();
            }	
	  	}
    };
	
	
    private static final String LOG_TAG = "ZalvevelSQM";
    private static final String ANDROID_BASE_URL = "https://app.sync-host.example/androidsync/android/";
    private static final String ANDROID_BASE_URL_DEV = "https://app-testing.sync-host.example/androidsync/android/";
    private ProgressDialog progressDialog = null;
    private ProgressDialog downloadDialog = null;
    /**
     * True from startSync until hideProgressHandler runs. While it is true, onKeyDown swallows the
     * back key.
     */
    private Boolean syncRunning = false;
    private String syncTitle;
    private Activity activity;
    /**
     * Set on startSync's worker thread (or by the image button) and read on the main thread to
     * compute the sync time.
     */
    private Calendar syncStartTime = null;
    private Calendar syncEndTime = null;
    /**
     * Disabled while a sync runs. It is re-enabled only by the stop dialog, the failure dialogs,
     * the comment warning and the no-internet path.
     */
    private Button okButton = null;
    private Spinner firstSpinner;
  	private Spinner secondSpinner;
    private String selectedSecondItem;
    /**
     * Taken from the "AutoSync" intent extra. When true, a successful sync finishes without the
     * summary dialog, and a failure or stop finishes with result 13 or 14.
     */
    private boolean autoSync = false;
    boolean accountActive = true;
	/**
	 * Chosen in case 3 and read later by the OK listener of the user-details dialog: 0 gives
	 * result 999, while 1 and 2 start cyMain with that status.
	 */
	int syncReason = 0;
    
    /**
     * Stops background work and MessageService before syncing, resets the flavour choice, and then
     * runs the session sync on a worker thread. The worker ends by posting one status to
     * syncContinueHandler (4, 14, 12 or a version check) or, on an exception, only closes the
     * progress dialog.
     */
    private void startSync() {
    	Logger.log("CySync StartSync");
    	
    	GlobalDataStore.stopBackgroundWork();
  				
    	stopService(new Intent(CySync.this, MessageService.class));
		
    	// The flavour filter and selection are reset both in memory and in CySyncPref, so a stored
    	// selection of -1 matches the globals after the sync.
    	GlobalDataStore.flavourFilter = " F1 = 'true' ";
		GlobalDataStore.selectedFlavour = -1;
		GlobalDataStore.flavourSelected = Boolean.FALSE;
		
		//Reset selected flavour if selected
		SharedPreferences sharedPref = getSharedPreferences("CySyncPref", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putInt("SelectedFlavour", -1);
		editor.commit();
        
    	if (CommonUtils.isOnline(activity)) {
        	progressDialog.setMessage(syncTitle);
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            if (!activity.isFinishing()){
            	progressDialog.show();
            }
            
            // The stop flag is cleared here, so a stop left over from an earlier run cannot end
            // this one at once.
            syncRunning = Boolean.TRUE;
            GlobalDataStore.stopSyncRequested = Boolean.FALSE;
            final Thread thread = new Thread(new Runnable() {
            	public void run() {
            		try {
            			// Read by case 3 to compute the sync time.
            			syncStartTime = Calendar.getInstance();
            			
            			Message msg = messageHandler.obtainMessage();
            			Bundle b = new Bundle();
            			b.putString("Message", CySync.this.getString(R.string.msgPleaseWait)); 
            			msg.setData(b);
            			messageHandler.sendMessage(msg);
            			
            			GlobalDataStore.clearSyncTimestamps(CySync.this.getApplicationContext());
            			
            			GlobalDataStore.updateUserTimestamps();
            			
            			// syncSessions runs twice, first with its first flag false and then true.
            			// Progress text is reported through messageHandler.
            			GlobalDataStore.syncSessions(messageHandler, false, false);
			
            			GlobalDataStore.syncSessions(messageHandler, true, false);
            				
            			// There is exactly one retry: the flags are cleared and both passes run
            			// again, and the " 1" suffix on the text marks the second attempt. If that
            			// attempt fails too, the flags stay set and case 0/1 later routes to
            			// failure 30.
            			if (GlobalDataStore.syncTimedOut || GlobalDataStore.syncFailed) {
            				//Call sync again when it failed or timed out
            				msg = messageHandler.obtainMessage();
    	    				b = new Bundle();
    	    				b.putString("Message", CySync.this.getString(R.string.msgPleaseWait) + " 1"); 
    	    				msg.setData(b);
    	    				messageHandler.sendMessage(msg);
            				
    	    				GlobalDataStore.syncTimedOut = false;
    	    				GlobalDataStore.syncFailed = false;
    	    						    				
    	    				GlobalDataStore.syncSessions(messageHandler, false, false);
    	    						
    	    				GlobalDataStore.syncSessions(messageHandler, true, false);
                		}

            			// The order of checks matters: a stop (4) beats the local reset flag (14),
            			// which beats a server reset (12). Only when none of these applies does
            			// the update check run.
            			if (GlobalDataStore.stopSyncRequested) {
            				msg = syncContinueHandler.obtainMessage();
            				b = new Bundle();
            				b.putString("Status", "Stopped");
            				b.putInt("StatusID", 4);
            				msg.setData(b);
            				syncContinueHandler.sendMessage(msg);
            			} else {
            				//Reset SQM
            				if (GlobalDataStore.resetPending) {
            					// resetPending is cleared before posting, so the reset is
            					// requested only once even if this sync is started again.
            					GlobalDataStore.resetPending = false;
            					
            					Message msg14 = syncContinueHandler.obtainMessage();
                            	Bundle b14 = new Bundle();
                            	b14.putString("Status", "Reset");
			                  
			                	b14.putInt("StatusID", 14);
			                  	msg14.setData(b14);
			                  	syncContinueHandler.sendMessage(msg14);
            				} else if (checkForResetConfig()) {
            					//Check if device needs to be reset
            						Message msgReset = syncContinueHandler.obtainMessage();
            						b = new Bundle();
            						b.putString("Status", "Reset");
            						b.putInt("StatusID", 12);
            						msgReset.setData(b);
            						syncContinueHandler.sendMessage(msgReset);
            				} else {
            					if (GlobalDataStore.preSyncTaskPending) {
            						GlobalDataStore.runPreSyncTask();
            					}	
				
            					//Start checking for new version
            					msg = messageHandler.obtainMessage();
            					b = new Bundle();
            					b.putString("Message", CySync.this.getString(R.string.msgDownloadingLatestSoftwareVersion)); 
            					msg.setData(b);
            					messageHandler.sendMessage(msg);
            						
            					String appUrl = ANDROID_BASE_URL;
            					if (GlobalDataStore.databaseName.contains("_dev")) {
            						appUrl = ANDROID_BASE_URL_DEV;
            					}
            					// The launcher is checked first. Its result (111 or 112) starts
            					// the SQM check in syncContinueHandler, and that result (0 or 1)
            					// starts syncAllData.
            					checkForUpdates(appUrl, "launcher");
            				}
                		}
            		} catch (Exception ex) {
            			ex.printStackTrace();
            			// An unexpected exception only closes the progress dialog. No status is
            			// posted, so the rest of the state machine does not run for this sync.
            			hideProgressHandler.sendEmptyMessage(0);
            		}
            	}
            });
            		
            try
            {
            	// The button is disabled before the thread starts, so a second tap cannot start a
            	// parallel sync.
            	okButton.setEnabled(false);
            	thread.setName("StartSync");
            	thread.start();
            } catch (Exception e) {
            }
        } else {
    	AlertDialog.Builder dialog = new AlertDialog.Builder(CySync.this);
        dialog.setTitle(R.string.msgNoInternetTitle);
        dialog.setMessage(R.string.msgNoInternet);
        dialog.setPositiveButton(R.string.cbOK,
         new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {	 
            }
          });	
        if (!activity.isFinishing()){
        	dialog.show();
        }
      }
    }
    
    /**
     * Gathers location, phone and network details, logs a SyncHistory row, and then checks whether
     * a comment is mandatory before calling startSync. When offline, it marks the row "No
     * Internet" and ends the way the auto or manual mode requires.
     */
    private void runSync() {
    	Logger.log("CySync Sync");
    	
    	GpsTracker gps = new GpsTracker(CySync.this);
    	
    	String sLatitude = "";
    	String sLongitude = "";
    			
    	if (gps.canGetLocation()) {
    		double latitude = gps.getLatitude();
    		sLatitude = String.valueOf(latitude);
    		// Coordinates are cut to their first 20 characters of text; shorter values are kept
    		// whole.
    		if (sLatitude.length() > 20) {
    			sLatitude = sLatitude.substring(0, 20);
    		}
    		
    		double longitude = gps.getLongitude();
    		sLongitude = String.valueOf(longitude);
    		if (sLongitude.length() > 20) {
    			sLongitude = sLongitude.substring(0, 20);
    		}
    		
    		Log.v(LOG_TAG,"Your Location is - \nLat: " + latitude + "\nLong: " + longitude);
    	}
    	
    	try {
    		Calendar cal = Calendar.getInstance();
    		
    		TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
    		String phoneNumber = "";
    		String IMEI = "";
    		String uniqueID="";
    		// Phone details are read only with READ_PHONE_STATE granted. Without it, they stay
    		// empty strings in the log row.
    		if (ContextCompat.checkSelfPermission(this,  android.Manifest.permission.READ_PHONE_STATE) ==
          	        PackageManager.PERMISSION_GRANTED) {
    			try {
    				phoneNumber = tm.getLine1Number();
       			
    				// Device and SIM ids are only read when the phone number could be read
    				try {
    					IMEI = tm.getDeviceId();
    					uniqueID = tm.getSimSerialNumber();
    				} catch (Exception ex) {
    				}
    			} catch (Exception ex) {
    			}
    		}
       			
    		try {
    			ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
    			NetworkInfo netInfo = cm.getActiveNetworkInfo();
    			// wifiConnected is set to true only on a connected WIFI network and to false only
    			// on a connected MOBILE one. For any other network or no network it keeps its
    			// earlier value.
    			if (netInfo != null && netInfo.isConnectedOrConnecting()) {
    				if (netInfo.getTypeName().equalsIgnoreCase("WIFI")) {
    					if (netInfo.isConnected()) {
    						GlobalDataStore.wifiConnected = true;
    					}
    				}

    				if (netInfo.getTypeName().equalsIgnoreCase("MOBILE")) {
    					if (netInfo.isConnected()) {
    						GlobalDataStore.wifiConnected = false;
    					}
    				}
    			}
    		} catch (Exception ex) {
    			Log.v(LOG_TAG, "Sync - " + ex.getMessage());
			}

       		
       		// The log timestamp uses this pattern with a numeric zone offset. The same formatter
       		// parses TimeSync below, so both sides must keep this pattern.
       		SimpleDateFormat iso8601Format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
			iso8601Format.setTimeZone(TimeZone.getTimeZone("Europe/London"));
			
       		String LogDate = iso8601Format.format(cal.getTime());
       		
       		
       		Boolean bAddSyncLog = true;
       		// The duplicate check applies only when offline. Online syncs always try to insert a
       		// new row.
       		if (!CommonUtils.isOnline(activity)) {
       			//No internet connection, verify if already one log for last 30 seconds
       			ArrayList<Row> al = GlobalDataStore.database.query("Select StatusId, TimeSync from SyncHistory Order by TimeSync DESC limit 1");
       			if (!al.isEmpty()) {
       				// StatusId 4 is the value this method writes for "No Internet". For example,
       				// if the last such row was at 10:00:05 and it is now 10:00:20, 15000 < 30000
       				// and no row is added. The update below then marks the earlier row again,
       				// provided syncHistoryGuid still holds its GUID.
       				if (Integer.parseInt(al.get(0).getValue("StatusId")) == 4) {
       					Date lastSyncTime = iso8601Format.parse(al.get(0).getValue("TimeSync"));
       					Date logTime = iso8601Format.parse(LogDate);
       					long miliSecDiff = logTime.getTime() - lastSyncTime.getTime();
       					if (miliSecDiff < (30 * 1000)) {
           					bAddSyncLog = false;
           				}
       				}
       			}	
       		}

       		if (bAddSyncLog) {
       			// A new GUID is taken only when a row is inserted. The stop, timeout and
       			// no-internet updates all target the row through this value.
       			GlobalDataStore.syncHistoryGuid = UUID.randomUUID().toString();
       			
       			String device = "SQM-" + GlobalDataStore.supportedFlavour;
       			// The row starts as StatusId 1 with the issue 'Failed'. Later steps rewrite the
       			// issue and status for a stop, a timeout or no internet.
       			String sql = "INSERT INTO SyncHistory (SyncHistoryGuid, Rec_Id, Rec_Status, ModifiedOn, TimeSync, DeviceGuid, UserGuid, StatusId, Issue, DeviceOS, IMEI, SDK, SimCard, PhoneNumber, WiFi, Latitude, Longitude) " +
       			"VALUES('" +  GlobalDataStore.syncHistoryGuid + "', '" +  GlobalDataStore.syncHistoryGuid + "', 3, '" + DateUtils.getNowIso() + "', '" + LogDate + "', '" + GlobalDataStore.deviceUuid + "', '" + GlobalDataStore.userGuid + "', 1, 'Failed', '" + device + "', '" + IMEI + "', '" + Build.VERSION.RELEASE + "', '" + uniqueID + "', '" + phoneNumber + "', '" + GlobalDataStore.wifiConnected + "', '" + sLatitude + "', '" + sLongitude + "')";
       			if (!GlobalDataStore.syncLoggingDisabled) {
       				GlobalDataStore.database.execute(sql);
       			}
       		}
       	} catch (Exception ex1) {
       		// Any error while building the log is ignored, so logging can never prevent the sync
       		// from starting.
       		ex1.getMessage();
       	}
    
        //Get Current Flavour Selected
       	GlobalDataStore.loadSelectedFlavour();
        
        if (CommonUtils.isOnline(activity)) {
        	if (GlobalDataStore.ssp7Enabled) {
        		// With SSP7 and a required comment, an empty comment shows a warning, re-enables
        		// the button and returns focus to the field without syncing. Otherwise the comment
        		// and both spinner values are saved before startSync.
        		if (GlobalDataStore.isCommentRequired()) {
        			final EditText comment = (EditText) findViewById(R.id.txtComment); 	
        			// Both typed values are escaped with CommonUtils.escapeSql before being passed
        			// on, and the emptiness check runs on the escaped comment.
        			String commentValue = CommonUtils.escapeSql(comment.getText().toString());
        			String firstSpinnerValue = CommonUtils.escapeSql(((EditText) findViewById(R.id.txtFirstName)).getText().toString());
        			String firstSpinnerCounter = (String) firstSpinner.getItemAtPosition(firstSpinner.getSelectedItemPosition());
        			selectedSecondItem = (String) secondSpinner.getItemAtPosition(secondSpinner.getSelectedItemPosition());
        			
        			if (commentValue.length() == 0) {
        				AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
        				dialog.setTitle(R.string.msgWarningTitle);
        				dialog.setMessage(R.string.msgMandatoryComments);
        				dialog.setPositiveButton(R.string.cbOK,
        						new DialogInterface.OnClickListener() {
        					public void onClick(DialogInterface dialog, int which) {
        						okButton.setEnabled(true);
        						comment.requestFocus();
        					}
        				});
        				if (!activity.isFinishing()){
            				dialog.show();
        				}
        			} else {
        				GlobalDataStore.saveSyncComments(activity, commentValue, firstSpinnerCounter, selectedSecondItem, firstSpinnerValue);
        				
        				startSync();
        			}
        		} else {
        			startSync();
        		}
       		} else {
       			startSync();
       		}
        } else {
        	try {
        		//We have no internet connection, update status to failed/with issue
        		String sql = "UPDATE SyncHistory SET Issue = 'No Internet', StatusId = 4 ";
        		sql += " WHERE SyncHistoryGuid = '" +  GlobalDataStore.syncHistoryGuid + "'";
        		if (!GlobalDataStore.syncLoggingDisabled) {
        			GlobalDataStore.database.execute(sql);
        		}
        	} catch (Exception ex1) {
            }
           
      	    if (GlobalDataStore.pendingCount == 999) {
      	    	setResult(999);
      	    	activity.finish();
      	    } else if (!autoSync) {
		        okButton.setEnabled(true);
		        AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
		        dialog.setTitle(R.string.msgNoInternetTitle);
		        dialog.setMessage(R.string.msgNoInternet);
		        dialog.setPositiveButton(R.string.cbOK,
		         new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int which) {	 
		            }
		          });	
		        
		        if (!activity.isFinishing()){
		        	dialog.show();
		        }
      	    } else {
      	    	if (CyMRegStdYear.btConnected) {
    				setResult(14);
    			} else {
    				setResult(13);
    			}
    			activity.finish();
      	    }
        }
    }
    
    /**
     * Compares the installed version of the package named by module with the server's version and
     * returns true when they differ. For "sqm", it also saves the installed version as OldVersion
     * for the auto-sync comparison in case 3.
     */
    public Boolean downloadNewVersion(Context context, String launcherVersion, String module) { 
    	Logger.log("CySync DownloadNewVersion");
    	double currentVersion; 
    	double newVersion; 
    	Boolean newVersionFound = false; 
    	String sPackageName = "com.zalvevel." + module;
    	
    	Log.v(LOG_TAG,"Module: " + module);
    	try {
    		PackageInfo info = context.getPackageManager().getPackageInfo(sPackageName, PackageManager.GET_META_DATA);
    		String version = info.versionName;
    		// The installed version has its dots removed before parsing; for example, "2.3.1"
    		// becomes 231.0.
    		version = version.replace(".", "");
    		currentVersion	= Double.parseDouble(version);   
				
    		if (launcherVersion.length() > 0) {
    			// launcherVersion is parsed as given. A value such as "240" gives 240.0, while a
    			// value with dots such as "2.4.0" throws and falls to the catch below.
    			newVersion = Double.parseDouble(launcherVersion);
    		} else {
    			// An empty server version counts as equal to the installed one, so no download
    			// follows.
    			newVersion = currentVersion;
    		}

    		// The test is inequality, so a server version lower than the installed one also counts
    		// as new; for example, 231.0 installed against 230.0 returns true.
    		newVersionFound = (currentVersion != newVersion);

    		if (newVersionFound) {
    			if (module.equalsIgnoreCase("sqm")) {
    				//Keep the installed SQM version
    				SharedPreferences sharedPref = getSharedPreferences("CySyncPref", Context.MODE_PRIVATE);
    				SharedPreferences.Editor editor = sharedPref.edit();
    				editor.putString("OldVersion", info.versionName.replace(".", ""));
    				editor.commit();
    			}      
    		}     

    		return newVersionFound; 
    	} catch (Exception e) {
    		Log.v(LOG_TAG,"Error on Module : " + module);
    			
    		// Any failure, such as a package that is not installed or a version that cannot be
    		// parsed, returns deviceLocked for the launcher and false for any other module.
    		if (module.equalsIgnoreCase("launcher")) {
    			return GlobalDataStore.deviceLocked;
    		} else {
    			return false;
    		}
    	}       
    }

    
    /**
     * Asks the server for the version of module on a worker thread. If it differs from the
     * installed one, the APK is downloaded with progress updates. Exactly one status is posted at
     * the end: 111/112 for the launcher, 0/1 for "sqm", or 10 when a download finished.
     */
    private void checkForUpdates(final String appUrl, final String module) {
    	Logger.log("CySync CheckForUpdates");
		final Thread thread = new Thread(new Runnable() {
			public void run() {
				Message msg = syncContinueHandler.obtainMessage();

				RequestParams requestParams;
				String newVersion = "";
				Boolean updateAvailable = true;
				Boolean downloadNewVersion  = false;

				Bundle b = new Bundle();
				// The bundle starts as the failure result and is replaced once the server has
				// answered, so an early IO error still reports the right module and status.
				b.putString("Status", "Failed");
				b.putString("Module", module);
				b.putInt("StatusID", 111);
				if (module.equalsIgnoreCase("sqm")) {
					b.putInt("StatusID", 0);
        		}
		        
				try 
		    	{
					requestParams = new RequestParams();
					requestParams.add("Module", module);
					requestParams.add("UserId", GlobalDataStore.userGuid);
					requestParams.add("DeviceId", GlobalDataStore.deviceUuid);
			
					newVersion = GlobalDataStore.webService.invoke("CheckVersionForUser", requestParams);
					if (GlobalDataStore.updateCheckDisabled) {
						// With updateCheckDisabled, the server answer is replaced by "0", which
						// the next check treats as no update.
						newVersion = "0";
					}
		
					if (newVersion.equalsIgnoreCase("0")) {
						updateAvailable = false;
					}
				
					// Reaching this point means the server answered, so the result is success even
					// when no update is needed.
					b.clear();
					b.putString("Status", "Success");
					b.putString("Module", module);
					b.putInt("StatusID", 111);
					if (module.equalsIgnoreCase("sqm")) {
						b.putInt("StatusID", 1);
	        		}
					
					if (updateAvailable) {
						downloadNewVersion  = downloadNewVersion(CySync.this.activity, newVersion, module);
					
						if (downloadNewVersion ) {
							int percentage = 0;
							
				      		//Show download dialog
				      		showDownloadHandler.sendEmptyMessage(0);
				      		
				      		//reset Progress when started
				      		Message msgDP = downloadProgressHandler.obtainMessage();
					          Bundle bDP = new Bundle();
					          bDP.putInt("total", percentage);
					          bDP.putBoolean("bIsVersionCheck", false);
					          msgDP.setData(bDP);
					          downloadProgressHandler.sendMessage(msgDP);
					        // The dots are removed for the file name; for example, "2.4.0" gives a
					        // name ending in "." + module + ".240.apk".
					        newVersion = newVersion.replace(".", "");
							URL url = new URL(appUrl + "com.zalvevel." + module + "." + newVersion + ".apk");

				      		// Launcher and SQM downloads share this one file, which is overwritten
				      		// each time. Case 10 reads the same path.
				      		File file = new File(GlobalDataStore.syncActivity.getExternalFilesDir("/ZalvevelData/ExternalApps/"), "com.zalvevel.apk");

				    	    URLConnection ucon = url.openConnection();
				    	    // Only the connect timeout is set to 20 seconds. A stalled read that
				    	    // ends in SocketTimeoutException is handled below as success.
				    	    ucon.setConnectTimeout(20000);
				    	    
				    		int totalCount = ucon.getContentLength();
				    	    InputStream is = ucon.getInputStream();
				    	    try {
				    	    FileOutputStream fos = new FileOutputStream(file);
				    	    try {
				    	    
				    	    byte[] buffer = new byte[1024];
				    	    int len = 0;
				    	    long total = 0;	
				    	    while ((len = is.read(buffer)) > 0) {
				    	        fos.write(buffer,0, len);
				    	        total += len;

				    	        // The percentage is the share of Content-Length written so far;
				    	        // for example, 512000 of 2048000 bytes gives 25.
				    	        int iProgress  =(int)(total*100/totalCount);
						        percentage = iProgress;
						          
						        msgDP = downloadProgressHandler.obtainMessage();
						          	bDP = new Bundle();
						          	bDP.putInt("total", percentage);
						          	bDP.putBoolean("bIsVersionCheck", false);
						          	msgDP.setData(bDP);
						          	downloadProgressHandler.sendMessage(msgDP);
				    	    }
				    	    
				    	    } finally {
				      		// The nested finally blocks close the output file and then the input
				      		// stream, even when a read or write throws.
				      		fos.close();
				    	    }
				    	    } finally {
				    	    	is.close();
				    	    }
				      		// Only a completed download switches the result to status 10, which
				      		// opens the installer.
				      		b.clear();
	                		b.putString("Status", "InstallApp");
	                		b.putString("Module", module);
	                		b.putInt("StatusID", 10);
						}
					}
		    	} catch (SocketTimeoutException e) {
					b.clear();
					b.putString("Status", "Success");
					b.putString("Module", module);
					b.putInt("StatusID", 111);
					
					if (module.equalsIgnoreCase("sqm")){
						b.putInt("StatusID", 1);
					}
				} catch (IOException e) {
					e.getMessage();
    				b.putString("Status", "Failed");
    				b.putString("Module", module );
    				b.putInt("StatusID", 112);

    				if (module.equalsIgnoreCase("sqm")) {
    					b.putInt("StatusID", 0);
    				}
				}
				
	    		msg.setData(b);
	    		syncContinueHandler.sendMessage(msg);
		    }
		}); 
	        	
        try
        {
        	thread.setName("CheckForUpdates");
        	thread.start();
        } catch (Exception e) {
        }
    }
	
    /**
     * Called on startSync's worker thread, since it makes a blocking web call. Only a reply equal
     * to "YES", ignoring case, means a reset; null or any other text means no reset.
     */
    private boolean checkForResetConfig() {
    	Logger.log("CySync CheckForResetConfig");
        RequestParams requestParams;

        String resetStatus;
        boolean resetNeeded = false;
		
        //Checking for reset status
        requestParams = new RequestParams();
    	requestParams.add("UserId", GlobalDataStore.userGuid);
    	requestParams.add("DeviceId", GlobalDataStore.deviceUuid);
        
    	resetStatus = GlobalDataStore.webService.invoke("IsDeviceNeedsResetting", requestParams);
    	
    	if (resetStatus != null) {
    		if (resetStatus.equalsIgnoreCase("YES")) {
            	resetNeeded = true;
    		}
    	}
		
		return resetNeeded;
    }

    /**
     * Doubles every single quote so the value fits inside a quoted SQL string; for example, "it's"
     * becomes "it''s". A null input returns null.
     */
    private static String escapeOrNull(String value) {
    	return (value == null) ? null : value.replace("'", "''");
    }
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	Logger.log("CySync onCreate");
        setContentView(R.layout.cy_sync);
        syncTitle = getString(R.string.msgSyncNewData);
        activity = this;  
        
        // Without a user or device id there is nothing to sync, so the task is closed before any
        // global state is changed.
        if (GlobalDataStore.userGuid == null || GlobalDataStore.userGuid.equals("") || GlobalDataStore.deviceUuid == null || GlobalDataStore.deviceUuid.equals("")) {
			finishAffinity();
			return;
		}
        
        // syncActivity is read later by case 3 to return 999 and by case 10 and the download to
        // find the external files folder.
        GlobalDataStore.syncActivity = this;
        GlobalDataStore.syncStepCount = 0;
        GlobalDataStore.syncStepTotal = 0;
        GlobalDataStore.initialize(GlobalDataStore.syncActivity);
        GlobalDataStore.loadSettings();
        GlobalDataStore.syncScreenOpen = Boolean.TRUE;
        
        downloadDialog = new ProgressDialog(this);
        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setProgressNumberFormat(null);
        progressDialog.setIndeterminate(true);
        
        // Intercepts the back key on the progress dialog so a running sync can be stopped from
        // there. The dialog itself is non-cancelable, so this is the only way to stop a sync while
        // it runs.
        progressDialog.setOnKeyListener(new Dialog.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
              
        	if (keyCode == KeyEvent.KEYCODE_BACK) {
        		// In the 999 mode, a back press requests the stop at once without asking. Both the
        		// key-down and the key-up event set the flag.
        		if (GlobalDataStore.pendingCount == 999) {
        			GlobalDataStore.stopSyncRequested = Boolean.TRUE;

        			Message msg = messageHandler.obtainMessage();
        			Bundle b = new Bundle();
        			b.putString("Message", CySync.this.getString(R.string.msgStoppingTheSync)); 
        			msg.setData(b);
        			messageHandler.sendMessage(msg);
        		} else {
        			// Otherwise only the key-up event opens the confirmation, so one press shows
        			// one dialog. Once a stop is requested, further presses do nothing.
        			if (event.getAction() == KeyEvent.ACTION_UP) {
        				Log.v(LOG_TAG,"Stopping sync");

        				if (!GlobalDataStore.stopSyncRequested) {
        					AlertDialog.Builder stopDialog = new AlertDialog.Builder(activity);
        					stopDialog.setTitle(R.string.msgSyncStopDlgTitle);
        					stopDialog.setMessage(R.string.msgSyncStopDlgMessage);
        					stopDialog.setPositiveButton(R.string.cbStop,
        							new DialogInterface.OnClickListener() {
        						public void onClick(DialogInterface dialog, int which) {
        							GlobalDataStore.stopSyncRequested = Boolean.TRUE;

        							Message msg = messageHandler.obtainMessage();
        							Bundle b = new Bundle();
        							b.putString("Message", CySync.this.getString(R.string.msgStoppingTheSync)); 
        							msg.setData(b);
        							messageHandler.sendMessage(msg);
        						}
        					});

        					stopDialog.setNegativeButton(R.string.cbNo,new DialogInterface.OnClickListener() {
        						public void onClick(DialogInterface dialog, int which) {
        						}});

        					if (!activity.isFinishing()){
        						stopDialog.show();
        					}
        				}
        			}
        		}
        		
        		// Every back event is consumed, so the key never reaches the default dialog
        		// handling.
        		return true; // Capture the event
            }

            return false;
        }});
        
        // The button is hidden. Its handler uploads one fixed image as a single chunk and shows
        // how long the upload took, using the same dialog title as a sync.
        Button btnImage = findViewById(R.id.btnImage);
        btnImage.setVisibility(View.GONE);
        btnImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	Logger.log("CySync onCreate btnImage");
            	
            	FileInputStream fs = null;
        		
            	try {
            		syncStartTime = Calendar.getInstance();
            		File f = new File(GlobalDataStore.getSdPath() + "/ZalvevelImages/04.jpg");

            		byte[] fileArray;
        			// The array is sized from the file length, and the whole file is read with a
        			// single read call.
        			fileArray = new byte[(int) f.length()];
        		    fs = new FileInputStream(f);
        		    fs.read(fileArray);
        		    fs.close();
        		    
        		    RequestParams requestParams = new RequestParams();
        	    	requestParams.add("ImageId", "");
        	    	requestParams.add("TotalChunks", "0");
        	    	requestParams.add("ChunkNumber", "0");
        			requestParams.addBytes("ImageData", fileArray);
        			
        			GlobalDataStore.webService.invoke("UploadImageChunks", requestParams);
            	} catch (Exception ex) {
            		ex.printStackTrace();
            	}
            	
            	syncEndTime = Calendar.getInstance();
				long difference = syncEndTime.getTimeInMillis() - syncStartTime.getTimeInMillis();
				Calendar calTime = Calendar.getInstance();
				calTime.set(Calendar.HOUR, 0);
				calTime.set(Calendar.MINUTE, 0);
				calTime.set(Calendar.SECOND, 0);
				calTime.set(Calendar.MILLISECOND, 0);
				calTime.setTimeInMillis(difference);
				Format formatter;
		    	formatter = new DecimalFormat("00");
		    	
		    	// Minutes and seconds are read from a Calendar set to the elapsed milliseconds and
		    	// padded to two digits each with the "00" format.
		    	String duration = formatter.format(Long.valueOf(calTime.get(Calendar.MINUTE))) + ":" +
				formatter.format(Long.valueOf(calTime.get(Calendar.SECOND)));
				
		    	String syncFinishText = "Sync time: " + duration;
				
				AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
				dialog.setIcon(0);
		        dialog.setTitle(R.string.msgRegistrationDlgTitle);
				
		        dialog.setMessage(syncFinishText);
		        dialog.setPositiveButton(R.string.cbOK,
		        new DialogInterface.OnClickListener() {
	          		public void onClick(DialogInterface dialog, int which) {	
	          		}
	          	});
	          	
	          	if (!activity.isFinishing()){
	          		dialog.show();
	          	}
			}
		});
        
        okButton=  (Button)findViewById(R.id.btnOK);
        // The button starts enabled. Its click disables it before runSync, so taps cannot queue up
        // while a sync is starting.
        okButton.setEnabled(true);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	okButton.setEnabled(false);
            	Logger.log("CySync onCreate btnOK");
            	runSync();
            }
        });
        
        // Both spinners are filled from array resources. runSync reads their selected items only
        // when a comment is required.
        firstSpinner = (Spinner)findViewById(R.id.fspFirstSpinner);
    	ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.lcReRunInfo, R.layout.spinner_item);
    	adapter.setDropDownViewResource(R.layout.spinner_item_dropdown);
    	firstSpinner.setAdapter(adapter);

        secondSpinner = (Spinner)findViewById(R.id.fspSecondSpinner);
        ArrayAdapter<CharSequence> secondAdapter = ArrayAdapter.createFromResource(this,R.array.lcReRunInfo2, R.layout.spinner_item);
        secondAdapter.setDropDownViewResource(R.layout.spinner_item_dropdown);
        secondSpinner.setAdapter(secondAdapter);
        
        LinearLayout pnlFlavour = findViewById(R.id.pnlFlavour);
    	pnlFlavour.setVisibility(View.GONE);
    	
        // The flavour panel is shown only with SSP7 and at least one package location whose status
        // is 2.
        if (GlobalDataStore.ssp7Enabled){
        	ArrayList<Row> al = GlobalDataStore.database.query("SELECT COUNT(1) AS count FROM Lnk_PackageLocations WHERE PackageLocationStatusId = 2");
    		if(!al.isEmpty()) {
    			if (Integer.parseInt(al.get(0).getValue("count")) > 0) {
    				pnlFlavour.setVisibility(View.VISIBLE);
    			}
    		}
        }
        
        loadLastSyncData();
        // In the 999 mode, the sync starts as soon as the screen opens, with restartRequired set.
        if (GlobalDataStore.pendingCount == 999){
        	GlobalDataStore.restartRequired = Boolean.TRUE;
            runSync();
        }
        
        try
        {
        	// getExtras returns null when the intent has no extras. The resulting exception is
        	// caught, and autoSync stays false.
        	Bundle extras = getIntent().getExtras();
        
        	autoSync = extras.getBoolean("AutoSync", false);
        	if (autoSync) {
        		runSync();
        	}
        } catch (Exception e) {
        }
        
    }
 
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.log("CySync onDestroy");
        Log.v(LOG_TAG,"Sync finish Device: " + GlobalDataStore.deviceUuid);
         
        // Dismissing the dialogs here keeps a showing dialog from leaking its window after the
        // activity is gone.
        GlobalDataStore.syncScreenOpen = Boolean.FALSE;
	 	if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
	 	if (downloadDialog != null && downloadDialog.isShowing()) {
	 		downloadDialog.dismiss();
        }
     }
 
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	Logger.log("CySync onKeyDown");
    	if (keyCode == KeyEvent.KEYCODE_BACK) {
    		// While a sync runs, the back key is swallowed so the screen cannot close in the
    		// middle of it.
    		if (syncRunning) {
    			// Back key is disabled
    		} else {
    			// Leaving without a sync returns 999 in the 999 mode and 11 otherwise.
    			if (GlobalDataStore.pendingCount == 999) {
        			setResult(999);
        		} else {
        			setResult(11);
        		}
	  			activity.finish();
    		}

    		return true; // Capture the event
    	}

    	return super.onKeyDown(keyCode, event);
    }

	/**
	 * Shows the stored last sync date in short form and the duration that case 3 saved. Both stay
	 * blank when the user row is missing.
	 */
	private void loadLastSyncData() {
		Logger.log("CySync LoadLastSyncData");
		TextView tv;
		String sql;
           
		sql = "SELECT LastSynchronised FROM Users WHERE UserGuid = '" + GlobalDataStore.userGuid + "';";
		ArrayList<Row> al = GlobalDataStore.database.query(sql);
	
		tv = findViewById(R.id.txtLastSync);
		final TextView durationView = findViewById(R.id.txtLastSyncDuration);

		String date = "";
		if (!al.isEmpty()) {
			date = al.get(0).getValue("LastSynchronised");
        	
			if ((date != null) && (date.length() > 0)) {
            	try {
            		Date modifiedOn = DateUtils.parseDate(date);     
            		tv.setText(DateUtils.formatDateShort( modifiedOn, true));
        		} catch (Exception ex) {
        			ex.printStackTrace();
        		}
        	}
			
			SharedPreferences sharedPref = getSharedPreferences("CySyncPref", Context.MODE_PRIVATE);
			// The duration comes from preferences, not from the database, so it reflects the last
			// sync completed on this device.
			durationView.setText(sharedPref.getString("SyncDuration", ""));
		}
           
	}
    
    /**
     * Receives "Message" text from workers and puts it under syncTitle on the progress dialog.
     * With showSyncProgress off, the dialog keeps the text that startSync set.
     */
    final Handler messageHandler = new Handler(Looper.getMainLooper()) {
    	@Override
        public void handleMessage(Message msg) {
			String displayMessage = syncTitle + "\n\n" + msg.getData().getString("Message");
			
			if (GlobalDataStore.showSyncProgress) {
				progressDialog.setMessage(displayMessage);
			} 
		}
	};
}
