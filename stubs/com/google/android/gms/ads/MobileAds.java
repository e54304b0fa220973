// Stands in for Google Mobile Ads' MobileAds (not served on Maven Central here): initialisation
// completes at once, reported to the listener on the main looper.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MobileAds {
    private static boolean initialized;

    public static void initialize(Context context, final OnInitializationCompleteListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            initialized = true;
            if (listener != null)
                listener.onInitializationComplete(new InitializationStatus() {});
        });
    }

    public static boolean isInitialized() {
        return initialized;
    }
}
