// Stands in for UMP's ConsentInformation: the update (on the main looper) always succeeds, makes
// the form available and asks for consent (REQUIRED) until the form has been answered (OBTAINED);
// reset() forgets the answer.
package com.google.android.ump;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class ConsentInformation {
    private int consentStatus = ConsentStatus.UNKNOWN;
    private boolean formAvailable;

    public interface ConsentStatus {
        int UNKNOWN = 0;
        int NOT_REQUIRED = 1;
        int REQUIRED = 2;
        int OBTAINED = 3;
    }

    public interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError formError);
    }

    ConsentInformation() {
    }

    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
                                         final OnConsentInfoUpdateSuccessListener successListener,
                                         OnConsentInfoUpdateFailureListener failureListener) {
        // Never calls failureListener and ignores the parameters here; UMP contacts the network
        // and can report an update failure.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (consentStatus != ConsentStatus.OBTAINED)
                consentStatus = ConsentStatus.REQUIRED;
            formAvailable = true;
            successListener.onConsentInfoUpdateSuccess();
        });
    }

    public int getConsentStatus() {
        return consentStatus;
    }

    public boolean isConsentFormAvailable() {
        return formAvailable;
    }

    public void reset() {
        consentStatus = ConsentStatus.UNKNOWN;
        formAvailable = false;
    }

    void obtained() {
        consentStatus = ConsentStatus.OBTAINED;
    }
}
