// Stands in for Google Mobile Ads' banner AdView (not served on Maven Central here): a plain view
// that, once an ad is loaded (on the main looper), shows a grey box with the word "Ad" at the
// banner's size and reports onAdLoaded to its listener. No network.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class AdView extends FrameLayout {
    private String adUnitId;
    private AdSize adSize;
    private AdListener adListener;
    private boolean destroyed;
    private boolean loaded;

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public AdSize getAdSize() {
        return adSize;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (destroyed)
                return;
            removeAllViews();
            TextView box = new TextView(getContext());
            box.setText("Ad");
            box.setGravity(Gravity.CENTER);
            box.setTextColor(Color.WHITE);
            box.setBackgroundColor(Color.GRAY);
            addView(box, new LayoutParams(LayoutParams.MATCH_PARENT,
                    adSize == null ? LayoutParams.WRAP_CONTENT : adSize.getHeightInPixels(getContext())));
            loaded = true;
            if (adListener != null)
                adListener.onAdLoaded();
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void destroy() {
        destroyed = true;
        adListener = null;
    }
}
