// Stands in for Google Mobile Ads' AdListener: the banner's events.
package com.google.android.gms.ads;

public abstract class AdListener {
    /**
     * Only onAdLoaded here; the real AdListener also has failure, open, close and click callbacks.
     */
    public void onAdLoaded() {
    }
}
