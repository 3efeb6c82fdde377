/*
 * Handles push data messages for app 181. When the message names a collection location the main
 * form has loaded, it bumps that form's new-order or updated-order counter. If the current screen
 * is one of three click-and-collect screens, it then calls that screen's onConfirm. Messages with
 * no data, another app number or an unknown location change nothing, and new tokens are only
 * logged.
 */
package com.zalvevel.common;

import android.util.Log;

import app.menu.ItemActionListener;

import com.zalvevel.kit.clickandcollect.CyCCMainForm;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;

public class CyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d("dddddd", "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0)
        {
            Log.d("dddddd", "Message data payload: " + remoteMessage.getData());

            try
            {
                // Both type and app must be present as integers. A missing or non-numeric value
                // throws, is caught below, and the message is dropped.
                int type = Integer.parseInt(remoteMessage.getData().get("type"));
                int app = Integer.parseInt(remoteMessage.getData().get("app"));
                if (app != 181)
                    return;

                String collectionPointGuid = remoteMessage.getData().get("collectionLocationGuid");
                if (CyCCMainForm.collectionLocations != null)
                {
                    for (int count = 0; count < CyCCMainForm.collectionLocations.length(); count++)
                    {
                        JSONObject item = CyCCMainForm.collectionLocations.getJSONObject(count);
                        String guid = item.getString("collectionLocationGuid");
                        // Location guids are compared ignoring case, and only the first matching
                        // location is handled because the loop breaks after it.
                        if (guid.equalsIgnoreCase(collectionPointGuid))
                        {
                            // Type 1 counts a new order and type 2 an updated one. Any other type
                            // changes no counter but still reaches the screen check.
                            switch(type)
                            {
                                case 1:
                                    CyCCMainForm.newOrderCount++;
                                    break;
                                case 2:
                                    CyCCMainForm.updatedOrderCount++;
                                    break;
                                default:
                                    break;
                            }

                            Class c = GlobalDataStore.currentActivity2.getClass();
                            // Screens are matched by simple class name. Any other screen returns
                            // here after the counter has already changed, and the three listed
                            // screens are cast to ItemActionListener.
                            switch (c.getSimpleName())
                            {
                                case "CyCCMainForm":
                                    break;
                                case "CyCCDashboard":
                                    break;
                                case "CyCCOrders":
                                    break;
                                default:
                                    return;
                            }

                            ((ItemActionListener) GlobalDataStore.currentActivity2).onConfirm();
                            break;
                        }
                    }
                }
            }
            catch (Exception ex)
            {
                Log.e("dddddd", "Failed to handle message data payload", ex);
            }
        }
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        Log.d("ddddddddddddd", "onNewToken " + token);
    }
}
