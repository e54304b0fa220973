/*
 * Keeps at most one preloaded AdMob interstitial and decides on each navigation whether to show it
 * or to navigate at once. getInstance updates the shared activity reference and builds the
 * instance on first use; its constructor starts a load that uses that activity as context. showAd
 * stores the navigation action, then either navigates directly or shows the ad. The full-screen
 * callback attached on load performs the stored navigation after the ad closes or fails to show,
 * then starts the next load. The screensSinceAd counter in ActivityConstants drives the
 * show-or-skip choice.
 */
package ads;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.applovin.mediation.AppLovinExtras;
import com.applovin.mediation.ApplovinAdapter;
import com.pelvinia.base.ActivityConstants;
import com.pelvinia.base.BaseActivity;
import com.pelvinia.base.DialogUtils;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import java.lang.ref.WeakReference;

/**
 * Singleton that manages the interstitial ad lifecycle. One instance per
 * process; holds a WeakReference to the current Activity.
 */
public class InterstitialAdManager extends InterstitialAdLoadCallback {
    private InterstitialAd interstitialAd;
    /**
     * Latest action passed to showAd; the full-screen callback reads it later to navigate once the
     * ad closes.
     */
    private ActivityConstants.NavigationAction callback;
    private static WeakReference activityRef;
    private static InterstitialAdManager instance;

    private InterstitialAdManager() {
        loadAd();
    }

    /**
     * activityRef is set before construction because the constructor's load reads it as context;
     * later calls only swap in the newer activity.
     */
    public static InterstitialAdManager getInstance(BaseActivity act) {
        activityRef = new WeakReference(act);
        if (instance == null)
            instance = new InterstitialAdManager();
        return instance;
    }

    private void loadAd() {
        // Cleared at the start so that showAd takes the no-ad path until the new load succeeds.
        this.interstitialAd = null;

        Bundle appLovinExtras = new AppLovinExtras.Builder().setMuteAudio(false).build();
        Bundle adMobExtras = new Bundle();
        // npa=1 requests non-personalized ads.
        adMobExtras.putString("npa", "1");

        AdRequest request = new AdRequest.Builder()
                .addNetworkExtrasBundle(ApplovinAdapter.class, appLovinExtras)
                .addNetworkExtrasBundle(AdMobAdapter.class, adMobExtras)
                .build();

        InterstitialAd.load((Context) activityRef.get(),
                "YOUR_INTERSTITIAL_AD_UNIT_ID",
                request,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(InterstitialAd loadedAd) {
                        InterstitialAdManager.this.interstitialAd = loadedAd;
                        InterstitialAdManager.this.interstitialAd.setFullScreenContentCallback(
                                new FullScreenContentCallback() {
                                    @Override
                                    public void onAdDismissedFullScreenContent() {
                                        // Navigation uses the activity referenced at dismissal
                                        // time, which may differ from the one that called showAd.
                                        try {
                                            ((BaseActivity) activityRef.get()).hideLoading();
                                            ((BaseActivity) activityRef.get()).onNavigate(callback);
                                            loadAd();
                                        } catch (Exception e) {
                                            DialogUtils.reportError(e);
                                        }
                                    }

                                    @Override
                                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                                        // A show failure is handled like a dismissal, so the user
                                        // still reaches the destination.
                                        try {
                                            ((BaseActivity) activityRef.get()).hideLoading();
                                            ((BaseActivity) activityRef.get()).onNavigate(callback);
                                            loadAd();
                                        } catch (Exception e) {
                                            DialogUtils.reportError(e);
                                        }
                                    }
                                }
                        );
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        // No reload here: the next showAd finds no ad and starts a new load.
                    }
                });
    }

    /**
     * Shows the ad once the counter exceeds {@link ActivityConstants#screensBetweenAds};
     * otherwise navigates to {@code callback} directly.
     */
    public void showAd(ActivityConstants.NavigationAction callback) {
        ((BaseActivity) activityRef.get()).runOnUiThread(() -> {
            try {
                this.callback = callback;
                // When no ad is loaded, the screen is still counted, navigation happens at once
                // and a load starts.
                if (this.interstitialAd == null) {
                    ActivityConstants.screensSinceAd++;
                    ((BaseActivity) activityRef.get()).onNavigate(callback);
                    loadAd();
                } else if (ActivityConstants.screensSinceAd > ActivityConstants.screensBetweenAds) {
                    ActivityConstants.screensSinceAd = 0;
                    this.interstitialAd.show((Activity) activityRef.get());
                } else {
                    ActivityConstants.screensSinceAd++;
                    ((BaseActivity) activityRef.get()).onNavigate(callback);
                }
            } catch (Exception e) {
                // On any error the screen is still counted and, if the activity is still
                // referenced, navigation goes ahead.
                ActivityConstants.screensSinceAd++;
                if (activityRef.get() != null)
                    ((BaseActivity) activityRef.get()).onNavigate(callback);
                DialogUtils.reportError(e);
            }
        });
    }
}
