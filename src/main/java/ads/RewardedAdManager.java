/*
 * Keeps one AdMob rewarded ad preloaded and, after it is watched, routes the user according to the
 * current activity's type. The manager is its own load callback: onAdLoaded stores the ad and
 * attaches the dismissal logic, while onAdFailedToLoad schedules a retry. getInstance updates the
 * shared activity reference that every load, show and navigation reads. showAd either shows the
 * ad, with a reward listener setting rewardGranted, or navigates straight away when no ad is
 * loaded. Each dismissal or show failure starts the next load.
 */
package ads;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.applovin.mediation.AppLovinExtras;
import com.applovin.mediation.ApplovinAdapter;
import com.pelvinia.base.ActivityConstants;
import com.pelvinia.base.BaseActivity;
import com.pelvinia.base.DialogUtils;
import com.pelvinia.srimadbhagvadgita.AnswersActivity;
import com.pelvinia.srimadbhagvadgita.MainActivity;
import com.pelvinia.srimadbhagvadgita.MyProfileActivity;
import com.pelvinia.srimadbhagvadgita.QuestionAnswerActivity;
import com.pelvinia.srimadbhagvadgita.SearchActivity;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import java.lang.ref.WeakReference;

public class RewardedAdManager extends RewardedAdLoadCallback {
    private RewardedAd rewardedAd;
    /**
     * The reward listener sets this while the ad is showing, and the dismissal handler reads and
     * clears it; showAd also resets it before each show.
     */
    private boolean rewardGranted;
    private static WeakReference activityRef;
    private static RewardedAdManager instance;

    private RewardedAdManager() {
        this.rewardedAd = null;
        this.rewardGranted = false;
        loadAd();
    }

    /**
     * activityRef is assigned before construction because the constructor's load needs it as
     * context.
     */
    public static RewardedAdManager getInstance(BaseActivity act) {
        activityRef = new WeakReference(act);
        if (instance == null)
            instance = new RewardedAdManager();
        return instance;
    }

    private void loadAd() {
        // Cleared first so isAdReady reports false while the next ad loads.
        this.rewardedAd = null;
        // No load once the activity is gone: the ad SDK takes no null context.
        Context context = (Context) activityRef.get();
        if (context == null) return;
        Bundle appLovinExtras = new AppLovinExtras.Builder().setMuteAudio(false).build();
        Bundle adMobExtras = new Bundle();
        adMobExtras.putString("npa", "1");
        AdRequest request = new AdRequest.Builder().addNetworkExtrasBundle(ApplovinAdapter.class, appLovinExtras).addNetworkExtrasBundle(AdMobAdapter.class, adMobExtras).build();
        // Passing this sends the result to onAdLoaded or onAdFailedToLoad below.
        RewardedAd.load(context, "YOUR_REWARDED_AD_UNIT_ID", request, this);
    }

    public boolean isAdReady() {
        return this.rewardedAd != null;
    }

    @Override
    public void onAdLoaded(RewardedAd ad) {
        try {
            this.rewardedAd = ad;
            this.rewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                                                             @Override
                                                             public void onAdDismissedFullScreenContent() {
                                                                 // In the question-answer screen, the end of the
                                                                 // reward video is reported whether or not
                                                                 // rewardGranted is set.
                                                                 if (RewardedAdManager.activityRef.get() instanceof QuestionAnswerActivity) {
                                                                     ((QuestionAnswerActivity)RewardedAdManager.activityRef.get()).onRewardVideoFinished();
                                                                     DialogUtils.logAnalyticsEvent("QuestionAnswer Screen", "Show Reward Video");
                                                                 } else if (RewardedAdManager.this.rewardGranted) {
                                                                     RewardedAdManager.this.rewardGranted = false;
                                                                     RewardedAdManager.this.navigateAfterReward();
                                                                 } else {
                                                                     // If the ad is dismissed without a granted reward
                                                                     // outside the question-answer screen, the help
                                                                     // dialog is shown instead of navigating.
                                                                     DialogUtils.showVideoHelpDialog((BaseActivity)RewardedAdManager.activityRef.get());
                                                                 }
                                                                 RewardedAdManager.this.loadAd();
                                                             }

                                                             @Override
                                                             public void onAdFailedToShowFullScreenContent(AdError adError) {
                                                                 // A failed show only reloads; no navigation or
                                                                 // dialog follows.
                                                                 RewardedAdManager.this.loadAd();
                                                             }
                                                         }
            );
        } catch (Exception e) {
            DialogUtils.reportError(e);
        }
    }

    /** Show the rewarded ad, or navigate to the appropriate screen right away if none is loaded. */
    public void showAd() {
        // The field is copied into a local so the null check and the show use the same ad.
        RewardedAd rewardedAd = this.rewardedAd;
        this.rewardGranted = false;
        if (rewardedAd == null) {
            // With nothing loaded, the user is routed as if rewarded, then a load starts.
            navigateAfterReward();
            loadAd();
        } else {
            rewardedAd.show((Activity)activityRef.get(), rewardItem -> {
                try {
                    // A positive amount grants the reward, e.g. 1 grants and 0 does not; if
                    // reading the amount throws, the reward is granted anyway.
                    this.rewardGranted = rewardItem.getAmount() > 0;
                } catch (Exception e) {
                    this.rewardGranted = true;
                }
            });
        }
    }

    /**
     * The retry chain ends once a load succeeds or the activity is gone, since loadAd then returns
     * before loading.
     */
    @Override
    public void onAdFailedToLoad(LoadAdError loadAdError) {
        // Callers show the ad only when isAdReady, so a failed load is retried here, a minute
        // later rather than at once.
        new Handler(Looper.getMainLooper()).postDelayed(this::loadAd, 60000);
    }

    /**
     * Maps the current activity to a destination and logs which screen the reward video came from.
     * MainActivity gets goUsersQuestionAnswersPage, while the profile, answers and search screens
     * get goUsersQuestionAnswersPageOrPerformDelete. Any other activity, or a cleared reference,
     * gets no navigation.
     */
    private void navigateAfterReward() {
        BaseActivity act = (BaseActivity) activityRef.get();
        if (act instanceof MainActivity) {
            act.onNavigate(ActivityConstants.NavigationAction.goUsersQuestionAnswersPage);
            DialogUtils.logAnalyticsEvent("Forum Fragment", "Show Reward Video");
        } else if (act instanceof MyProfileActivity) {
            act.onNavigate(ActivityConstants.NavigationAction.goUsersQuestionAnswersPageOrPerformDelete);
            DialogUtils.logAnalyticsEvent("MY Profile Screen", "Show Reward Video");
        } else if (act instanceof AnswersActivity) {
            act.onNavigate(ActivityConstants.NavigationAction.goUsersQuestionAnswersPageOrPerformDelete);
            DialogUtils.logAnalyticsEvent("All Answers Screen", "Show Reward Video");
        } else if (act instanceof SearchActivity) {
            act.onNavigate(ActivityConstants.NavigationAction.goUsersQuestionAnswersPageOrPerformDelete);
            DialogUtils.logAnalyticsEvent("Go Search Screen", "Show Reward Video");
        }
    }
}
