package app.forum;

import android.view.View;

import com.pelvinia.base.DialogUtils;

import update.UpdateInfo;

/**
 * Runs on the UI thread and shows the banner with a click that starts the update flow. The view is
 * not removed first, so running it twice adds an already-attached view and the call throws.
 */
class RetryButtonSetup implements Runnable {
    final InAppUpdateBanner banner;
    final UpdateInfo result;

    RetryButtonSetup(InAppUpdateBanner inAppUpdateBanner, UpdateInfo updateInfo) {
        this.banner = inAppUpdateBanner;
        this.result = updateInfo;
    }

    @Override // java.lang.Runnable
    public void run() {
        try {
            this.banner.ensureViews();
            this.banner.binding.bannerLayout.setOnClickListener(new RetryClickListener(this));
            this.banner.binding.getRoot().setVisibility(View.VISIBLE);
            this.banner.container.addView(this.banner.binding.bannerLayout);
        } catch (Exception e) {
            DialogUtils.reportError(e);
        }
    }
}
