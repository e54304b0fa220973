/*
 * UI-thread task that shows the banner for an available update. It makes sure the binding exists,
 * sets a RetryClickListener that starts the flexible flow with this AppUpdateInfo, makes the
 * banner visible and adds it to the container.
 */
package app.forum;

import android.view.View;

import com.pelvinia.base.DialogUtils;

import com.google.android.play.core.appupdate.AppUpdateInfo;

class RetryButtonSetup implements Runnable {
    final InAppUpdateBanner banner;
    final AppUpdateInfo result;

    RetryButtonSetup(InAppUpdateBanner inAppUpdateBanner, AppUpdateInfo updateInfo) {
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
