/*
 * Robolectric tests that start signed out, move to the forum tab and tap actions that need a user.
 * Each test picks a provider in the sign-in dialog and finishes sign-in through AppHost. They then
 * check the static user fields in ActivityConstants, the saved prefs, the user's document in the
 * gita_users collection and which activity starts next. Those static fields are shared by every
 * test in the JVM, so signedOut clears them before each test, and one test also calls it midway to
 * act as a process restart. The helpers idle the main looper or wait on Firestore tasks, so each
 * assert sees settled state.
 */
package com.pelvinia.srimadbhagvadgita;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.pelvinia.base.ActivityConstants;
import com.pelvinia.srimadbhagavadgita.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.Map;

import prefs.PrefsUtil;

/** Sign-in when an action needs a user: both providers, terms, the action resumed, restart, cancel. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    /**
     * The user fields are static and outlive a test, so they are cleared here. currentActivity is
     * cleared too, because the first test expects it to be null once the pending action has
     * resumed.
     */
    @Before
    public void signedOut() {
        ActivityConstants.userName = null;
        ActivityConstants.userEmail = null;
        ActivityConstants.userId = null;
        ActivityConstants.currentActivity = null;
    }

    /** Taps a button of the dialog on top. */
    static void tap(int id) {
        // Relies on the dialog to be tapped being the one shown most recently.
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        // Runs the work that the click posted, so the next dialog or activity exists before the
        // caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the app and swipes to the forum tab. */
    static MainActivity forum() throws Exception {
        MainActivity main = AppHost.launch(MainActivity.class);
        ((ViewPager) main.findViewById(R.id.vpSectionTabs)).setCurrentItem(2);
        // Lets the page switch and the forum tab's setup finish before the caller clicks its
        // views.
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /**
     * Waits up to 3000 ms for the read to complete. If it is still unfinished, Task.getResult
     * throws rather than returning null.
     */
    static DocumentSnapshot doc(String collection, String id) throws Exception {
        Task<DocumentSnapshot> task = FirebaseFirestore.getInstance().collection(collection).document(id).get();
        AppHost.idleUntil(task::isComplete, 3000);
        return task.getResult();
    }

    /**
     * fields holds alternating name and value pairs. For example, put("c", "d", "a", "1", "b",
     * "2") writes {a: "1", b: "2"}. An odd count makes fields[i + 1] run past the end and throw.
     * set replaces the whole document and is not awaited, so readers poll afterwards.
     */
    static void put(String collection, String id, String... fields) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < fields.length; i += 2) map.put(fields[i], fields[i + 1]);
        FirebaseFirestore.getInstance().collection(collection).document(id).set(map);
    }

    @Test
    public void googleFromAskShowsTermsSavesUserAndResumesAsk() throws Exception {
        MainActivity main = forum();
        main.findViewById(R.id.tvAskNewQstnTxt).performClick();
        tap(R.id.rlBtnYes); // Google
        AppHost.completeSignIn(main, "Asha Sen", "Asha@Example.com");
        String id = "google_asha@example.com";
        assertEquals("Asha Sen", ActivityConstants.userName);
        assertEquals(id, ActivityConstants.userEmail);
        assertEquals(id, ActivityConstants.userId);
        // The prefs keep the bare lowercased email, without the provider prefix.
        assertEquals("asha@example.com", PrefsUtil.getString(main, "emailid", ""));
        assertTrue(AppHost.idleUntil(() -> doc("gita_users", id).exists(), 3000));
        assertEquals("GOOGLE", doc("gita_users", id).get("logintype"));
        // Nothing starts yet, because the terms dialog must be accepted first.
        assertFalse(shadowOf(main).getNextStartedActivity() != null);
        // In this dialog rlBtnNo is the agree button, while in the sign-in dialog the same id
        // picks Facebook.
        tap(R.id.rlBtnNo); // "I agree" of the terms dialog
        assertTrue(AppHost.next() instanceof QuestionAnswerActivity);
        assertNull(ActivityConstants.currentActivity);
    }

    @Test
    public void googleFromQuestionRowResumesAnswersWithOwnAnswerDeletable() throws Exception {
        // Seconds since the epoch, written as a string like the other fields.
        String now = Long.toString(System.currentTimeMillis() / 1000);
        put("gita_questions", "si-q1", "qstndesc", "Why act without attachment?", "username", "Ravi",
                "usergoogleid", "google_ravi@example.com", "qstnasktime", now);
        put("gita_answers", "si-a1", "qstnid", "si-q1", "answerdesc", "Mine", "answereduser", "Bina",
                "usergoogleid", "google_bina@example.com", "answeredtime", now);
        put("gita_answers", "si-a2", "qstnid", "si-q1", "answerdesc", "His", "answereduser", "Ravi",
                "usergoogleid", "google_ravi@example.com", "answeredtime", now);
        MainActivity main = forum();
        RecyclerView list = main.findViewById(R.id.rvQstnAnswrList);
        // Waits for the adapter to bind rows from the Firestore data written above.
        assertTrue(AppHost.idleUntil(() -> list.getChildCount() > 0, 5000));
        View row = null;
        for (int i = 0; i < list.getChildCount(); i++)
            if (((TextView) list.getChildAt(i).findViewById(R.id.tvQuestion)).getText().toString().startsWith("Why act"))
                row = list.getChildAt(i);
        // row stays null if no bound row starts with "Why act", and this click then throws.
        row.performClick(); // signed out: the answers need a user
        tap(R.id.rlBtnYes); // Google: showSignInDialog hands no provider
        AppHost.completeSignIn(main, "Bina", "bina@example.com");
        tap(R.id.rlBtnNo);
        Activity answers = AppHost.next();
        assertTrue(answers instanceof AnswersActivity);
        RecyclerView rows = answers.findViewById(R.id.rvAnswerList);
        assertTrue(AppHost.idleUntil(() -> rows.getChildCount() == 2, 5000));
        for (int i = 0; i < 2; i++) { // only my own answer offers delete
            View r = rows.getChildAt(i);
            boolean mine = ((TextView) r.findViewById(R.id.tvQuestionTxtA1)).getText().toString().equals("Mine");
            assertEquals(mine, r.findViewById(R.id.tvAnswersBtn).getVisibility() == View.VISIBLE);
        }
    }

    @Test
    public void facebookFromProfileOpensProfileAndUserStaysAfterRestart() throws Exception {
        MainActivity main = forum();
        // No one has accepted the terms yet, so the first start shows them.
        tap(R.id.rlBtnNo); // accept the terms shown at the first start
        main.findViewById(R.id.tvMyProfileTxt).performClick();
        tap(R.id.rlBtnNo); // Facebook
        AppHost.completeSignIn(main, "Chitra", "chitra@example.com");
        // Terms were accepted above, so sign-in leads straight to the profile.
        Activity profile = AppHost.next(); // terms already accepted: no second dialog
        assertTrue(profile instanceof MyProfileActivity);
        String id = "facebook_chitra@example.com";
        assertTrue(AppHost.idleUntil(() -> doc("gita_users", id).exists(), 3000));
        assertEquals("FACEBOOK", doc("gita_users", id).get("logintype"));

        // the process ends: the static user is gone, the saved one comes back at the next start
        signedOut();
        // The prefs survive signedOut, so this start restores the user from them.
        MainActivity again = forum();
        assertEquals("Chitra", ActivityConstants.userName);
        assertEquals(id, ActivityConstants.userEmail);
        // an answer to one of my questions is noticed by the forum's listener on qstn_askeduid
        put("gita_answers", "si-a3", "qstnid", "si-q3", "qstn_askeduid", id, "answereduser", "Dev",
                "usergoogleid", "google_dev@example.com", "answeredtime", Long.toString(System.currentTimeMillis() / 1000 + 100));
        NotificationManager nm = again.getSystemService(NotificationManager.class);
        // The forum's notification for the new answer is expected under id 2.
        assertTrue(AppHost.idleUntil(() -> shadowOf(nm).getNotification(2) != null, 5000));
        again.findViewById(R.id.tvAskNewQstnTxt).performClick();
        // Now signed in, asking opens the question screen with no dialog.
        assertTrue(AppHost.next() instanceof QuestionAnswerActivity);
    }

    /**
     * Makes three attempts that must all fail: Google cancelled at the sign-in screen, Facebook
     * with an empty email, and Google with a blank name.
     */
    @Test
    public void cancelOrEmptyInputAtSignInScreenLeavesSignedOut() throws Exception {
        MainActivity main = forum();
        main.findViewById(R.id.tvAskNewQstnTxt).performClick();
        tap(R.id.rlBtnYes);
        Activity screen = AppHost.next();
        // The cancel control is found by its view tag.
        screen.getWindow().getDecorView().findViewWithTag("cancel").performClick();
        // Hands the sign-in screen's result back to the main activity.
        AppHost.deliverResult(main, screen);
        main.findViewById(R.id.tvMyProfileTxt).performClick();
        tap(R.id.rlBtnNo);
        AppHost.completeSignIn(main, "Dipa", "");
        main.findViewById(R.id.tvMyProfileTxt).performClick();
        tap(R.id.rlBtnYes);
        AppHost.completeSignIn(main, "  ", "dipa@example.com");
        assertNull(ActivityConstants.userName);
        assertNull(ActivityConstants.userEmail);
        assertEquals("", PrefsUtil.getString(main, "googleid", ""));
        assertNull(shadowOf(main).getNextStartedActivity());
        // None of the attempts signs in, so each later click shows a fresh sign-in dialog rather
        // than a terms dialog or an activity.
        assertEquals(4, ShadowDialog.getShownDialogs().size()); // the first start's terms and three sign-in dialogs
    }
}
