/*
 * Loads one AdMob banner into a frame the caller supplies and tears it down when the owning
 * activity is destroyed. loadInto registers this manager with the activity as a Destroyable
 * listener. Then, on the UI thread, it replaces any previous AdView, picks the size from
 * ActivityConstants.bannerSize and sends a request carrying AppLovin and AdMob extras. onDestroy
 * unregisters the manager, clears the loading flag and destroys the view, so a later loadInto can
 * run again.
 */
package ads;

import android.os.Bundle;
import android.view.ViewGroup;

import com.applovin.mediation.AppLovinExtras;
import com.applovin.mediation.ApplovinAdapter;
import com.pelvinia.base.ActivityConstants;
import com.pelvinia.base.BaseActivity;
import com.pelvinia.base.DialogUtils;
import com.pelvinia.srimadbhagvadgita.AudioPlayerActivity;
import com.pelvinia.srimadbhagvadgita.ChapterReadingActivity;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import lifecycle.Destroyable;

public class BannerAdManager implements Destroyable {

        private AdView adView;
        /**
         * Keeps this manager from being added to the activity's listeners more than once.
         */
        private boolean registered = false;
        /**
         * Set when loadInto starts and cleared only by onDestroy, so after one load every further
         * loadInto call returns early until the activity is destroyed.
         */
        private boolean loading = false;
        private BaseActivity activity = null;

        /**
         * Gives the size for the collapsible_adaptive setting: a fixed large banner in the audio
         * player, otherwise an anchored adaptive banner whose dp width is a screen dimension
         * divided by screenDpi, e.g. 1080 / 3 gives 360.
         */
        private AdSize buildAdSize(BaseActivity act) {
            try {
                if (act instanceof AudioPlayerActivity) {
                    return AdSize.LARGE_BANNER;
                } else if (act instanceof ChapterReadingActivity && ((ChapterReadingActivity) act).landscape) {
                    // In landscape chapter reading, the width argument is screenHeight / screenDpi
                    // rather than screenWidth.
                    return AdSize.getLandscapeAnchoredAdaptiveBannerAdSize(
                            act, (int) (ActivityConstants.screenHeight / ActivityConstants.screenDpi));
                } else {
                    return AdSize.getPortraitAnchoredAdaptiveBannerAdSize(
                            act, (int) (ActivityConstants.screenWidth / ActivityConstants.screenDpi));
                }
            } catch (Exception e) {
                DialogUtils.reportError(e);
                // The fallback passes the same dp width, screenWidth divided by screenDpi.
                return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(
                        act, (int) (ActivityConstants.screenWidth / ActivityConstants.screenDpi));
            }
        }

        public void loadInto(BaseActivity act, ViewGroup bannerFrame) {
            // A null frame, a null activity or a load already started makes the call a no-op.
            if (loading || bannerFrame == null || act == null) return;
            this.activity = act;
            loading = true;

            if (!registered) {
                act.addListener(this);
                registered = true;
            }

            // View creation and frame changes run on the UI thread; errors inside are reported,
            // not rethrown.
            act.runOnUiThread(() -> {
                try {
                    // Destroy existing adView to free memory
                    if (adView != null) {
                        adView.destroy();
                        adView = null;
                    }

                    adView = new AdView(act);
                    adView.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");

                    // null, banner, collapsible_banner and any unknown value all get the fixed
                    // BANNER size; only collapsible_adaptive goes through buildAdSize.
                    String key = ActivityConstants.bannerSize;
                    if (key == null
                            || key.equalsIgnoreCase("banner")
                            || key.equalsIgnoreCase("collapsible_banner")) {
                        adView.setAdSize(AdSize.BANNER);
                    } else if (key.equalsIgnoreCase("collapsible_adaptive")) {
                        adView.setAdSize(buildAdSize(act));
                    } else {
                        adView.setAdSize(AdSize.BANNER);
                    }

                    adView.setAdListener(new BannerAdListener(this));
                    // Clearing the frame first leaves the new AdView as its only child.
                    bannerFrame.removeAllViews();
                    bannerFrame.addView(adView);

                    Bundle appLovinBundle = new AppLovinExtras.Builder()
                            .setMuteAudio(false)
                            .build();

                    Bundle adMobExtras = new Bundle();
                    // npa=1 requests non-personalized ads on every banner request.
                    adMobExtras.putString("npa", "1");
                    // Both collapsible settings anchor the collapsible banner to the bottom.
                    if (key != null
                            && (key.equalsIgnoreCase("collapsible_banner")
                            || key.equalsIgnoreCase("collapsible_adaptive"))) {
                        adMobExtras.putString("collapsible", "bottom");
                    }

                    AdRequest adRequest = new AdRequest.Builder()
                            .addNetworkExtrasBundle(AdMobAdapter.class, adMobExtras)
                            .addNetworkExtrasBundle(ApplovinAdapter.class, appLovinBundle)
                            .build();
                    adView.loadAd(adRequest);

                } catch (Exception e) {
                    DialogUtils.reportError(e);
                }
            });
        }

        @Override
        public void onDestroy() {
            // Only a registered manager is removed from the activity; the flags are reset so the
            // next loadInto registers and loads again.
            if (activity != null) {
                activity.removeListener(this);
                activity = null;
                registered = false;
            }
            loading = false;
            if (adView != null) {
                adView.destroy();
                adView.removeAllViews();
                adView = null;
            }
        }
    }
