// Stands in for Firebase Analytics (not served on Maven Central here): events are recorded to
// the log (android.util.Log, tag "FirebaseAnalytics") as "name {param=value, ...}".
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.TreeMap;

public class FirebaseAnalytics {
    private static FirebaseAnalytics instance;

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null)
            instance = new FirebaseAnalytics();
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        TreeMap<String, Object> values = new TreeMap<>();
        if (params != null)
            for (String key : params.keySet())
                values.put(key, params.get(key));
        // Only logs here; Firebase Analytics uploads the events.
        Log.i("FirebaseAnalytics", name + " " + values);
    }
}
