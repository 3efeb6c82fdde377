/*
 * Asks a web service for a remote command meant for this device and carries it out.
 * handleRemoteCommand reads the user guid, device id and service URL from the "CyUser" preferences
 * and calls HandleTabletRemotely. It then switches on the Status column of the first returned row:
 * statuses 1 to 5 pass through handleData, which chooses openMainScreen when the app's database or
 * user is not set and openOtherScreen otherwise, and status 6 shows a message. The static fields
 * keep the settings and Service from the latest call, and later methods use that Service to start
 * activities.
 */
package com.zalvevel.common;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;

import com.zalvevel.common.CypDatabase.DatabaseException;
import com.zalvevel.kit.CyKitReadMessage;
import com.zalvevel.sqm.cyMain;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;

import app.util2.DateUtils;
import app.util2.Logger;
import app.util2.RequestParams;
import app.util2.Row;
import app.util2.TableSqlBuilder;
import app.util2.WebService;

/**
 * Holds only static members and is used through handleRemoteCommand.
 */
public abstract class RemoteCommandHandler
{

    /**
     * Overwritten from preferences on every handleRemoteCommand call.
     */
    static String userGuid = "";
    static String deviceId = "";
    static String webServiceUrl = "";
    /**
     * Created on first use and reused; its url is reset from preferences on each call.
     */
    static WebService webService;
    /**
     * The Service passed to the latest handleRemoteCommand call, used as the Context for
     * startActivity.
     */
    static Service service;

    /**
     * Returns false when a setting is missing, no rows come back, the status is 6 or unknown, or
     * an exception is caught; otherwise it returns the result of handleData.
     */
    public static boolean handleRemoteCommand(Service s)
    {
        try
        {
            Logger.log("TabletRemoteMethods callWebService ");

            service = s;
            if (webService == null)
                webService = new WebService();
            SharedPreferences prefs = s.getSharedPreferences("CyUser", Context.MODE_PRIVATE);
            userGuid = prefs.getString("userGuid", null);
            deviceId = prefs.getString("deviceId", null);
            webServiceUrl = prefs.getString("webServiceUrl", null);
            webService.url = webServiceUrl;
            if (userGuid == null || deviceId == null || webServiceUrl == null)
            {
                Log.d("dddddddddd", "HandleTabletRemotely no user data ");
                return false;
            }
            RequestParams params = new RequestParams();
            params.put("UserId", userGuid);
            params.put("DeviceId", deviceId);
            ArrayList result = webService.callForRows("HandleTabletRemotely", params);
            if (result == null || result.size() == 0)
            {
                Log.d("dddddddddd", "HandleTabletRemotely no data ");
                return false;
            }
            // Only the first row is read; a missing or non-numeric Status makes parseInt throw,
            // and the catch below then yields false.
            int status = Integer.parseInt(((TableSqlBuilder) result.get(0)).getColumnValue("Status"));
            Log.d("ddddddddddd", "HandleTabletRemotely status " + status);
            switch (status)
            {
                case 2:
                case 1:
                case 5:
                    // These statuses carry no payload, so an empty string is passed.
                    return handleData(status, "");
                case 4:
                case 3:
                    // For 3 and 4, Data holds SQL text that openOtherScreen executes.
                    return handleData(status, ((TableSqlBuilder) result.get(0)).getColumnValue("Data"));
                case 6:
                    String data = ((TableSqlBuilder) result.get(0)).getColumnValue("Data");
                    // A null Data shows nothing; either way the method falls through to return
                    // false.
                    if (data != null) showMessage(s, data);
                    break;
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        } catch (ExceptionInInitializerError ex)
        {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Falls back to openMainScreen when the database or user guid is not set, and also when
     * openOtherScreen throws. The Error catches cover classes that fail to initialise or load
     * there.
     */
    private static boolean handleData(int status, String data)
    {
        try
        {
            Logger.log("TabletRemoteMethods handleData ");
            if (GlobalDataStore.database == null || GlobalDataStore.userGuid == null)
                return openMainScreen(status, data);
            return openOtherScreen(status, data);
        } catch (Exception e)
        {
            e.printStackTrace();
            return openMainScreen(status, data);
        } catch (ExceptionInInitializerError ex)
        {
            ex.printStackTrace();
            return openMainScreen(status, data);
        } catch (NoClassDefFoundError ez)
        {
            ez.printStackTrace();
            return openMainScreen(status, data);
        }
    }

    /**
     * Finishes the current activity, printing and ignoring any failure such as a null
     * currentActivity, then starts cyMain with status and data as extras. Returns true once
     * startActivity returns.
     */
    private static boolean openMainScreen(int status, String data)
    {
        try
        {
            Logger.log("TabletRemoteMethods openMainScreen ");
            GlobalDataStore.currentActivity.finish();
        } catch (Exception e)
        {
            e.printStackTrace();
        } catch (ExceptionInInitializerError ex)
        {
            ex.printStackTrace();
        } catch (NoClassDefFoundError ez)
        {
            ez.printStackTrace();
        }
        Intent cyMainIntent = new Intent(service, cyMain.class);
        cyMainIntent.putExtra("status", status);
        cyMainIntent.putExtra("data", data);
        // Starting an activity from a Service, which is not an Activity context, requires
        // FLAG_ACTIVITY_NEW_TASK.
        cyMainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        cyMainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        service.startActivity(cyMainIntent);
        return true;
    }

    /**
     * Vibrates for 500 ms, using VibrationEffect from API 26 and the older vibrate(long) below
     * that. It then plays the default notification sound, with any failure caught so the message
     * still opens, and starts CyKitReadMessage with the text under "Message".
     */
    private static void showMessage(Service s, String message)
    {

        Vibrator vibrator = (Vibrator) s.getSystemService(Context.VIBRATOR_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            vibrator.vibrate(VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE));
        } else
        {
            vibrator.vibrate(500);
        }

        try
        {
            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone r = RingtoneManager.getRingtone(s, notification);
            r.play();
        } catch (Exception e) {
            e.printStackTrace();
        }

        Intent intent = new Intent(s, CyKitReadMessage.class);
        Bundle bundle = new Bundle();
        bundle.putString("Message", message);
        intent.putExtras(bundle);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        s.startActivity(intent);
    }

    /**
     * Status 1 syncs only if the last sync is old enough; 2 sets autoSyncRequested and always
     * syncs; 5 reopens the main screen; 3 runs Data as SQL and returns false; 4 runs Data and then
     * syncs. Any other status returns false.
     */
    private static boolean openOtherScreen(int status, String data)
    {
        Logger.log("TabletRemoteMethods openOtherScreen ");
        if (status == 1)
        {
            try
            {
                String selectQuery = "SELECT LastSynchronised FROM Users";
                ArrayList users = GlobalDataStore.database.executeQuery(selectQuery);
                Row row = (Row) users.get(0);
                String lastSync = row.getValue("LastSynchronised");
                Date dt = DateUtils.parseDate(lastSync);
                Date now = DateUtils.parseDate(DateUtils.getNowIso());
                long diff = DateUtils.millisBetween(now, dt);
                // The limit is 1000*60*5 = 300000 ms. A diff of 240000 (four minutes) starts
                // nothing, while 360000 (six minutes) starts CySync. An empty Users table makes
                // get(0) throw past this catch, and handleData then opens the main screen.
                if (diff > 1000 * 60 * 5)
                {
                    Intent cySyncIntent = new Intent(service, CySync.class);
                    cySyncIntent.putExtra("AutoSync", true);
                    cySyncIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    cySyncIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    service.startActivity(cySyncIntent);
                }
            } catch (ParseException e)
            {
                e.printStackTrace();
            }
            return true;
        } else if (status == 2)
        {
            GlobalDataStore.autoSyncRequested = true;
            Intent cySyncIntent = new Intent(service, CySync.class);
            cySyncIntent.putExtra("AutoSync", true);
            cySyncIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            cySyncIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            service.startActivity(cySyncIntent);
            return true;
        } else if (status == 5)
        {
            openMainScreen(status, data);
            return true;
        } else if (status == 3)
        {
            if (data != null)
            {
                try
                {
                    GlobalDataStore.database.executeNonQuery(data);
                } catch (DatabaseException e)
                {
                    e.printStackTrace();
                }
            }
            // Returns false even when the SQL ran, and a DatabaseException is only printed.
            return false;
        } else if (status == 4)
        {
            if (data != null)
            {
                try
                {
                    GlobalDataStore.database.executeNonQuery(data);
                    // The sync starts only if the SQL did not throw; the branch returns true
                    // either way, even when Data is null.
                    Intent cySyncIntent = new Intent(service, CySync.class);
                    cySyncIntent.putExtra("AutoSync", true);
                    cySyncIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    cySyncIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    service.startActivity(cySyncIntent);
                } catch (DatabaseException e)
                {
                    e.printStackTrace();
                }
            }
            return true;
        }
        return false;
    }
}
