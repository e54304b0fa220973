package lifecycle;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.pelvinia.base.BaseActivity;

/**
 * Counts the app's live activities (created minus destroyed), so ApplicationStorage can tell when
 * the last one is going. It is made by the activity that registers it, which is already created and
 * so counted from the start.
 */
public class StorageListener implements Application.ActivityLifecycleCallbacks {
    private int liveActivities;

    public StorageListener(BaseActivity activity) {
        // A non-null activity is counted at once, since its onActivityCreated ran before this
        // listener was registered; with null the count starts at 0.
        liveActivities = activity != null ? 1 : 0;
    }

    /**
     * Asked from an activity's onDestroy before its own destroyed callback has run, so that
     * activity still counts: one live activity left means it is the last.
     */
    public boolean isLastActivityGoing() {
        // Zero or below, as after a null constructor argument or an unmatched destroy, also reads
        // as last.
        return liveActivities <= 1;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Only create and destroy change the count; the other callbacks do nothing.
        liveActivities++;
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        liveActivities--;
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }
}
