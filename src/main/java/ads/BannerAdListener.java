package ads;

import com.google.android.gms.ads.AdListener;

/** Banner ad listener without extra handling. */
    class BannerAdListener extends AdListener {
        /**
         * Keeps the manager that created it; nothing here reads it yet.
         */
        final BannerAdManager manager;
        BannerAdListener(BannerAdManager manager) {
            this.manager = manager;
        }

        @Override
        public void onAdLoaded() {
            // adView already added to the frame – nothing extra needed for banner
        }
    }
