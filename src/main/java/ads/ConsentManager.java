package ads;

import android.app.Activity;
import android.net.Uri;

import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkSettings;
import com.pelvinia.base.DialogUtils;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

/**
 * Handles App Lovin Terms & Privacy flow and Google UMP (GDPR) consent form.
 */
public class ConsentManager {

    /**
     * Sets up App Lovin T&P settings and loads the UMP consent form if one is available.
     *
     * @param act the Activity that owns the consent form
     */
    public static void requestConsent(final Activity act) {
        // The AppLovin terms and privacy flow must be configured before its SDK initializes to
        // take effect.
        try {
            final AppLovinSdkSettings appLovinSettings =
                    AppLovinSdk.getInstance(act).getSettings();

            appLovinSettings.getTermsAndPrivacyPolicyFlowSettings().setEnabled(true);
            appLovinSettings.setMuted(false);
            appLovinSettings.getTermsAndPrivacyPolicyFlowSettings().setPrivacyPolicyUri(
                    Uri.parse("https://privacy.example/policy"));
            appLovinSettings.getTermsAndPrivacyPolicyFlowSettings().setTermsOfServiceUri(
                    Uri.parse("https://privacy.example/policy"));
            appLovinSettings.getTermsAndPrivacyPolicyFlowSettings()
                    .setShowTermsAndPrivacyPolicyAlertInGdpr(true);

            // Users are not tagged as under the age of consent for this request.
            final ConsentRequestParameters params = new ConsentRequestParameters.Builder()
                    .setTagForUnderAgeOfConsent(false)
                    .build();

            final ConsentInformation consentInformation =
                    UserMessagingPlatform.getConsentInformation(act);
            consentInformation.requestConsentInfoUpdate(
                    act,
                    params,
                    new ConsentInformation.OnConsentInfoUpdateSuccessListener() {
                        @Override
                        public void onConsentInfoUpdateSuccess() {
                            // The form is loaded only when UMP reports one exists; whether it is
                            // then shown depends on the consent status.
                            if (consentInformation.isConsentFormAvailable()) {
                                showConsentForm(act, consentInformation);
                            }
                        }
                    },
                    new ConsentInformation.OnConsentInfoUpdateFailureListener() {
                        @Override
                        public void onConsentInfoUpdateFailure(FormError formError) {
                            // Consent info update failed – ignored
                        }
                    });

        } catch (Exception e) {
            DialogUtils.reportError(e);
        }
    }

    /** Loads the UMP consent form; it is shown if consent is still required. */
    static void showConsentForm(Activity act, ConsentInformation consentInformation) {
        // Load failures are swallowed, so the consent loop simply stops without a retry.
        UserMessagingPlatform.loadConsentForm(
                act,
                new ConsentFormLoadListener(consentInformation, act),
                new UserMessagingPlatform.OnConsentFormLoadFailureListener() {
                    @Override
                    public void onConsentFormLoadFailure(FormError formError) {
                        // Failed to load consent form – ignored
                    }
                });
    }
}
