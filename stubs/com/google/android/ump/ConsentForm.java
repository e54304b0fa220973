// Stands in for UMP's ConsentForm: show() counts the showing, records the person's consent
// (OBTAINED) and reports the dismissal on the main looper, without a screen.
package com.google.android.ump;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class ConsentForm {
    private static int shownCount;
    private final ConsentInformation consentInformation;

    public interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError formError);
    }

    ConsentForm(ConsentInformation consentInformation) {
        this.consentInformation = consentInformation;
    }

    public void show(Activity activity, final OnConsentFormDismissedListener listener) {
        shownCount++;
        Log.i("ConsentForm", "shown");
        new Handler(Looper.getMainLooper()).post(() -> {
            consentInformation.obtained();
            listener.onConsentFormDismissed(null);
        });
    }

    /** How many consent forms have been shown in this process. */
    public static int getShownCount() {
        return shownCount;
    }
}
