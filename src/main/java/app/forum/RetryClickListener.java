package app.forum;

import android.view.View;

import com.pelvinia.base.DialogUtils;

import com.google.android.play.core.install.model.AppUpdateType;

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
            this.setup.banner.updateManager.startUpdateFlowForResult(this.setup.result, AppUpdateType.FLEXIBLE, this.setup.banner.activity, 20006);
        } catch (Exception e) {
            DialogUtils.reportError(e);
        }
    }
}
