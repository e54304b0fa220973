/*
 * Robolectric tests of the main screen's update banner. The PlayStore shadow replaces
 * AppUpdateManagerFactory.create, so MainActivity gets the FakeAppUpdateManager built in setUp,
 * and instrumentedPackages makes the Play Core appupdate classes take that shadow. Each test moves
 * the fake through its states (available, accepted, downloading, downloaded, installed, cancelled,
 * failed) and checks the banner, which is the first child of rlUpdateContainer. It also checks
 * whether ivStatus or progressBar is visible inside the banner.
 */
package com.pelvinia.srimadbhagvadgita;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;
import com.pelvinia.srimadbhagavadgita.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The in-app update banner of the main screen, with Play Core's FakeAppUpdateManager as the Play Store. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UpdateBannerTest.PlayStore.class, instrumentedPackages = "com.google.android.play.core.appupdate")
public class UpdateBannerTest {
    /** Hands the app the fake store when it creates its update manager. */
    @Implements(AppUpdateManagerFactory.class)
    public static class PlayStore {
        /**
         * Static because the shadowed create is static. setUp assigns it before each test.
         */
        static FakeAppUpdateManager store;

        @Implementation
        protected static AppUpdateManager create(Context context) {
            // Ignores the context and returns the fake made for the current test.
            return store;
        }
    }

    private FakeAppUpdateManager store;

    @Before
    public void setUp() {
        // One new fake per test, held by both the shadow and this field so the test drives the
        // same store the app uses.
        store = PlayStore.store = new FakeAppUpdateManager(RuntimeEnvironment.getApplication());
    }

    private static View banner(MainActivity main) {
        RelativeLayout container = main.findViewById(R.id.rlUpdateContainer);
        // Null while nothing is in the container, for example before an update is found or after
        // the banner was removed.
        return container.getChildCount() == 0 ? null : container.getChildAt(0);
    }

    private static boolean shows(MainActivity main, int viewId) {
        View banner = banner(main);
        // True only when the banner and the given view inside it are both visible.
        return banner != null && banner.getVisibility() == View.VISIBLE
                && banner.findViewById(viewId).getVisibility() == View.VISIBLE;
    }

    @Test
    public void offerDownloadInstall() throws Exception {
        // Offers an update with version code 60.
        store.setUpdateAvailable(60);
        MainActivity main = AppHost.launch(MainActivity.class);
        assertTrue("offer shown", AppHost.idleUntil(() -> shows(main, R.id.ivStatus), 3000));
        // Clicking the offer is expected to start the flow, which shows the fake's confirmation
        // dialog.
        banner(main).performClick();
        assertTrue(store.isConfirmationDialogVisible());
        store.userAcceptsUpdate();
        store.downloadStarts();
        assertTrue("progress while downloading", AppHost.idleUntil(() -> shows(main, R.id.progressBar), 3000));
        store.downloadCompletes();
        assertTrue("install asked", AppHost.idleUntil(() -> shows(main, R.id.ivStatus), 3000));
        banner(main).performClick();
        assertTrue(store.isInstallSplashScreenVisible());
        store.installCompletes();
        // The condition is never true, so this waits the full 300 ms while posted work runs.
        AppHost.idleUntil(() -> false, 300);
        // Both a removed banner and a hidden one count as gone.
        assertEquals(View.GONE, banner(main) == null ? View.GONE : banner(main).getVisibility());
    }

    @Test
    public void destroyedScreenIsNotUpdated() throws Exception {
        store.setUpdateAvailable(62);
        // Built through a controller so the test can destroy the screen mid-download.
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = screen.get();
        assertTrue(AppHost.idleUntil(() -> shows(main, R.id.ivStatus), 3000));
        banner(main).performClick();
        store.userAcceptsUpdate();
        store.downloadStarts();
        assertTrue(AppHost.idleUntil(() -> shows(main, R.id.progressBar), 3000));
        // The screen is destroyed before the download completes, so the completion must not reach
        // its views.
        screen.pause().stop().destroy();
        store.downloadCompletes();
        AppHost.idleUntil(() -> false, 300);
        assertFalse("a destroyed screen asks for no install", shows(main, R.id.ivStatus));
    }

    @Test
    public void cancelledDownloadIsOfferedAgainWhileAvailable() throws Exception {
        store.setUpdateAvailable(61);
        MainActivity main = AppHost.launch(MainActivity.class);
        assertTrue(AppHost.idleUntil(() -> shows(main, R.id.ivStatus), 3000));
        banner(main).performClick();
        store.userAcceptsUpdate();
        store.downloadStarts();
        store.userCancelsDownload();
        AppHost.idleUntil(() -> false, 300);
        // After a cancel the update is still available, so the banner stays.
        assertEquals(View.VISIBLE, banner(main).getVisibility());
        banner(main).performClick();
        assertTrue("offered again", store.isConfirmationDialogVisible());

        // Failed while no update is available any more: the banner goes.
        store.userAcceptsUpdate();
        store.downloadStarts();
        // The update stops being available before the failure, so the banner is removed rather
        // than offered again.
        store.setUpdateNotAvailable();
        store.downloadFails();
        AppHost.idleUntil(() -> false, 300);
        assertNull(banner(main));
    }
}
