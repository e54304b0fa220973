/*
 * Robolectric tests that drive the app through AppHost and check its ad behaviour: a loaded banner
 * on each screen, the banner size picked by ActivityConstants.bannerSize, an interstitial on the
 * fourth app-mode navigation, a rewarded video before another user's profile, and a consent form
 * asked only once. Before each test, setUp clears the two ad-manager singletons and resets the
 * static counters, and it seeds the settings document that MainActivity reads. launch() returns
 * only after the app has read that document, so each test starts from the same known state. Shown
 * counts are kept statically on the ad test doubles, so tests compare against a baseline taken
 * first.
 */
package com.pelvinia.srimadbhagvadgita;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.applovin.sdk.AppLovinPrivacySettings;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.UserMessagingPlatform;
import com.google.firebase.firestore.FirebaseFirestore;
import com.pelvinia.base.ActivityConstants;
import com.pelvinia.srimadbhagavadgita.R;
import com.unity3d.ads.metadata.MetaData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import ads.BannerAdManager;
import ads.InterstitialAdManager;
import ads.RewardedAdManager;

/** Banners, the interstitial counter, the rewarded ad before a profile view, consent and ads start-up. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    /**
     * Its shadow records the activities the app starts; nextIntent and the interstitial test read
     * them from here.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Seeds the data before any launch, so the MainActivity started by each test reads a
     * screen_count of 2.
     */
    @Before
    public void setUp() throws Exception {
        // Fresh ad managers: a reload posted at the end of an earlier test never ran.
        for (Class<?> manager : new Class<?>[] {InterstitialAdManager.class, RewardedAdManager.class}) {
            // Setting the static instance field to null makes the next getInstance build a new
            // manager.
            Field instance = manager.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        Map<String, Object> settings = new HashMap<>();
        // This is the value that launch() waits to see in ActivityConstants.screensBetweenAds.
        settings.put(ActivityConstants.DataField.screen_count.name(), 2);
        FirebaseFirestore.getInstance().collection("gita_settings").document("gita_settings").set(settings);
        // -1 can never match the value launch() waits for, so that wait passes only after this
        // test's start has read the settings.
        ActivityConstants.screensBetweenAds = -1;
        ActivityConstants.screensSinceAd = 0;
        // With no key set, each screen falls back to the app's default; bannerSizeFollowsKey sets
        // a key for each case.
        ActivityConstants.bannerSize = null;
        // The rewarded double then plays each video to its end unless a test turns this on.
        RewardedAd.setClosedEarly(false);
    }

    /**
     * AppHost.launch follows the launcher activity to MainActivity, then waits up to 5 s for
     * screensBetweenAds to become 2.
     */
    private MainActivity launch() throws Exception {
        MainActivity main = AppHost.launch(MainActivity.class);
        assertTrue("settings read", AppHost.idleUntil(() -> ActivityConstants.screensBetweenAds == 2, 5000));
        return main;
    }

    /**
     * Returns null unless an AdView is the container's only child, so the wait loops keep polling
     * until it is.
     */
    private static AdView banner(Activity activity) {
        ViewGroup container = activity.findViewById(R.id.rlAdTab);
        return container.getChildCount() == 1 && container.getChildAt(0) instanceof AdView ? (AdView) container.getChildAt(0) : null;
    }

    /**
     * Polls for up to 2 s and returns null when nothing starts; the rewarded test relies on that
     * null to show that no profile opened.
     */
    private Intent nextIntent() throws Exception {
        Intent[] next = new Intent[1];
        // A one-element array lets the lambda hand the intent out.
        AppHost.idleUntil(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null, 2000);
        return next[0];
    }

    @Test
    public void bannerOnEachScreen() throws Exception {
        MainActivity main = launch();
        // The main screen's banner must be attached and loaded before the test moves on to search.
        assertTrue(AppHost.idleUntil(() -> banner(main) != null && banner(main).isLoaded(), 3000));
        main.findViewById(R.id.ivSearchBtn).performClick();
        Activity search = AppHost.next();
        assertTrue(search instanceof SearchActivity);
        assertTrue(AppHost.idleUntil(() -> banner(search) != null && banner(search).isLoaded(), 3000));
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp-xxhdpi")
    public void bannerSizeFollowsKey() throws Exception {
        MainActivity main = launch();
        String adaptive = AdSize.getPortraitAnchoredAdaptiveBannerAdSize(main, 411).toString();
        // Only collapsible_adaptive takes the adaptive size; banner, collapsible_banner and an
        // unknown key all give 320x50.
        String[][] cases = {{"banner", "320x50"}, {"collapsible_banner", "320x50"},
                {"collapsible_adaptive", adaptive}, {"other", "320x50"}};
        for (String[] c : cases) {
            ActivityConstants.bannerSize = c[0];
            // Each case loads into a new frame, so child 0 is that case's AdView.
            FrameLayout frame = new FrameLayout(main);
            new BannerAdManager().loadInto(main, frame);
            // The wait's result is not asserted; if no child appears, the cast on the next line
            // fails instead.
            AppHost.idleUntil(() -> frame.getChildCount() > 0, 1000);
            // The key is the assertion message, so a failure names the case.
            assertEquals(c[0], c[1], ((AdView) frame.getChildAt(0)).getAdSize().toString());
        }
    }

    @Test
    public void interstitialAfterAppModeNavigations() throws Exception {
        MainActivity main = launch();
        // The count is static across tests, so later checks are made relative to it.
        int shown = InterstitialAd.getShownCount();
        for (int i = 0; i < 3; i++) {
            // The first three taps open the screen at once, with no ad and no idling needed.
            main.findViewById(R.id.tvAllSlokaBtn).performClick();
            assertEquals(AllSlokaActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        }
        assertEquals(shown, InterstitialAd.getShownCount());
        // The fourth tap shows one interstitial instead of navigating at once.
        main.findViewById(R.id.tvAllSlokaBtn).performClick();
        assertEquals(shown + 1, InterstitialAd.getShownCount());
        // While the ad is up, nothing has been started yet.
        assertNull("waits for the ad", shadowOf(app).getNextStartedActivity());
        // Once the ad ends, the pending navigation runs and the counter restarts at 0.
        assertEquals(AllSlokaActivity.class.getName(), nextIntent().getComponent().getClassName());
        assertEquals(0, ActivityConstants.screensSinceAd);
        // The next tap navigates directly and shows no further ad.
        main.findViewById(R.id.tvAllSlokaBtn).performClick();
        assertEquals(AllSlokaActivity.class.getName(), nextIntent().getComponent().getClassName());
        assertEquals(shown + 1, InterstitialAd.getShownCount());
    }

    /**
     * Polls the forum list for up to 5 s for a row whose user name equals name, taps it, then taps
     * the chat button in the dialog that opens; if several rows match, the last one found is used.
     */
    private static void clickAskerOf(MainActivity main, String name) throws Exception {
        RecyclerView list = main.findViewById(R.id.rvQstnAnswrList);
        View[] row = new View[1];
        assertTrue(AppHost.idleUntil(() -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView user = list.getChildAt(i).findViewById(R.id.tvUserName);
                if (name.contentEquals(user.getText())) row[0] = user;
            }
            return row[0] != null;
        }, 5000));
        row[0].performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tvBtnChat).performClick();
    }

    @Test
    public void rewardedAdBeforeProfileView() throws Exception {
        Map<String, Object> question = new HashMap<>();
        // The asker's id and name come back joined in the profile extra checked below.
        question.put(ActivityConstants.DataField.usergoogleid.name(), "ads-asker@example.org");
        question.put(ActivityConstants.DataField.username.name(), "Ads Asker");
        question.put(ActivityConstants.DataField.qstndesc.name(), "What is yoga?");
        // The ask time is stored as a string of epoch seconds.
        question.put(ActivityConstants.DataField.qstnasktime.name(), Long.toString(System.currentTimeMillis() / 1000));
        FirebaseFirestore.getInstance().collection("gita_questions").document("ads-question").set(question);
        // Launched after seeding, so the list's first load already holds this question.
        MainActivity main = launch();
        ((ViewPager) main.findViewById(R.id.vpSectionTabs)).setCurrentItem(2);
        // The main screen's first load has loaded a video; read without starting a load here.
        Field instance = RewardedAdManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // The wait passes only once the main screen's own load has left a video ready.
        assertTrue(AppHost.idleUntil(() -> instance.get(null) != null && ((RewardedAdManager) instance.get(null)).isAdReady(), 2000));
        // Baseline for the static shown count of the rewarded double.
        int shown = RewardedAd.getShownCount();

        clickAskerOf(main, "Ads Asker");
        Dialog offer = ShadowDialog.getLatestDialog();
        // Tapping this button on the offer plays the video, and the profile opens after the
        // reward.
        offer.findViewById(R.id.rlBtnNo).performClick();
        Intent profile = nextIntent();
        assertEquals(shown + 1, RewardedAd.getShownCount());
        assertEquals(MyProfileActivity.class.getName(), profile.getComponent().getClassName());
        // The extra joins the Google id and the name with ~~//~~.
        assertEquals("ads-asker@example.org~~//~~Ads Asker",
                profile.getStringExtra(ActivityConstants.ExtraKey.usergoogleid_name.name()));

        // Closed before its end: no profile, the help dialog instead.
        RewardedAd.setClosedEarly(true);
        // getInstance may be called here because a ready video is needed for the second offer.
        assertTrue(AppHost.idleUntil(() -> RewardedAdManager.getInstance(main).isAdReady(), 2000));
        clickAskerOf(main, "Ads Asker");
        ShadowDialog.getLatestDialog().findViewById(R.id.rlBtnNo).performClick();
        // A video closed early starts no activity, so the 2 s poll yields null.
        assertNull(nextIntent());
        assertEquals(shown + 2, RewardedAd.getShownCount());
        // The help dialog is now the latest dialog, and its body carries the required-video text.
        TextView body = ShadowDialog.getLatestDialog().findViewById(R.id.tvBodySubTxt);
        assertTrue(body.getText().toString().contains("ভিডিওটি দেখতে হবে"));
    }

    @Test
    public void consentAskedOnceAndAdsStartedFromSplash() throws Exception {
        ConsentInformation consent = UserMessagingPlatform.getConsentInformation(app);
        // Resetting the stored consent makes this start ask again.
        consent.reset();
        int forms = ConsentForm.getShownCount();
        launch();
        // Ads were initialised during the splash-to-main start.
        assertTrue(MobileAds.isInitialized());
        assertEquals(forms + 1, ConsentForm.getShownCount());
        assertEquals(ConsentInformation.ConsentStatus.OBTAINED, consent.getConsentStatus());
        // On the first start these networks received no consent, since it was not yet answered
        // when they were set up.
        assertFalse("not answered when ads started", AppLovinPrivacySettings.hasUserConsent());
        assertEquals(false, MetaData.get("gdpr.consent"));
        // Second start on the same device, with the consent now stored.
        AppHost.launch(MainActivity.class);
        // A condition that never holds just lets the main looper and app threads run for 300 ms.
        AppHost.idleUntil(() -> false, 300);
        assertEquals("consent kept on the next start", forms + 1, ConsentForm.getShownCount());
        // On this start the stored answer is passed to AppLovin and Unity.
        assertTrue(AppLovinPrivacySettings.hasUserConsent());
        assertEquals(true, MetaData.get("gdpr.consent"));
    }
}
