package app.forum;

import android.view.View;

import com.pelvinia.base.DialogUtils;

import com.google.android.play.core.appupdate.AppUpdateManager;

class RetryClickListener implements View.OnClickListener {
    final RetryButtonSetup setup;

    RetryClickListener(RetryButtonSetup retryButtonSetup) {
        this.setup = retryButtonSetup;
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View view) {
        try {
            // The listener is registered before the flow starts, so install states keep updating
            // this banner. Request code 20006 identifies the result in the activity.
            this.setup.banner.updateManager.registerListener(this.setup.banner);
            AppUpdateManager manager = this.setup.banner.updateManager;
            RetryButtonSetup retryButtonSetup = this.setup;
            manager.startUpdateFlowForResult(retryButtonSetup.result, 0, retryButtonSetup.banner.activity, 20006);
        } catch (Exception e) {
            DialogUtils.reportError(e);
        }
    }
}
