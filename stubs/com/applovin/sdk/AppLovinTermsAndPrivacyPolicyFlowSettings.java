// Stands in for AppLovin's terms and privacy policy flow settings: the values the app sets.
package com.applovin.sdk;

import android.net.Uri;

public class AppLovinTermsAndPrivacyPolicyFlowSettings {
    private boolean enabled;
    private Uri privacyPolicyUri;
    private Uri termsOfServiceUri;
    private boolean showTermsAndPrivacyPolicyAlertInGdpr;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setPrivacyPolicyUri(Uri uri) {
        this.privacyPolicyUri = uri;
    }

    public Uri getPrivacyPolicyUri() {
        return privacyPolicyUri;
    }

    public void setTermsOfServiceUri(Uri uri) {
        this.termsOfServiceUri = uri;
    }

    public Uri getTermsOfServiceUri() {
        return termsOfServiceUri;
    }

    public void setShowTermsAndPrivacyPolicyAlertInGdpr(boolean show) {
        this.showTermsAndPrivacyPolicyAlertInGdpr = show;
    }

    public boolean getShowTermsAndPrivacyPolicyAlertInGdpr() {
        return showTermsAndPrivacyPolicyAlertInGdpr;
    }
}
