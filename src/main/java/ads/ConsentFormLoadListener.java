/*
 * Handles a successful UMP form load by checking the consent status at that moment.
 * ConsentDismissListener reads both fields and reloads the form through
 * ConsentManager.showConsentForm after each dismissal, so the form keeps coming back until the
 * status is no longer REQUIRED.
 */
package ads;

import android.app.Activity;

import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.UserMessagingPlatform;

/** Shows the loaded consent form only while consent is required. */
class ConsentFormLoadListener implements UserMessagingPlatform.OnConsentFormLoadSuccessListener {
    final ConsentInformation consentInformation;
    final Activity activity;

    ConsentFormLoadListener(
            ConsentInformation consentInformation, Activity activity) {
        this.consentInformation = consentInformation;
        this.activity = activity;
    }

    @Override
    public void onConsentFormLoadSuccess(ConsentForm consentForm) {
        if (consentInformation.getConsentStatus()
                == ConsentInformation.ConsentStatus.REQUIRED) {
            consentForm.show(activity, new ConsentDismissListener(this));
        }
    }
}
