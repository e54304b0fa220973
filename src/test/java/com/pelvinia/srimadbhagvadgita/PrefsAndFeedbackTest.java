/*
 * Drives the app through MainActivity to check SoundPrefs and GitaFirestore.sendFeedback.
 * SoundPrefs must play its alert and click sounds, stay silent once game sound is off, and keep
 * its settings for a fresh launch after the cached instance in ApplicationStorage is cleared.
 * sendFeedback must ignore an empty message. It must store a message with the signed-in email, a
 * send time and an id ending in the device model, and keep earlier documents. An oversized message
 * must report failure. Results are read from the user_feedback collection and from the latest
 * dialog.
 */
package com.pelvinia.srimadbhagvadgita;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.os.Build;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;
import com.pelvinia.base.ActivityConstants;
import com.pelvinia.base.ActivityConstants.PreferenceKey;
import com.pelvinia.srimadbhagavadgita.R;
import com.pelvinia.support.ApplicationStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSoundPool;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.forum.GitaFirestore;
import notifications.SoundPrefs;
import signin.SignInManager;

/** SoundPrefs (sounds, settings kept for the next start) and GitaFirestore.sendFeedback. */
@RunWith(RobolectricTestRunner.class)
public class PrefsAndFeedbackTest {

    /** The sound pool of the app's SoundPrefs, once both sounds are loading. */
    private static ShadowSoundPool sounds(MainActivity main) throws Exception {
        // The pool and its list of loaded ids are private, so reflection reads them. Waiting for
        // two ids means both sounds were handed to the pool before any play is checked.
        Field pool = SoundPrefs.class.getDeclaredField("soundPool");
        Field ids = SoundPrefs.class.getDeclaredField("loadedStreamIds");
        pool.setAccessible(true);
        ids.setAccessible(true);
        AppHost.idleUntil(() -> ((List<?>) ids.get(main.soundPrefs)).size() == 2, 3000);
        return shadowOf((SoundPool) pool.get(main.soundPrefs));
    }

    private static View chapterRow(MainActivity main, int tab, int row) throws Exception {
        // Each tab fragment has its own list with the same id. The search therefore starts from
        // the view of the fragment at index tab, not from the activity.
        RecyclerView list = main.getSupportFragmentManager().getFragments().get(tab).getView().findViewById(R.id.recyclerview_chapter_tab);
        AppHost.idleUntil(() -> list.getChildCount() > row, 5000);
        return list.getChildAt(row);
    }

    /**
     * Only the most recent dialog is searched, so each click must come after the action that opens
     * the dialog it targets.
     */
    private static void click(int id) {
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
    }

    @Test
    public void soundsPlayAndReadingChoiceIsKeptForNextStart() throws Exception {
        MainActivity main = AppHost.launch(MainActivity.class);
        ShadowSoundPool pool = sounds(main);
        // The chapter row's dialog is answered with cbPlayLater ticked and then rlBtnYes. The
        // relaunch below must read BRIEF back as the saved reading type after this path.
        chapterRow(main, 0, 1).performClick();
        click(R.id.cbPlayLater);
        click(R.id.rlBtnYes);
        assertTrue("alert", AppHost.idleUntil(() -> pool.wasResourcePlayed(R.raw.alert), 2000));
        // The second tap, on the other tab's first chapter, is made with no active network, and
        // the click sound must still play.
        shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        chapterRow(main, 1, 1).performClick();
        assertTrue("click", AppHost.idleUntil(() -> pool.wasResourcePlayed(R.raw.click), 2000));

        // Dropping the SoundPrefs held by ApplicationStorage makes the next launch build a new
        // one. Its values must then come from storage, not from the old object.
        ApplicationStorage.getInstance().setSoundPrefs(null);
        MainActivity next = AppHost.launch(MainActivity.class);
        assertEquals(ActivityConstants.ReadingMode.BRIEF.name(), next.soundPrefs.getSavedTransType());
    }

    @Test
    public void settingsReadBackAndNoSoundWhenOff() throws Exception {
        MainActivity main = AppHost.launch(MainActivity.class);
        // These settings are written before the sound check so the relaunch below can read every
        // one of them back.
        main.soundPrefs.setSetting(PreferenceKey.GAME_SOUND, false);
        main.soundPrefs.setSetting(PreferenceKey.NOTIFICATIONS, false);
        main.soundPrefs.setSetting(PreferenceKey.LAST_READING_BTN_VISIBILITY, false);
        main.soundPrefs.setScreenOrientation(ActivityConstants.ScreenOrientation.LANDSCAPE.name());
        main.soundPrefs.setSavedTransType(ActivityConstants.ReadingMode.ENTIRE.name());
        ShadowSoundPool pool = sounds(main);
        main.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        click(R.id.rlBtnNo);
        // The condition is never true, so idleUntil runs for its whole timeout. This gives a
        // wrongly played alert time to register before its absence is asserted.
        AppHost.idleUntil(() -> false, 300);
        assertFalse(pool.wasResourcePlayed(R.raw.alert));

        ApplicationStorage.getInstance().setSoundPrefs(null);
        SoundPrefs read = AppHost.launch(MainActivity.class).soundPrefs;
        assertFalse(read.getGameSound());
        assertFalse(read.getNotificationsOn());
        assertFalse(read.getLastReadingBtnVisible());
        assertEquals(ActivityConstants.ScreenOrientation.LANDSCAPE.name(), read.getScreenOrientation());
        assertEquals(ActivityConstants.ReadingMode.ENTIRE.name(), read.getSavedTransType());
    }

    /**
     * Reads the whole user_feedback collection. The success listener fills docs asynchronously, so
     * the fixed wait lets it run before the list is returned.
     */
    private static List<DocumentSnapshot> feedback() throws Exception {
        List<DocumentSnapshot> docs = new ArrayList<>();
        FirebaseFirestore.getInstance().collection("user_feedback").get().addOnSuccessListener(s -> {
            for (DocumentSnapshot d : (QuerySnapshot) s) docs.add(d);
        });
        AppHost.idleUntil(() -> false, 100);
        return docs;
    }

    @Test
    public void feedbackSavedWithSenderAndDevice() throws Exception {
        MainActivity main = AppHost.launch(MainActivity.class);
        // The sign-in must complete before sending, because the stored feedback is expected to
        // carry this email.
        SignInManager.getInstance(main).performAction(SignInManager.SignInMethod.signInGoogle, null);
        AppHost.completeSignIn(main, "Feedback Giver", "feedback@example.org");
        Dialog before = ShadowDialog.getLatestDialog();
        // An empty message must neither open a dialog nor write a document.
        GitaFirestore.sendFeedback(main, "");
        AppHost.idleUntil(() -> false, 300);
        assertSame("empty message: nothing", before, ShadowDialog.getLatestDialog());
        assertTrue(feedback().isEmpty());

        // The start time is taken before sending so the stored time can be bounded by it and by
        // the moment of checking.
        long start = System.currentTimeMillis();
        GitaFirestore.sendFeedback(main, "Please add chapter audio");
        assertTrue(AppHost.idleUntil(() -> ShadowDialog.getLatestDialog() != before, 3000));
        TextView body = ShadowDialog.getLatestDialog().findViewById(R.id.tvBodySubTxt);
        assertEquals(main.getString(R.string.sent_successfully), body.getText().toString());
        List<DocumentSnapshot> saved = feedback();
        assertEquals(1, saved.size());
        assertTrue(saved.get(0).getId().endsWith(Build.MODEL));
        assertEquals("Please add chapter audio", saved.get(0).get("message"));
        assertEquals("feedback@example.org", saved.get(0).get("email"));
        long time = (Long) saved.get(0).get("time");
        assertTrue(time >= start && time <= System.currentTimeMillis());

        Dialog first = ShadowDialog.getLatestDialog();
        GitaFirestore.sendFeedback(main, "And the meaning of each sloka");
        assertTrue(AppHost.idleUntil(() -> ShadowDialog.getLatestDialog() != first, 3000));
        // Both documents end in the same model suffix yet both remain, so the ids differ before
        // the suffix and a new send adds a document instead of overwriting.
        assertEquals("the earlier feedback from this device model stays", 2, feedback().size());

        Dialog sent = ShadowDialog.getLatestDialog();
        // A message of 1,100,000 characters is more than Firestore's 1 MiB document limit. The
        // write is expected to fail, and the dialog to show the try-later text.
        GitaFirestore.sendFeedback(main, String.join("", Collections.nCopies(1100000, "x")));
        assertTrue(AppHost.idleUntil(() -> ShadowDialog.getLatestDialog() != sent, 3000));
        body = ShadowDialog.getLatestDialog().findViewById(R.id.tvBodySubTxt);
        assertEquals(main.getString(R.string.plz_try_later), body.getText().toString());
    }
}
