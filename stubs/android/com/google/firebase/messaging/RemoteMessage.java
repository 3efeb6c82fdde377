/*
 * Stand-in for Firebase Cloud Messaging's received message: the sender and the data pairs of a
 * push message, read from the extras of the Intent that delivered it.
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final String from;
    private final Map<String, String> data = new HashMap<String, String>();

    public RemoteMessage(Bundle extras) {
        from = extras.getString("from");
        for (String key : extras.keySet()) {
            if (!key.equals("from") && !key.startsWith("google.") && extras.get(key) != null) {
                data.put(key, String.valueOf(extras.get(key)));
            }
        }
    }

    public String getFrom() {
        return from;
    }

    public Map<String, String> getData() {
        return data;
    }
}
