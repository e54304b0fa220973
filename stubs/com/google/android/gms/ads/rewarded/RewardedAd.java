// Stands in for Google Mobile Ads' RewardedAd (not served on Maven Central here): load() delivers
// one ad per request on the main looper; show() reports the ad shown, the reward (1 "Reward")
// to the listener, then the dismissal (no screen, no network). An ad shows once; a second show()
// fails to show. setClosedEarly(true) stands for the person closing the ad before its end: no reward.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.OnUserEarnedRewardListener;

public class RewardedAd {
    private static int shownCount;
    private static boolean closedEarly;

    private final String adUnitId;
    private FullScreenContentCallback fullScreenContentCallback;
    private boolean shown;

    private RewardedAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public static void load(Context context, final String adUnitId, AdRequest request,
                            final RewardedAdLoadCallback callback) {
        // Always loads here, posted to the main looper; the real RewardedAd requests an ad over
        // the network and can report a load failure.
        new Handler(Looper.getMainLooper()).post(() -> callback.onAdLoaded(new RewardedAd(adUnitId)));
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.fullScreenContentCallback = callback;
    }

    public void show(Activity activity, final OnUserEarnedRewardListener rewardListener) {
        final boolean again = shown;
        shown = true;
        if (!again)
            shownCount++;
        new Handler(Looper.getMainLooper()).post(() -> {
            FullScreenContentCallback callback = fullScreenContentCallback;
            if (again) {
                if (callback != null)
                    callback.onAdFailedToShowFullScreenContent(new AdError(3, "The ad has already been shown.", "com.google.android.gms.ads"));
                return;
            }
            Log.i("RewardedAd", "shown: " + adUnitId);
            if (callback != null)
                callback.onAdShowedFullScreenContent();
            if (rewardListener != null && !closedEarly)
                rewardListener.onUserEarnedReward(new RewardItem() {
                    public int getAmount() { return 1; }
                    public String getType() { return "Reward"; }
                });
            if (callback != null)
                callback.onAdDismissedFullScreenContent();
        });
    }

    /** Whether the person closes the ads shown from now on before their end (and so earns no reward). */
    public static void setClosedEarly(boolean early) {
        closedEarly = early;
    }

    /** How many rewarded ads have been shown in this process. */
    public static int getShownCount() {
        return shownCount;
    }
}
