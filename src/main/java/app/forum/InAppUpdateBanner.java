/*
 * Checks the Play in-app update service and shows a banner inside the given RelativeLayout that
 * follows a flexible update through its install states. checkForUpdate asks for AppUpdateInfo.
 * When an update is available, RetryButtonSetup shows a banner whose click starts the flow;
 * otherwise updateView draws the current install status. The class is also an
 * InstallStateUpdatedListener, so status changes from the manager reach onStateUpdate and redraw
 * the same banner. registerListener attaches it and unregisters it when the activity is destroyed,
 * and one inflated binding is reused for every state.
 */
package app.forum;

import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;

import com.pelvinia.base.BaseActivity;
import com.pelvinia.base.DialogUtils;
import com.pelvinia.srimadbhagavadgita.R;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;

import databinding.NewUpdateViewBinding;

public class InAppUpdateBanner implements InstallStateUpdatedListener {
    /**
     * Null until ensureViews first runs; every state then reuses this one inflated layout.
     */
    NewUpdateViewBinding binding = null;
    final BaseActivity activity;
    final RelativeLayout container;
    private final LayoutInflater inflater;
    final AppUpdateManager updateManager;

    /**
     * Creates the update manager from the activity; nothing is queried until checkForUpdate or
     * checkForUpdateSafely is called.
     */
    public InAppUpdateBanner(BaseActivity baseActivity, RelativeLayout relativeLayout) {
        this.activity = baseActivity;
        this.container = relativeLayout;
        this.inflater = LayoutInflater.from(baseActivity);
        this.updateManager = AppUpdateManagerFactory.create(baseActivity);
    }

    /**
     * Inflates the binding once and reuses it. Text sizes are in pixels and are reapplied
     * on every call.
     */
    final void ensureViews() {
        try {
            if (this.binding == null) {
                this.binding = NewUpdateViewBinding.inflate(this.inflater, this.container, false);
            }
            this.binding.tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, DialogUtils.scaleWidthFloat(9));
            this.binding.tvMessage.setTextSize(TypedValue.COMPLEX_UNIT_PX, DialogUtils.scaleWidthFloat(8));
            this.binding.tvAction.setTextSize(TypedValue.COMPLEX_UNIT_PX, DialogUtils.scaleWidthFloat(8));
        } catch (Exception e) {
            DialogUtils.reportError(e);
        }
    }

    /**
     * Runs asynchronously: on success the result goes to handleUpdateResult, and on failure the
     * error is printed and reported.
     */
    public void checkForUpdate() {
        if (this.updateManager != null) {
            this.updateManager.getAppUpdateInfo().addOnSuccessListener(info -> handleUpdateResult(info)).addOnFailureListener(exc -> {
                exc.printStackTrace();
                DialogUtils.reportError(exc);
            });
        }
    }

    /**
     * Same as checkForUpdate, but an exception thrown while starting the request is also caught
     * and reported.
     */
    public void checkForUpdateSafely() {
        try {
            if (this.updateManager != null) {
                this.updateManager.getAppUpdateInfo().addOnSuccessListener(info -> handleUpdateResult(info)).addOnFailureListener(exc -> {
                    exc.printStackTrace();
                    DialogUtils.reportError(exc);
                });
            }
        } catch (Exception e) {
            DialogUtils.reportError(e);
        }
    }

    private void handleUpdateResult(AppUpdateInfo updateInfo) {
        try {
            // When an update is available, this shows the retry/start banner and skips the
            // install-status view.
            if (updateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
                if (this.activity != null && this.container != null && this.updateManager != null) {
                    this.activity.runOnUiThread(new RetryButtonSetup(this, updateInfo));
                }
                return;
            }
            // Any other availability falls through to the view for the current install status.
            updateView(updateInfo.installStatus());
        } catch (Exception e) {
            DialogUtils.reportError(e);
        }
    }

    public void registerListener() {
        try {
            AppUpdateManager manager = this.updateManager;
            if (manager != null) {
                manager.registerListener(this);
                // Released when the activity is destroyed, so the manager keeps no dead views.
                this.activity.getLifecycle().addObserver((LifecycleEventObserver) (owner, event) -> {
                    if (event == Lifecycle.Event.ON_DESTROY) {
                        manager.unregisterListener(this);
                    }
                });
            }
        } catch (Exception e) {
            DialogUtils.reportError(e);
        }
    }

    /**
     * Hides the banner before a fresh check, so an old state is not left showing while the new
     * result is on its way.
     */
    public void resetView() {
        try {
            if (this.binding != null) {
                this.binding.getRoot().setVisibility(View.GONE);
            }
            checkForUpdate();
        } catch (Exception e) {
            DialogUtils.reportError(e);
        }
    }

    /**
     * Called by the manager on each install-state change; only the status code is used.
     */
    @Override
    public void onStateUpdate(InstallState installState) {
        updateView(installState.installStatus());
    }

    /**
     * The banner is removed from the container first and added back only in the in-progress and
     * downloaded states, so repeated calls do not add it twice. In-progress states show a spinner
     * with clicks turned off. Downloaded shows the ready state with a click that completes the
     * update. Failed or cancelled hides the banner and checks again, which can bring back the
     * start banner. Installed and any other status hide it.
     */
    private void updateView(int state) {
        try {
            ensureViews();
            this.container.removeView(this.binding.bannerLayout);

            if (this.binding != null) {
                switch (state) {
                    case InstallStatus.PENDING:
                    case InstallStatus.DOWNLOADING:
                    case InstallStatus.INSTALLING:
                        this.binding.bannerLayout.setOnClickListener(null);
                        this.binding.ivStatus.setVisibility(View.INVISIBLE);
                        this.binding.progressBar.setVisibility(View.VISIBLE);
                        this.binding.getRoot().setVisibility(View.VISIBLE);
                        this.container.addView(this.binding.bannerLayout);
                        return;
                    case InstallStatus.INSTALLED:
                    // default shares the installed branch; the cases below it are still matched by
                    // value, not reached by falling through.
                    default:
                        this.binding.getRoot().setVisibility(View.GONE);
                        return;
                    case InstallStatus.FAILED:
                    case InstallStatus.CANCELED:
                        this.binding.bannerLayout.setOnClickListener(null);
                        this.binding.getRoot().setVisibility(View.GONE);
                        checkForUpdate();
                        return;
                    case InstallStatus.DOWNLOADED:
                        // Fixed texts for the downloaded state; the in-progress states keep
                        // whatever text the views last had.
                        this.binding.tvTitle.setText("\u0986\u09aa\u09a1\u09c7\u099f \u09a1\u09be\u0989\u09a8\u09b2\u09cb\u09a1 \u0995\u09b0\u09be \u09b9\u09af\u09bc\u09c7\u099b\u09c7\u0964");
                        this.binding.tvMessage.setText("\u0986\u09aa\u09a8\u09bf \u0985\u09cd\u09af\u09be\u09aa\u099f\u09bf\u09b0 \u09a8\u09a4\u09c1\u09a8 \u09b8\u0982\u09b8\u09cd\u0995\u09b0\u09a3 \u09aa\u09c7\u09a4\u09c7 \u09b6\u09c7\u09b7 \u09a7\u09be\u09aa\u09c7 \u09b0\u09af\u09bc\u09c7\u099b\u09c7\u09a8\u0964");
                        this.binding.tvAction.setText("\u0987\u09a8\u09b8\u09cd\u099f\u09b2 \u0995\u09b0\u09a4\u09c7 \u098f\u0996\u09be\u09a8\u09c7 \u09b8\u09cd\u09aa\u09b0\u09cd\u09b6 \u0995\u09b0\u09c1\u09a8\u0964");
                        this.binding.ivStatus.setImageResource(R.drawable.ok);
                        this.binding.ivStatus.setVisibility(View.VISIBLE);
                        this.binding.progressBar.setVisibility(View.INVISIBLE);
                        this.binding.bannerLayout.setOnClickListener(new View.OnClickListener() {
                            @Override // android.view.View.OnClickListener
                            public void onClick(View view) {
                                if (InAppUpdateBanner.this.updateManager != null) {
                                    // Finishes the flexible update by installing the downloaded
                                    // package.
                                    InAppUpdateBanner.this.updateManager.completeUpdate();
                                }
                            }
                        });
                        this.binding.getRoot().setVisibility(View.VISIBLE);
                        this.container.addView(this.binding.bannerLayout);
                        return;
                }
            }
        } catch (Exception e) {
            DialogUtils.reportError(e);
        }
    }
}
