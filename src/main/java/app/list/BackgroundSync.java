/*
 * Runs one background synchronisation pass for a Service. It may first hand the pass to a
 * remote-command handler. Otherwise, when a user, database and foreground activity are present, it
 * uploads local changes, may download sync tables, and then applies user details the server
 * returns. Progress is shared through GlobalDataStore flags (isPaused, isCancelled,
 * isBackgroundSyncing, tableCount) and through this class's static fields, which carry the
 * SyncHistory row GUID, the start time and the dialog outcome from step to step. recordSyncFailure
 * must run before markSyncTimedOut so that syncGuid names the row to update, and applySyncResults
 * reads the syncStartTime set at the start of the pass.
 */
package app.list;

import android.content.Context;
import android.Manifest;
import android.app.AlertDialog;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.zalvevel.common.CypDatabase.DatabaseException;
import com.zalvevel.common.GlobalDataStore;
import com.zalvevel.mealreg.CyMRegStdYear;
import com.zalvevel.sqm.R;
import com.zalvevel.sqm.cyMain;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import app.util2.CommonUtils;
import app.util2.DateUtils;
import app.util2.GpsTracker;
import app.util2.RequestParams;
import app.util2.Refreshable;
import app.util2.TableSqlBuilder;

/**
 * A class which handles-
 * The background synchronisation task.
 */
public abstract class BackgroundSync {

    /**
     * GUID of the SyncHistory row inserted by recordSyncFailure; markSyncTimedOut updates the row
     * with this GUID, so it only names the current pass's row after recordSyncFailure has run in
     * that pass.
     */
    static String syncGuid = "";
    /**
     * Reset to true at the start of applySyncResults and cleared only when the server reports
     * UserStatusId "3"; it decides which message the System Change dialog shows.
     */
    static boolean accountActive = true;
    /**
     * Set on every pass that gets past the mode check, before any network work, so the duration
     * reported in applySyncResults covers upload and download together.
     */
    static Calendar syncStartTime;//this is to keep sync start Time
    /**
     * Chooses what the dialog's OK button does: 0 finishes the current activity, 1 (security level
     * changed) or 2 (default site changed) starts cyMain with this value. Later steps overwrite
     * earlier ones, e.g. a level change sets 1, a site change then sets 2, and an inactive account
     * then sets 0.
     */
    static int pendingStatus = 0;

    /**
     * Only entry point; the pass does nothing unless the remote handler did not take it, the
     * database and a non-empty userGuid exist, an activity is current, the mode is 3 or 4 and no
     * other run is flagged. Interruptions come back through isPaused/isCancelled rather than
     * exceptions, and tableCount counts consecutive interrupted passes until a good pass resets it
     * to 0.
     */
    public static void runBackgroundSync(Service service) {
        boolean flagTabletRemote = false;
        // The remote-command handler is only consulted when the boolean
        // "bStartHandleTabletRemoteService" in the "CyUser" preferences is true; if it returns
        // true the whole sync is skipped for this pass.
        SharedPreferences sharedPreferences_bStartHandleTabletRemoteService = service.getSharedPreferences("CyUser", Context.MODE_PRIVATE);
        if (sharedPreferences_bStartHandleTabletRemoteService.getBoolean("bStartHandleTabletRemoteService", false)) {
            flagTabletRemote = com.zalvevel.common.RemoteCommandHandler.handleRemoteCommand(service);
        }

        // Each of these is used below (database by the SyncHistory writes, userGuid in every
        // request, currentActivity2 for GPS, refresh and dialogs), so the pass is skipped rather
        // than started without them.
        if ((GlobalDataStore.database != null) && (GlobalDataStore.userGuid != null)
                && (!GlobalDataStore.userGuid.equals("")) && (GlobalDataStore.currentActivity2 != null)) {
            if (!flagTabletRemote) {
                boolean proceedSync = false;
                if ((GlobalDataStore.selectedMode == 3 || GlobalDataStore.selectedMode == 4)
                        && !GlobalDataStore.isRunning) {
                    proceedSync = true;
                }

                if (proceedSync) {
                    boolean syncError = false;

                    syncStartTime = Calendar.getInstance();
                    // Closed-period refresh and meal transaction sync run on every guarded pass in
                    // either mode, before the server is asked whether a full sync is needed.
                    GlobalDataStore.refreshClosePeriod(service);
                    GlobalDataStore.syncMealTransactions();

                    // The server is only asked in mode 4 and when no other worker thread runs; in
                    // mode 3 syncError stays false, so the download branch below is never taken
                    // and the pass ends after the upload.
                    if (GlobalDataStore.selectedMode == 4 && !GlobalDataStore.isAnyThreadRunning()) {
                        // Both must hold: a "Yes" reply from the server and no Bluetooth
                        // connection; then the failure row is written first and syncError is set,
                        // which is the only way the download branch is reached.
                        if (isDeviceNeedsSync() && !CyMRegStdYear.btConnected) {
                            recordSyncFailure(service);  // store a failed entry in SyncHistory until the sync completes
                            syncError = true;
                        }
                    }

                    GlobalDataStore.updateDataBeforeSync();

                    // These flags are read after uploadData and downloadSyncTables return, so
                    // clearing them here makes only interruptions and pending updates from this
                    // pass count.
                    GlobalDataStore.isBackgroundSyncing = true;
                    GlobalDataStore.isPaused = false;
                    GlobalDataStore.isCancelled = false;
                    GlobalDataStore.hasPendingUpdates = false;

                    Log.d("ZalvevelSQM", "Background sync uploadData ");

                    // Both uploads run before any download so local changes reach the server
                    // first; the calls differ only in their second argument.
                    GlobalDataStore.uploadData(null, false, true);
                    GlobalDataStore.uploadData(null, true, true);

                    if (!GlobalDataStore.isPaused && !GlobalDataStore.isCancelled && syncError == true) {	// the server asked for a sync and the upload was not interrupted
                        Log.d("ZalvevelSQM", "Background sync DownloadSyncTables ");

                        GlobalDataStore.downloadSyncTables(null, null, null);

                        // The flags are checked again because the download can itself be paused or
                        // cancelled; an interrupted download marks the SyncHistory row as timed
                        // out and raises tableCount, e.g. two failed passes in a row take it from
                        // 0 to 2.
                        if (GlobalDataStore.isPaused || GlobalDataStore.isCancelled) {
                            Log.d("ZalvevelSQM", "Background sync failed");

                            markSyncTimedOut();  // if connection fails mark it
                            GlobalDataStore.tableCount = GlobalDataStore.tableCount + 1;
                        } else {
                            // Runs on the service thread; the screen refresh has to be posted to
                            // the activity's UI thread because refresh implementations touch
                            // views.
                            applySyncResults(service);

                            GlobalDataStore.currentActivity2.runOnUiThread(
                                    new Runnable() {

                                        public void run() {
                                            refreshCurrentScreen();
                                        }
                                    }
                            );

                            GlobalDataStore.tableCount = 0;
                            GlobalDataStore.syncMinThreshold = 0;
                        }
                    } else {
                        // No download this pass: an interrupted upload still counts as a failed
                        // pass, while a completed one requests the inspection report only if
                        // hasPendingUpdates was set during the upload.
                        if (GlobalDataStore.isPaused || GlobalDataStore.isCancelled)
                            GlobalDataStore.tableCount = GlobalDataStore.tableCount + 1;
                        else {
                            if (GlobalDataStore.hasPendingUpdates)
                                emailInspectionReport();

                            GlobalDataStore.tableCount = 0;
                            GlobalDataStore.syncMinThreshold = 0;
                        }
                    }

                    // Runs after every pass that got past the mode check, failed or not;
                    // isBackgroundSyncing is cleared last so other code sees the sync as running
                    // until all steps finish.
                    GlobalDataStore.checkSyncAvailable(GlobalDataStore.currentActivity2);
                    GlobalDataStore.isBackgroundSyncing = false;
                }
            }
        }
    }

    //called after the download is complete
    private static void refreshCurrentScreen() {
        // Runs on the UI thread, because runBackgroundSync only calls this from a Runnable passed
        // to runOnUiThread.
        refreshActivity();
    }

    /**
     * Builds one INSERT with 17 columns and 17 values in matching order, so adding a column means
     * adding its value at the same position. Rec_Id repeats the row GUID, Rec_Status is 3,
     * StatusId is 1 and Issue is 'Failed'.
     */
    private static void recordSyncFailure(Service service) {

        try {

            // A new GUID for each failure row, kept in the static field so markSyncTimedOut can
            // find this row later in the same pass.
            syncGuid = UUID.randomUUID().toString();
            SimpleDateFormat df = null;

            //Recording the failure
            String sql;
            StringBuilder output = new StringBuilder(2000);

            output.append("INSERT INTO SyncHistory (");
            output.append("SyncHistoryGuid,");
            output.append("Rec_Id,");
            output.append("Rec_Status,");
            output.append("ModifiedOn,");
            output.append("TimeSync,");
            output.append("DeviceGuid,");
            output.append("UserGuid,");
            output.append("StatusId,");
            output.append("Issue,");
            output.append("DeviceOS,");
            output.append("IMEI,");
            output.append("SDK,");
            output.append("SimCard,");
            output.append("PhoneNumber,");
            output.append("WiFi,");
            output.append("Latitude,");
            output.append("Longitude");
            output.append(") VALUES(");
            output.append("'" + syncGuid + "', ");
            output.append("'" + syncGuid + "', ");
            output.append("3, ");
            output.append("'" + DateUtils.getNowIso() + "', ");

            // TimeSync is formatted with milliseconds and a numeric zone offset in Europe/London
            // time, e.g. ending in +0100 in summer, while ModifiedOn comes from
            // DateUtils.getNowIso.
            df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
            df.setTimeZone(TimeZone.getTimeZone("Europe/London"));
            Calendar calendar = Calendar.getInstance();
            String strCurTime = df.format(calendar.getTime());

            output.append("'" + strCurTime + "', ");
            output.append("'" + GlobalDataStore.deviceUuid + "', ");
            output.append("'" + GlobalDataStore.userGuid + "', ");
            output.append("1, ");
            output.append("'Failed', ");

            TelephonyManager telephonyManager = (TelephonyManager) service.getSystemService(service.TELEPHONY_SERVICE);

            String simSerialNumber = "";
            String number = "";
            String iMEI = "";

            // The phone fields stay empty when READ_PHONE_STATE is not granted or any telephony
            // call throws; the inner catch keeps such an error from dropping the whole row.
            try {
                if (ContextCompat.checkSelfPermission(service, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                    number = telephonyManager.getLine1Number();//returns the phone number of the device
                    iMEI = telephonyManager.getDeviceId();
                    simSerialNumber = telephonyManager.getSimSerialNumber();
                }
            } catch (Exception e) {

            }

            // Appended in column order: DeviceOS gets the suffix text, then IMEI, SDK gets the
            // Android release string, then SimCard and PhoneNumber.
            output.append("'SQM-" + GlobalDataStore.sqmSuffix + "-B', ");
            output.append("'" + iMEI + "', ");
            output.append("'" + Build.VERSION.RELEASE + "', ");
            output.append("'" + simSerialNumber + "', ");
            output.append("'" + number + "', ");

            // The WiFi column receives isLoggedIn converted to text.
            output.append("'" + GlobalDataStore.isLoggedIn + "', ");

            String latitude = "", longitude = "";

            // GpsTracker uses currentActivity2 as its context, so it relies on the null check in
            // runBackgroundSync. Each coordinate is cut to at most 20 characters, e.g. a
            // 22-character value loses its last 2.
            GpsTracker gpsTracker = new GpsTracker(GlobalDataStore.currentActivity2);
            if (gpsTracker.canGetLocation()) {
                latitude = String.valueOf(gpsTracker.getLatitude());
                if (latitude.length() > 20)
                    latitude = latitude.substring(0, 20);

                longitude = String.valueOf(gpsTracker.getLongitude());
                if (longitude.length() > 20)
                    longitude = longitude.substring(0, 20);
            } else {//GPS IS NOT ENABLED OR DISABLED BY USER
                latitude = "";
                longitude = "";
            }

            output.append("'" + latitude + "', ");
            output.append("'" + longitude + "'");
            output.append(")");
            sql = output.toString();

            // The insert only runs while GlobalDataStore.initialised is false; otherwise the SQL
            // is built and dropped. markSyncTimedOut and the UpdateLastSynchronisedN2 call use the
            // same guard.
            if (!GlobalDataStore.initialised)
                GlobalDataStore.database.executeNonQuery(sql);

        } catch (DatabaseException ex) {
            // Any error here is only printed; the caller still sets syncError, so the download
            // goes ahead even if no row was stored.
            ex.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Asks IsDeviceNeedsASync for this user and device and returns true only for the exact,
     * case-sensitive reply "Yes". Any other reply, a null reply (equals throws and is caught) or a
     * failed call gives false, so network trouble means no download this pass.
     */
    private static boolean isDeviceNeedsSync() {

        boolean isDeviceNeedsASync = false;

        try {

            RequestParams requestParams = new RequestParams();
            requestParams.put("UserId", GlobalDataStore.userGuid);
            requestParams.put("DeviceId", GlobalDataStore.deviceUuid);

            String syncStatus = GlobalDataStore.webService.call("IsDeviceNeedsASync", requestParams);
            Log.d("dddddddddd", "isDeviceNeedsASync " + syncStatus);
            Log.d("ZalvevelSQM", "Background sync isDeviceNeedsASync " + syncStatus);

            if (syncStatus.equals("Yes")) {
                return true;
            } else {
                return false;
            }

        } catch (Exception e) {

        }

        return isDeviceNeedsASync;
    }

    private static void refreshActivity() {

        try {
            // Matches on the simple class name, so renaming an activity class stops its refresh.
            // Each case makes the same Refreshable.refresh call, and unlisted activities are not
            // refreshed. A new screen needs its own case and must implement Refreshable, or the
            // cast throws and is caught below.
            switch (GlobalDataStore.currentActivity2.getClass().getSimpleName()) {
                case "CyMainDashboard": {
                    ((Refreshable) GlobalDataStore.currentActivity2).refresh();//CyMainDashboard
                    break;
                }
                case "CyKitMain": {
                    ((Refreshable) GlobalDataStore.currentActivity2).refresh();//CyKitMain
                    break;
                }
                case "CyKitStockTransfers": {
                    ((Refreshable) GlobalDataStore.currentActivity2).refresh();//CyKitStockTransfers
                    break;
                }
                case "CyKitOrders": {
                    ((Refreshable) GlobalDataStore.currentActivity2).refresh();//CyKitOrders
                    break;
                }
                case "CyKitAttendanceList": {
                    ((Refreshable) GlobalDataStore.currentActivity2).refresh();//CyKitAttendanceList
                    break;
                }
                case "CyFolderView": {
                    ((Refreshable) GlobalDataStore.currentActivity2).refresh();//CyFolderView
                    break;
                }
                case "CyKitTasksMain": {
                    ((Refreshable) GlobalDataStore.currentActivity2).refresh();//CyKitTasksMain
                    break;
                }
                case "CyKitQuestionnaireActivities": {
                    ((Refreshable) GlobalDataStore.currentActivity2).refresh();//CyKitQuestionnaireActivities
                    break;
                }
                case "CyKitDiningSites": {
                    ((Refreshable) GlobalDataStore.currentActivity2).refresh();//CyKitDiningSites
                    break;
                }
                case "CyKitReportSummary": {
                    ((Refreshable) GlobalDataStore.currentActivity2).refresh();//CyKitReportSummary
                    break;
                }
                case "CyKitMessages": {
                    ((Refreshable) GlobalDataStore.currentActivity2).refresh();//CyKitMessages
                    break;
                }
                case "CyDocuments": {
                    ((Refreshable) GlobalDataStore.currentActivity2).refresh();//CyDocuments
                    break;
                }
                case "CyWebURLs": {
                    ((Refreshable) GlobalDataStore.currentActivity2).refresh();//CyWebURLs
                    break;
                }
                case "CyKitRecipeList": {
                    ((Refreshable) GlobalDataStore.currentActivity2).refresh();//CyKitRecipeList
                    break;
                }
                case "CyKitRecipeDetails": {
                    ((Refreshable) GlobalDataStore.currentActivity2).refresh();//CyKitRecipeDetails
                    break;
                }
                case "CyAssetLocationList": {
                    ((Refreshable) GlobalDataStore.currentActivity2).refresh();//CyAssetLocationList
                    break;
                }
                case "CyActionList": {
                    ((Refreshable) GlobalDataStore.currentActivity2).refresh();//CyActionList
                    break;
                }
                case "CyAssetList": {
                    ((Refreshable) GlobalDataStore.currentActivity2).refresh();//CyAssetList
                    break;
                }
                case "CyStaffLocationList": {
                    ((Refreshable) GlobalDataStore.currentActivity2).refresh();//CyStaffLocationList
                    break;
                }
                case "CyStaffList": {
                    ((Refreshable) GlobalDataStore.currentActivity2).refresh();//CyStaffList
                    break;
                }
                case "CyStaffTrainingList": {
                    ((Refreshable) GlobalDataStore.currentActivity2).refresh();//CyStaffTrainingList
                    break;
                }
                case "CyPackageList": {
                    ((Refreshable) GlobalDataStore.currentActivity2).refresh();//CyPackageList
                    break;
                }
                case "CyLocationList": {
                    ((Refreshable) GlobalDataStore.currentActivity2).refresh();//CyLocationList
                    break;
                }
                case "CyMRegStudentInfo": {
                    ((Refreshable) GlobalDataStore.currentActivity2).refresh();//CyMRegStudentInfo
                    break;
                }
                case "CyMRegMeals": {
                    ((Refreshable) GlobalDataStore.currentActivity2).refresh();//CyMRegMeals
                    break;
                }
                case "CyMRegMain": {
                    ((Refreshable) GlobalDataStore.currentActivity2).refresh();//CyMRegMain
                    break;
                }
                case "CyMRegCshStudentList": {
                    ((Refreshable) GlobalDataStore.currentActivity2).refresh();//CyMRegCshStudentList
                    break;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the report request on a new named thread so the sync does not wait for it; the reply
     * is ignored and errors starting the thread are swallowed. Called after an upload with pending
     * updates and at the start of applySyncResults.
     */
    private static void emailInspectionReport() {

        Log.d("ZalvevelSQM", "Background sync called to EmailInspectionReport");

        Thread thread;

        // Duty manager mode calls EmailInspectionReportSSP7 with the user ID only; otherwise
        // EmailInspectionReportStandard gets both user and device IDs.
        if (GlobalDataStore.dutyManagerMode) {
            thread = new Thread(new Runnable() {

                @Override
                public void run() {
                    // The thread reads userGuid and deviceUuid when it runs, not when it is
                    // created.
                    RequestParams requestParams = new RequestParams();
                    requestParams.put("UserId", GlobalDataStore.userGuid);

                    GlobalDataStore.webService.call("EmailInspectionReportSSP7", requestParams);
                }
            });

            try {
                thread.setName("EmailInspectionReportSSP7");
                thread.start();
            } catch (Exception e) {
            }

        } else {

            thread = new Thread(new Runnable() {

                @Override
                public void run() {
                    RequestParams requestParams = new RequestParams();
                    requestParams.put("UserId", GlobalDataStore.userGuid);
                    requestParams.put("DeviceId", GlobalDataStore.deviceUuid);

                    GlobalDataStore.webService.call("EmailInspectionReportStandard", requestParams);
                }
            });

            try {
                thread.setName("EmailInspectionReportStandard");
                thread.start();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Changes only the Issue of the row recordSyncFailure inserted, matched by syncGuid. It is
     * only reached after an interrupted download, which happens only after recordSyncFailure set
     * syncGuid in the same pass. Database errors are ignored.
     */
    private static void markSyncTimedOut() {

        try {
            StringBuilder output = new StringBuilder(100);

            String sql;

            output.append("UPDATE SyncHistory SET ");
            output.append("Issue = 'Failed - timed out'");
            output.append(" WHERE SyncHistoryGuid = '" + syncGuid + "' ");

            sql = output.toString();

            if (!GlobalDataStore.initialised)
                GlobalDataStore.database.executeNonQuery(sql);

        } catch (Exception ex) {
        }

        Log.d("ZalvevelSQM", "Background sync failed ");
    }

    // doubles single quotes so a value can be placed inside an SQL string literal
    private static String sqlQuote(String value) {
        // Example: it's becomes it''s. A null passes through unchanged, and string concatenation
        // then writes the text null between the quotes.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Runs only after an uninterrupted download. It requests the report email, ensures two Users
     * columns exist, stamps LastSynchronised, pulls and stores user details via GetPassword,
     * reports usage, runs post-sync hooks, and closes a confirmed cash session. If any user detail
     * changed, it shows a blocking dialog. changed, pendingStatus and accountActive build up
     * across these steps.
     */
    private static void applySyncResults(Service service) {

        emailInspectionReport();

        // Reset on each call so values from an earlier pass cannot decide this pass's dialog.
        accountActive = true;
        pendingStatus = 0;
        boolean changed = false;

        String sql;

        try {
            // Runs every pass; once the column exists SQLite rejects the statement, and the
            // DatabaseException is ignored, so the column is only added once.
            sql = "ALTER TABLE Users ADD COLUMN DeviceLocked TEXT NOT NULL DEFAULT 'false'";
            GlobalDataStore.database.executeNonQuery(sql);
        } catch (DatabaseException ex) {
        }

        try {
            sql = "ALTER TABLE Users ADD COLUMN Password2 TEXT NULL ";
            GlobalDataStore.database.executeNonQuery(sql);
        } catch (DatabaseException ex) {
        }

        String strLastSynchronised;
        RequestParams requestParams;

        try {
            // One timestamp serves both Users updates and the UpdateLastSynchronisedN2 request, so
            // all three carry the same value.
            strLastSynchronised = DateUtils.getNowIso();

            sql = "UPDATE Users SET LastSynchronised = '" + strLastSynchronised + "' WHERE UserGuid = '" + GlobalDataStore.userGuid + "' ";

            service.getSharedPreferences("CyViewPref", Context.MODE_PRIVATE);
            GlobalDataStore.database.executeNonQueryAutoSync(sql);

            requestParams = new RequestParams();
            requestParams.put("UserId", GlobalDataStore.userGuid);
        } catch (DatabaseException ex) {
            ex.printStackTrace();
            // A failure here skips the user-detail and usage block, but the cash-session check and
            // the dialog below still run.
            strLastSynchronised = null;
            requestParams = null;
        }

        // the user details and the sync report are only handled when the LastSynchronised update succeeded
        if (requestParams != null) {
            try {
                String strNewPassword = null;
                String strpcompressedNewPassword2 = "";
                String strNewPassword2 = null;
                String strNewPasswordExpiry = null;
                String strDefaultSiteGuid = "";
                String strUserStatusId = "";
                String strDeviceLocked = "";
                String strCurDateTime;
                int lngNewSecurityLevel = 0;

                Date dtNewPasswordExpiry;
                Date dtNow;
                long lngDiff;

                // Only the first returned row is used; an empty list leaves the stored user
                // untouched and changed stays false.
                ArrayList rowsSet = GlobalDataStore.webService.callList("GetPassword", requestParams);

                if (!rowsSet.isEmpty()) {
                    TableSqlBuilder tableSqlBuilder = (TableSqlBuilder) rowsSet.get(0);

                    strDeviceLocked = tableSqlBuilder.getColumnValue("DeviceLocked");

                    // Password2 and Password arrive compressed and are only decompressed when
                    // non-empty, so null stays null and empty stays empty.
                    strpcompressedNewPassword2 = tableSqlBuilder.getColumnValue("Password2");
                    strNewPassword2 = strpcompressedNewPassword2;
                    if (strNewPassword2 != null)
                        if (strNewPassword2.length() > 0) {
                            strNewPassword2 = CommonUtils.decompressString(strpcompressedNewPassword2);
                        }

                    strNewPassword = tableSqlBuilder.getColumnValue("Password");
                    strNewPasswordExpiry = tableSqlBuilder.getColumnValue("PasswordExpiresOn");

                    try {
                        String serverDateTime = tableSqlBuilder.getColumnValue("ServerDateTime");
                        DateUtils.isSameDayOf(DateUtils.getNowIso(), serverDateTime);
                    } catch (Exception e) {
                    }

                    // A new password that differs from the in-memory userPassword sets changed
                    // with pendingStatus 0, e.g. local "a" and server "b" end in the activity
                    // finishing. changed is also set when millisBetween(now, expiry) is zero or
                    // more, even if the password matched; expiry parse errors are ignored.
                    if ((strNewPassword != null) && (strNewPassword.length() > 0)) {

                        strNewPassword = CommonUtils.decompressString(strNewPassword);
                        if (!GlobalDataStore.userPassword.equals(strNewPassword)) {
                            pendingStatus = 0;
                            changed = true;
                        }

                        if (strNewPasswordExpiry != null) {
                            if (strNewPasswordExpiry.length() > 0) {
                                try {
                                    dtNewPasswordExpiry = DateUtils.parseDate(strNewPasswordExpiry);
                                    strCurDateTime = DateUtils.getNowIso();
                                    dtNow = DateUtils.parseDate(strCurDateTime);
                                    lngDiff = DateUtils.millisBetween(dtNow, dtNewPasswordExpiry);

                                    if (lngDiff >= 0) {
                                        changed = true;
                                    }
                                } catch (Exception e) {
                                }
                            }
                        }
                    }

                    String strNewSecurityLevel = tableSqlBuilder.getColumnValue("SecurityLevel");
                    // SecurityLevel must be integer text; a null or non-numeric value throws
                    // NumberFormatException to the outer catch, which skips the site, status and
                    // every Users update below while keeping any changed flag already set.
                    lngNewSecurityLevel = Integer.parseInt(strNewSecurityLevel);

                    if (GlobalDataStore.userSecurityLevel != lngNewSecurityLevel) {
                        GlobalDataStore.userSecurityLevel = lngNewSecurityLevel;
                        changed = true;
                        pendingStatus = 1;
                    }

                    strDefaultSiteGuid = tableSqlBuilder.getColumnValue("DefaultSiteGuid");
                    // A blank site from the server is replaced by a fixed GUID before the
                    // comparison, so a blank server value and that GUID stored locally count as no
                    // change.
                    if (strDefaultSiteGuid == null || strDefaultSiteGuid.equals(""))
                        strDefaultSiteGuid = "00000000-0000-0000-0000-000000000000";

                    if (!GlobalDataStore.locationGuid.equals(strDefaultSiteGuid)) {
                        GlobalDataStore.locationGuid = strDefaultSiteGuid;
                        changed = true;
                        pendingStatus = 2;
                    }

                    strUserStatusId = tableSqlBuilder.getColumnValue("UserStatusId");
                    if (strUserStatusId != null)
                        if (strUserStatusId.length() > 0) {
                            // AccountStatus is rewritten whenever a status is sent: 0, or 3 when
                            // the status is "3". commit writes it synchronously. Status "3" also
                            // forces pendingStatus 0 so the dialog finishes the activity.
                            SharedPreferences devPrefs = service.getSharedPreferences("CySyncPref", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = devPrefs.edit();
                            editor.putInt("AccountStatus", 0); //accountActive

                            if (strUserStatusId.equalsIgnoreCase("3")) {
                                accountActive = false;
                                changed = true;
                                pendingStatus = 0;
                                editor.putInt("AccountStatus", 3); //accountActive
                            }

                            editor.commit();
                        }

                    // A null expiry becomes empty text before it is written.
                    if (strNewPasswordExpiry == null)
                        strNewPasswordExpiry = "";

                    // Only one statement runs: this one, or the same one plus Email when the
                    // server sends a non-empty address, so an empty email never blanks the stored
                    // one.
                    sql = "UPDATE Users SET LastSynchronised = '" + strLastSynchronised + "', "
                            + "Password = '" + sqlQuote(strNewPassword) + "', "
                            + "PasswordExpiresOn = '" + sqlQuote(strNewPasswordExpiry) + "', "
                            + "LocationGuid = '" + sqlQuote(strDefaultSiteGuid) + "', "
                            + "SecurityLevel = " + lngNewSecurityLevel
                            + " WHERE UserGuid = '" + GlobalDataStore.userGuid + "';";


                    String strNewEmail = tableSqlBuilder.getColumnValue("Email");
                    if (strNewEmail != null)
                        if (strNewEmail.length() > 0) {

                            sql = "UPDATE Users SET LastSynchronised = '" + strLastSynchronised + "', "
                                    + "Password = '" + sqlQuote(strNewPassword) + "', "
                                    + "PasswordExpiresOn = '" + sqlQuote(strNewPasswordExpiry) + "', "
                                    + "Email = '" + sqlQuote(strNewEmail) + "', "
                                    + "LocationGuid = '" + sqlQuote(strDefaultSiteGuid) + "', "
                                    + "SecurityLevel = " + lngNewSecurityLevel
                                    + " WHERE UserGuid = '" + GlobalDataStore.userGuid + "';";
                        }

                    GlobalDataStore.database.executeNonQueryAutoSync(sql);

                    // DeviceLocked and Password2 are written in a separate statement only when
                    // DeviceLocked is non-empty. Boolean.parseBoolean sets the in-memory flag true
                    // only for "true" in any case.
                    if (strDeviceLocked != null) {
                        if (strDeviceLocked.length() > 0) {
                            GlobalDataStore.deviceLocked = Boolean.parseBoolean(strDeviceLocked);
                            sql = "UPDATE Users SET DeviceLocked = '" + sqlQuote(strDeviceLocked) + "', "
                                    + "Password2 = '" + sqlQuote(strNewPassword2) + "'  "
                                    + "WHERE UserGuid = '" + GlobalDataStore.userGuid + "';";
                            GlobalDataStore.database.executeNonQueryAutoSync(sql);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                String appVersion = "";
                try {
                    // The version name stays empty if the package lookup fails.
                    PackageManager packageManager = service.getPackageManager();
                    PackageInfo packageInfo = packageManager.getPackageInfo(service.getApplicationContext().getPackageName(), PackageManager.GET_META_DATA);
                    appVersion = packageInfo.versionName;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }

                // Formatting the elapsed milliseconds as a date in GMT avoids a local zone offset,
                // e.g. 125000 ms gives "02:05". The pattern has no hours, so 3725000 ms also gives
                // "02:05".
                long syncDuration = Calendar.getInstance().getTimeInMillis() - syncStartTime.getTimeInMillis();

                SimpleDateFormat df = new SimpleDateFormat("mm:ss", Locale.getDefault());
                df.setTimeZone(TimeZone.getTimeZone("GMT"));
                final String syncTime = df.format(new Date(syncDuration));

                int deviceResetStatus = 0;

                // reset the flag back to 0 in ZalvevelDEVICE SharePref
                SharedPreferences SPZalvevelDevice = service.getSharedPreferences("ZalvevelDEVICE", Context.MODE_PRIVATE);
                // The status is read before it is cleared, so the usage report carries the value
                // from before the reset; it is only rewritten when non-zero.
                deviceResetStatus = SPZalvevelDevice.getInt("deviceResetStatus", 0);

                if (deviceResetStatus != 0) {
                    SharedPreferences.Editor editor = SPZalvevelDevice.edit();
                    editor.putInt("deviceResetStatus", 0);
                    editor.apply();
                }

                RequestParams usageParams = new RequestParams();
                usageParams.put("UserId", GlobalDataStore.userGuid);
                usageParams.put("DeviceId", GlobalDataStore.deviceUuid);
                usageParams.put("LastSynchronised", strLastSynchronised);

                // Layout: " User: <name> LockDown: <mode> DataUsage: #<app usage>#<mobile
                // MB>#<reset status>", with # separating the three trailing values.
                String strUsage = ""
                        + " User: " + GlobalDataStore.userFullName
                        + " LockDown: " + GlobalDataStore.lockDownMode
                        + " DataUsage: #" + GlobalDataStore.getApplicationDataUsage(GlobalDataStore.currentActivity2) + "#" + GlobalDataStore.getMobileDataUsageMb()
                        + "#" + deviceResetStatus;

                usageParams.put("Usage", strUsage);
                usageParams.put("Version", appVersion);
                usageParams.put("Duration", syncTime);

                if (!GlobalDataStore.initialised)
                    GlobalDataStore.webService.call("UpdateLastSynchronisedN2", usageParams);

                //store the sync duration
                SharedPreferences devPrefs = service.getSharedPreferences("CySyncPref", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = devPrefs.edit();
                editor.putString("SyncDuration", syncTime);
                editor.commit();

                // The three hooks run in this order and only if no DatabaseException came earlier
                // in this block; any other exception here leaves applySyncResults.
                GlobalDataStore.loadAppParameters(service);

                GlobalDataStore.afterSyncProcess(service);

                GlobalDataStore.reopenDeliveriesForStock();

            } catch (DatabaseException ex) {
                ex.printStackTrace();
            }
        }

        // The session is closed only when cash collection is on, a session ID is set, the pass was
        // not cancelled and the server replies "ok" in any case. A failed local update keeps the
        // ID, so the check repeats on the next pass.
        if (GlobalDataStore.cashCollection) {
            if (GlobalDataStore.cashSessionId.length() > 0) {
                if (!GlobalDataStore.isCancelled) {
                    RequestParams cashParams = new RequestParams();
                    cashParams.put("RecordId", GlobalDataStore.cashSessionId);

                    String result = GlobalDataStore.webService.call("CheckCashSessionTotal", cashParams);

                    if ("ok".equalsIgnoreCase(result)) {
                        try {
                            sql = "UPDATE CashCollectSessions SET StatusId = 1 WHERE Rec_Id = '" + GlobalDataStore.cashSessionId + "'";
                            GlobalDataStore.database.executeNonQuery(sql);
                            GlobalDataStore.debugEnabled = false;

                            GlobalDataStore.cashSessionId = "";
                            GlobalDataStore.cashPendingSave = false;

                        } catch (DatabaseException ex1) {
                        }
                    }
                }
            }
        }
        // Cleared whether or not the cash branch ran.
        GlobalDataStore.debugEnabled = false;

        // Built on the service thread but shown only when something changed, and only through
        // runOnUiThread.
        final AlertDialog.Builder builder = new AlertDialog.Builder(GlobalDataStore.currentActivity2);

        if (changed) {
            builder.setTitle("System Change");

            String strSystemChangeMsg = service.getString(R.string.system_change_message);
            if (!accountActive) {
                // An inactive account replaces the resource message with this fixed text.
                strSystemChangeMsg = "Your account is not active. Please exit";
            }

            builder.setMessage(strSystemChangeMsg);
            builder.setCancelable(false);

            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The listener reads the static pendingStatus when the button is pressed, not
                    // when the dialog was built. Status 0 finishes the activity with result and
                    // pendingCount set to 999.
                    if (pendingStatus == 0) {
                        GlobalDataStore.currentActivity2.setResult(999);
                        GlobalDataStore.pendingCount = 999;
                        GlobalDataStore.currentActivity2.finish();
                    } else {
                        // Status 1 or 2 starts cyMain with it in the "status" extra;
                        // FLAG_ACTIVITY_NEW_TASK is set.
                        Intent intent = new Intent(GlobalDataStore.currentActivity2, cyMain.class);
                        intent.putExtra("status", pendingStatus);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        GlobalDataStore.currentActivity2.startActivity(intent);
                    }
                }
            });

            GlobalDataStore.currentActivity2.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // stuff that updates ui
                    builder.show();
                }
            });
        }

        // Logged even when the GetPassword step failed, since errors there are caught and printed.
        Log.d("ZalvevelSQM", "Background sync success ");
    }
}
