package ads;

import com.applovin.sdk.AppLovinPrivacySettings;
import com.pelvinia.base.BaseActivity;
import com.pelvinia.base.DialogUtils;
import com.facebook.ads.AdSettings;
import com.google.android.gms.ads.MobileAds;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.UserMessagingPlatform;
import com.unity3d.ads.metadata.MetaData;

public class AdsInitializer {

    public interface InitCallback {
        void onFinished();
    }

    /**
     * Declares the user's consent, as UMP reports it now, to the mediation networks and
     * initializes Mobile Ads.
     * Calls callback.onFinished() once initialization is complete, or right away on failure.
     */
    public static void initialize(final BaseActivity act, final InitCallback callback) {
        // Any exception from the consent setters skips MobileAds.initialize, so the callback is
        // invoked from the catch block instead; either way it runs exactly once per call.
        try {
            // Consent is declared only once UMP reports it obtained, or where UMP needs none.
            final int consentStatus = UserMessagingPlatform.getConsentInformation(act).getConsentStatus();
            final boolean consent = consentStatus == ConsentInformation.ConsentStatus.OBTAINED
                    || consentStatus == ConsentInformation.ConsentStatus.NOT_REQUIRED;
            // Facebook: no data processing options
            AdSettings.setDataProcessingOptions(new String[] {});

            // Unity GDPR + Privacy consent
            MetaData gdprMeta = new MetaData(act);
            gdprMeta.set("gdpr.consent", consent);
            gdprMeta.commit();

            // A separate MetaData object is committed for each key, so each consent flag is
            // written by its own commit.
            MetaData privacyMeta = new MetaData(act);
            privacyMeta.set("privacy.consent", consent);
            privacyMeta.commit();

            AppLovinPrivacySettings.setHasUserConsent(consent);
            AppLovinPrivacySettings.setDoNotSell(!consent);

            // Initialize AdMob
            MobileAds.initialize(act, status -> {
                // The callback runs inside the SDK's completion listener, so its exceptions are
                // reported here rather than propagating into Mobile Ads.
                try {
                    callback.onFinished();
                } catch (Exception e) {
                    DialogUtils.reportError(e);
                }
            });

        } catch (Exception e) {
            DialogUtils.reportError(e);
            callback.onFinished();
        }
    }
}
