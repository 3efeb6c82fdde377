/*
 * Runs a background thread that polls a web service for messages every three minutes, but only if
 * an activity was registered in GlobalDataStore.currentActivity2 when the service was created. In
 * each cycle where the device is online and a user id is set, it fetches new rows in two calls and
 * merges them into DocumentsForSite. It then downloads the Documents table and acts on each row
 * according to its Category and Priority: it may open a read screen, post a notification, start a
 * sync or run a query. Finally it tries to send the emails queued in SendEmails. Every
 * notification and launched screen goes through that shared current activity, and onDestroy stops
 * the thread by interrupting it.
 */
package com.zalvevel.kit;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.zalvevel.common.CySync;
import com.zalvevel.common.GlobalDataStore;
import com.zalvevel.common.CypDatabase.DatabaseException;

import java.util.ArrayList;

import app.util2.CommonUtils;
import app.util2.RequestParams;
import app.util2.Row;
import app.util2.TableSqlBuilder;

public class MessageService extends Service {
    /**
     * Stays null when no activity was registered at creation, which is why onDestroy checks it.
     */
    private MessagePollThread pollThread;
    /**
     * Set true when the poll thread starts and false only when its sleep is interrupted, which
     * ends the loop.
     */
    private boolean running = false;
    /**
     * Reset to 1 at the start of each document batch and incremented before each row, so the rows
     * of a batch get ids 2, 3, and so on. A later batch reuses the same ids and so replaces the
     * earlier notifications.
     */
    private int notificationId = 2;
    private NotificationManager notificationManager;
    /**
     * Built from the current activity; showNotification posts through this instance.
     */
    private NotificationManagerCompat notificationManagerCompat;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public synchronized void onCreate()
    {
        super.onCreate();
        // Without a registered activity no thread is started, and the service only logs.
        if (GlobalDataStore.currentActivity2 != null) {
            notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
            notificationManagerCompat = NotificationManagerCompat.from(GlobalDataStore.currentActivity2);
            pollThread = new MessagePollThread();
            pollThread.start();
        }
        Log.v("ZalvevelSQM", "Started");
    }

    @Override
    public synchronized void onDestroy()
    {
        super.onDestroy();
        // The interrupt wakes the thread from sleep with InterruptedException, which clears
        // running and ends the loop.
        if (pollThread != null) {
            pollThread.interrupt();
        }
        pollThread = null;
        Log.v("ZalvevelSQM", "Stopped");
    }

    /**
     * Polling loop. priority and category hold the values of the row that syncDocuments is
     * currently handling.
     */
    class MessagePollThread extends Thread
    {
        public String priority = "";
        public int category = 0;

        @Override
        public void run()
        {
            running = true;
            while (running) {
                try {
                    // When offline or when no user id is set, the cycle skips all web calls and
                    // email sending but still sleeps.
                    if (CommonUtils.isOnline(GlobalDataStore.currentActivity2) && GlobalDataStore.userGuid.length() > 0) {
                        RequestParams params = new RequestParams();
                        params.add("UserId", GlobalDataStore.userGuid);
                        params.add("DeviceId", GlobalDataStore.deviceUuid);
                        params.add("BlockId", "");
                        ArrayList results = GlobalDataStore.webService.callForRows("GetNewMessagesForSite", params);
                        if (!results.isEmpty())
                        {
                            String blockId = ((TableSqlBuilder)results.get(0)).getColumnValue("BlockId");
                            if ((blockId != null) && (blockId.length() > 0)) {
                                params = new RequestParams();
                                params.add("UserId", GlobalDataStore.userGuid);
                                params.add("DeviceId", GlobalDataStore.deviceUuid);
                                params.add("BlockId", blockId);
                                results = GlobalDataStore.webService.callForRows("GetNewMessagesForSite", params);
                                if (!results.isEmpty()) {
                                    // The Rec_Id values already stored are passed to updateTable
                                    // together with the downloaded rows.
                                    ArrayList updates = GlobalDataStore.database.executeQuery("SELECT Rec_Id FROM DocumentsForSite;");

                                    // The row for TableId '42' holds the column lists for
                                    // DocumentsForSite; if that row is missing, get(0) throws and
                                    // the generic handler in run catches it.
                                    Row row = (Row) GlobalDataStore.database.executeQuery("SELECT DownloadColumns, UploadColumns FROM SyncTables WHERE TableId = '42';").get(0);
                                    String downloadColumns = row.getValue("DownloadColumns");
                                    String uploadColumns = row.getValue("UploadColumns");

                                    try {
                                        GlobalDataStore.updateTable("DocumentsForSite", uploadColumns, downloadColumns, updates, results, blockId);
                                        // The LocationGuid of the first message row is applied to
                                        // every document handled in this pass.
                                        syncDocuments(((TableSqlBuilder) results.get(0)).getColumnValue("LocationGuid"));
                                        ComponentName componentInfo = GlobalDataStore.currentActivity2.getComponentName();
                                        String className = componentInfo.getClassName();
                                        // When the messages screen is in front, it gets an empty
                                        // message 0 on its handler after the update.
                                        if (className.equalsIgnoreCase("com.zalvevel.kit.CyKitMessages"))
                                        {
                                            Log.v("ZalvevelSQM", "In CyKitMessages");
                                            ((CyKitMessages)GlobalDataStore.currentActivity2).handler.sendEmptyMessage(0);
                                        }
                                    } catch (DatabaseException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                        // Send emails
                        sendPendingEmails();
                    }

                    // 180000 ms is 3 minutes between cycles.
                    sleep(180000);  // 3 minutes
                } catch (InterruptedException e) {
                    running = false;
                } catch (Exception e) {
                    Log.e("ZalvevelSQM", "Message poll failed", e);
                    try {
                        sleep(180000);  // 3 minutes
                    } catch (InterruptedException ie) {
                        running = false;
                    }
                }
            }
        }

        /**
         * Downloads the Documents table (TableId 43) in two steps. The string returned by
         * DownloadZippedTable is parsed as a count, with null or empty treated as "0", meaning
         * nothing to fetch. When the count is positive, that same string is sent as BlockId to
         * DownloadTable; for example, a reply of "7" sends BlockId "7". A reply that is not a
         * number makes parseInt throw, and the exception reaches run's generic handler.
         */
        private void syncDocuments(String locationGuid) {
            RequestParams params = new RequestParams();
            params.add("UserId", GlobalDataStore.userGuid);
            params.add("DeviceId", GlobalDataStore.deviceUuid);
            params.add("TableName", "Documents");
            params.add("TableId", "43");
            params.add("BlockId", "");
            // The existing ids are read before the download so updateTable can compare them with
            // the incoming rows.
            ArrayList updates = GlobalDataStore.database.executeQuery("SELECT Rec_Id FROM Documents;");
            String json_result = GlobalDataStore.webService.callForString("DownloadZippedTable", params);
            if (json_result == null || json_result.length() == 0) json_result = "0";
            int blocks = Integer.parseInt(json_result);

            if (blocks > 0) {
                params = new RequestParams();
                params.add("UserId", GlobalDataStore.userGuid);
                params.add("DeviceId", GlobalDataStore.deviceUuid);
                params.add("TableName", "Documents");
                params.add("TableId", "43");
                params.add("BlockId", json_result);
                ArrayList results = GlobalDataStore.webService.callForRows("DownloadTable", params);
                if (!results.isEmpty()) {
                    // Check the table columns
                    Row row = (Row) GlobalDataStore.database.executeQuery("SELECT DownloadColumns, UploadColumns FROM SyncTables WHERE TableId = '43';").get(0);
                    String downloadColumns = row.getValue("DownloadColumns");
                    String uploadColumns = row.getValue("UploadColumns");

                    try {
                        GlobalDataStore.updateTable("Documents", uploadColumns, downloadColumns, updates, results, json_result);
                        notificationId = 1;
                        for (TableSqlBuilder result : (ArrayList<TableSqlBuilder>) results)
                        {
                            notificationId++;
                            String title = result.getColumnValue("Title");
                            String note = result.getColumnValue("Note");
                            String docGuid = result.getColumnValue("DocumentGuid");
                            priority = result.getColumnValue("Priority");
                            String sCategory = result.getColumnValue("Category");
                            // A missing Category counts as 0. A value that is not a number throws
                            // NumberFormatException, which the DatabaseException handler does not
                            // catch, so the rest of the batch is skipped.
                            category = 0;
                            if (sCategory != null) {
                                category = Integer.parseInt(sCategory);
                            }

                            Log.v("ZalvevelSQM", "Running - "+title); // ZalvevelSQM is the tag
                            // Handles categories 0, 3, 4, 9, 10 and 99; rows with any other
                            // category are only logged.
                            switch(category) {
                                case 0:
                                    // Priority "2" opens the read screen at once with request code
                                    // 99. A notification follows for any row with a non-empty
                                    // title, whatever its priority.
                                    if (priority.equalsIgnoreCase("2")) {
                                        Log.v("ZalvevelSQM", "Show message now");
                                        Bundle bundle = new Bundle();
                                        bundle.putString("Message", title);
                                        bundle.putString("Note", note);
                                        bundle.putString("DocumentGuid", docGuid);
                                        bundle.putString("LookedAt", "false");
                                        bundle.putInt("NotificationId", notificationId);
                                        bundle.putString("LocationGuid", locationGuid);
                                        final Intent readMessage = new Intent(GlobalDataStore.currentActivity2,
                                                CyKitReadMessage.class);
                                        readMessage.putExtras(bundle);
                                        GlobalDataStore.currentActivity2.startActivityForResult(readMessage, 99);
                                    }
                                    // Show in the Notifications UI and the status bar
                                    if(title.length() > 0) {
                                        showNotification(title, note, docGuid, notificationId, locationGuid);
                                    }
                                    break;
                                case 3:
                                case 4:
                                    // For categories 3 and 4 at priority "2", the read screen and
                                    // notification appear only when the current location matches
                                    // the message's location and hasFreeMeals is set. Otherwise
                                    // nothing is shown, because the break skips the notification
                                    // below.
                                    if (priority.equalsIgnoreCase("2")) {
                                        Log.v("ZalvevelSQM", "Show message now");
                                        Bundle bundle = new Bundle();
                                        bundle.putString("Message", title);
                                        bundle.putString("Note", note);
                                        bundle.putString("DocumentGuid", docGuid);
                                        bundle.putString("LookedAt", "false");
                                        bundle.putInt("NotificationId", notificationId);
                                        bundle.putString("LocationGuid", locationGuid);
                                        String currentLocation = GlobalDataStore.locationGuid;
                                        // The length check keeps an empty current location from
                                        // matching a message with an empty LocationGuid.
                                        if (currentLocation != null && currentLocation.length() > 0 && GlobalDataStore.locationGuid.equals(locationGuid) && GlobalDataStore.hasFreeMeals) {
                                            final Intent readMessage = new Intent(GlobalDataStore.currentActivity2,
                                                    CyKitReadMessage.class);
                                            readMessage.putExtras(bundle);
                                            GlobalDataStore.currentActivity2.startActivityForResult(readMessage, 99);
                                            if (title.length() > 0) {
                                                showNotification(title, note, docGuid, notificationId, locationGuid);
                                            }
                                        }
                                        break;
                                    }
                                    // Show in the Notifications UI and the status bar
                                    if(title.length()>0) {
                                        showNotification(title, note, docGuid, notificationId, locationGuid);
                                    }
                                    break;
                                case 9:
                                    // The note holds the target device id; a null or empty note
                                    // targets every device. The sync screen is started with
                                    // request code 13.
                                    if (isTargetedAtThisDevice(note)) {
                                        Intent intent = new Intent(MessageService.this, CySync.class);
                                        intent.putExtra("AutoSync", true);
                                        GlobalDataStore.currentActivity2.startActivityForResult(intent, 13);
                                    }
                                    break;
                                case 10:
                                    // The note holds "device id~query"; the query runs only on the targeted device
                                    String query = "";
                                    // Example: the note "dev1~SELECT 1" gives the device id "dev1"
                                    // and the query "SELECT 1". Without a "~", the whole note
                                    // stays as the device id and the query stays empty, so nothing
                                    // runs. Any parts after the second one are ignored.
                                    if (note != null) {
                                        String values[] = note.split("~");
                                        if (values.length >= 2) {
                                            note = values[0];
                                            query = values[1];
                                        }
                                    }
                                    if(isTargetedAtThisDevice(note)) {
                                        // Nothing runs when the database is not open or the query
                                        // is empty.
                                        if((GlobalDataStore.database != null) && !query.equals("")) {
                                            GlobalDataStore.database.executeQuery(query);
                                        }
                                    }
                                    break;
                                case 99:
                                    // Sets the full-sync flag before the sync screen opens, and
                                    // starts that screen without asking for a result.
                                    if (isTargetedAtThisDevice(note)) {
                                        GlobalDataStore.forceFullSync = true;
                                        Intent intent = new Intent(MessageService.this, CySync.class);
                                        intent.putExtra("AutoSync", true);
                                        GlobalDataStore.currentActivity2.startActivity(intent);
                                    }
                                    break;
                            }
                        }
                    } catch (DatabaseException e) {
                        e.printStackTrace();
                    }
                }
            }

        }

        /**
         * Reads every queued row in SendEmails and posts each one to SendEmail. Only rows whose
         * reply equals "OK", ignoring case, are deleted, so failed sends stay queued for the next
         * cycle. The deletes run inside one transaction on the underlying database. If an
         * exception escapes the loop, setTransactionSuccessful is skipped and endTransaction in
         * finally rolls back the deletes from that pass.
         */
        private void sendPendingEmails() {
            // Messages waiting to be sent to an email address
            ArrayList results = GlobalDataStore.database.executeQuery("SELECT * FROM SendEmails");
            if(!results.isEmpty()) {
                Row sendEmail;
                try {
                    GlobalDataStore.database.database.beginTransaction();
                    for(Object o : results) {
                        sendEmail = (Row) o;
                        // Send the email to the webservice, if successful delete the row
                        RequestParams params = new RequestParams();
                        params.add("From", sendEmail.getValue("FromAddress"));
                        params.add("To", sendEmail.getValue("ToAddress"));
                        params.add("Subject", sendEmail.getValue("Subject"));
                        params.add("Body", sendEmail.getValue("Body"));
                        String result = null;
                        // A failed call leaves result null, which never equals "OK", so that row
                        // is kept.
                        try {
                            result = GlobalDataStore.webService.callForString("SendEmail", params);
                        } catch (Exception e) {
                            Log.e("ZalvevelSQM", "SendEmail failed", e);
                        }
                        if ("OK".equalsIgnoreCase(result)) {
                            // Delete the row from SendEmails
                            String sql = "DELETE FROM SendEmails WHERE _id = " + sendEmail.getValue("_id");
                            GlobalDataStore.database.executeNonQuery(sql);
                        }
                    }
                    GlobalDataStore.database.database.setTransactionSuccessful();
                } catch (Exception exc) {
                    Log.e("ZalvevelSQM", "Sending pending emails failed", exc);
                } finally {
                    GlobalDataStore.database.database.endTransaction();
                }
            }
        }

        /**
         * The first notification carries the full title and note in big-text style and is attached
         * as an extra wearable page. The main notification shows a fixed title with the message
         * title as its text, opens the read screen when tapped and is removed on tap because of
         * auto-cancel. Because notifyId is also the notification id, posting again with the same
         * id replaces the earlier notification.
         */
        private void showNotification(String title, String note, String docGuid, int notifyId, String locationGuid) {
            // Create the individual page style for the main display screen
            NotificationCompat.BigTextStyle mainPageStyle = new NotificationCompat.BigTextStyle();
            mainPageStyle.setBigContentTitle(title);
            mainPageStyle.bigText(note);
            Notification notificationPage = new NotificationCompat.Builder(GlobalDataStore.currentActivity2).setStyle(mainPageStyle).build();

            NotificationCompat.WearableExtender secondaryPages = new NotificationCompat.WearableExtender();
            secondaryPages.addPage(notificationPage).setHintHideIcon(false);

            Notification notification = new NotificationCompat.Builder(GlobalDataStore.currentActivity2)
                    .setContentTitle("Zalvevel Message")
                    .setContentText(title)
                    .setSmallIcon(R.drawable.ic_notification_grid)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setContentIntent(createReadIntent(title, note, docGuid, notifyId, locationGuid))
                    .setAutoCancel(true)
                    .extend(secondaryPages)
                    .build();
            notificationManagerCompat.notify(notifyId, notification);
        }

        /**
         * A null or empty code targets every device; any other code must equal deviceUuid exactly,
         * with case counting. For example, "abc" against a device id of "abd" returns false.
         */
        private boolean isTargetedAtThisDevice(String notes)
        {
            if (notes == null) return((true)); // No code so applies to all
            if (notes.equals("")) return((true)); // Empty code so applies to all
            if(notes.equals(GlobalDataStore.deviceUuid))
            {
                return((true)); // Device ID match
            }
            return(false);
        }

        /**
         * Both branches build the same read-screen intent; FLAG_ACTIVITY_NEW_TASK lets it start
         * from a notification tap. Using notifyId as the request code keeps one PendingIntent for
         * each notification, and FLAG_UPDATE_CURRENT replaces the extras when an id is reused.
         */
        private PendingIntent createReadIntent( String title, String note, String docGuid, int notifyId, String locationGuid)
        {
            PendingIntent pendingIntent = null;
            Intent readMessage;

            // From Android 12 (API 31) a PendingIntent must declare whether it is mutable, so
            // FLAG_MUTABLE is added only on those versions.
            if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                readMessage = new Intent(GlobalDataStore.currentActivity2,
                        CyKitReadMessage.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .putExtra("Message", title)
                        .putExtra("Note", note)
                        .putExtra("DocumentGuid", docGuid)
                        .putExtra("LookedAt", "false")
                        .putExtra("NotificationId", notifyId)
                        .putExtra("LocationGuid", locationGuid);
                pendingIntent = PendingIntent.getActivity(GlobalDataStore.currentActivity2,
                        notifyId, readMessage, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
            } else
            {
                readMessage = new Intent(GlobalDataStore.currentActivity2,
                    CyKitReadMessage.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra("Message", title)
                    .putExtra("Note", note)
                    .putExtra("DocumentGuid", docGuid)
                    .putExtra("LookedAt", "false")
                    .putExtra("NotificationId", notifyId)
                    .putExtra("LocationGuid", locationGuid);
                pendingIntent = PendingIntent.getActivity(GlobalDataStore.currentActivity2,
                    notifyId, readMessage, PendingIntent.FLAG_UPDATE_CURRENT);
            }

            return pendingIntent;
        }


    }
}
