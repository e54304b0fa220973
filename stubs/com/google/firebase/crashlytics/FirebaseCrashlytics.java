// Stands in for Firebase Crashlytics (not served on Maven Central here): non-fatal exceptions
// are recorded to the log (android.util.Log, tag "FirebaseCrashlytics").
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {
    private static FirebaseCrashlytics instance;

    public static synchronized FirebaseCrashlytics getInstance() {
        if (instance == null)
            instance = new FirebaseCrashlytics();
        return instance;
    }

    public void recordException(Throwable throwable) {
        // Only logs here; Crashlytics uploads the report.
        Log.e("FirebaseCrashlytics", "non-fatal: " + throwable, throwable);
    }
}
