package ads;

import com.google.android.ump.ConsentForm;
import com.google.android.ump.FormError;

/** Reloads the consent form after dismissal; it is shown again while consent is still required. */
class ConsentDismissListener implements ConsentForm.OnConsentFormDismissedListener {
    final ConsentFormLoadListener loadListener;

    ConsentDismissListener(ConsentFormLoadListener loadListener) {
        this.loadListener = loadListener;
    }

    @Override
    public void onConsentFormDismissed(FormError formError) {
        // Reloads the form regardless of formError; the load listener decides whether to show it.
        ConsentManager.showConsentForm(loadListener.activity, loadListener.consentInformation);
    }
}
