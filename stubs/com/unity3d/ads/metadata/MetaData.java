// Stands in for Unity Ads' MetaData (not served on Maven Central here): values set on one
// MetaData are kept by commit() in the process-wide store that get() reads.
package com.unity3d.ads.metadata;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class MetaData {
    private static final Map<String, Object> committed = new HashMap<>();
    private final Map<String, Object> values = new HashMap<>();

    public MetaData(Context context) {
    }

    public boolean set(String key, Object value) {
        values.put(key, value);
        return true;
    }

    public void commit() {
        synchronized (committed) {
            committed.putAll(values);
        }
    }

    public static Object get(String key) {
        synchronized (committed) {
            return committed.get(key);
        }
    }
}
