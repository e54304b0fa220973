// Stands in for Firebase Messaging's RemoteMessage: a received message, made from the Bundle the
// delivery carries ("from" plus the data pairs).
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final String from;
    private final Map<String, String> data = new HashMap<>();

    public RemoteMessage(Bundle bundle) {
        this.from = bundle.getString("from");
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            // Unlike Firebase, keeps "google." and "gcm." keys.
            if (!key.equals("from") && value != null)
                data.put(key, value.toString());
        }
    }

    public String getFrom() {
        return from;
    }

    public Map<String, String> getData() {
        return data;
    }
}
