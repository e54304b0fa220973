/*
 * Drives the forum tab of MainActivity against Firestore. setUp clears the static session, empties
 * both collections and seeds 60 questions a minute apart, the newest asked by ME. Tests read the
 * list through main.storage and the RecyclerView, and move the main looper one 16 ms frame at a
 * time through waitFor. They check live inserts, paging from 50 to 61 rows, pull to refresh, the
 * sign-in path from a tapped row, and the notices for new questions (id 0) and for answers to my
 * question (id 2).
 */
package com.pelvinia.srimadbhagvadgita;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.pelvinia.base.ActivityConstants;
import com.pelvinia.base.ActivityConstants.PreferenceKey;
import com.pelvinia.srimadbhagavadgita.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.Callable;

import prefs.PrefsUtil;

/** The forum tab: live newest page, older pages on scroll, pull to refresh, question and answer notices. */
@RunWith(RobolectricTestRunner.class)
public class ForumTest {
    /**
     * Epoch seconds 100000 s back, so seeded questions stay older than any stamped from now.
     * Question i is asked at BASE - 60·i, so question 59 is at BASE - 3540.
     */
    static final long BASE = System.currentTimeMillis() / 1000 - 100000;
    static final String ME = "google_five@f5.in";
    final Context app = RuntimeEnvironment.getApplication();
    final FirebaseFirestore db = FirebaseFirestore.getInstance();
    final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    @Before
    public void setUp() throws Exception {
        ActivityConstants.userName = ActivityConstants.userEmail = ActivityConstants.userId = null;
        ActivityConstants.currentActivity = null;
        ActivityConstants.screensSinceAd = 0;
        AppHost.endEarlierApp();
        for (String c : new String[]{"gita_questions", "gita_answers"}) {
            // Deletes go document by document, so each collection is listed first; getResult
            // throws if the listing did not complete within 2000 ms.
            Task<QuerySnapshot> all = db.collection(c).get();
            AppHost.idleUntil(all::isComplete, 2000);
            for (QueryDocumentSnapshot doc : all.getResult())
                db.collection(c).document(doc.getId()).delete();
        }
        // Only question 0, the newest, belongs to ME, which the answer test relies on.
        for (int i = 0; i < 60; i++)
            question("f5q" + i, "Forum question " + i, "Asker " + i, i == 0 ? ME : "google_a" + i + "@f5.in", BASE - i * 60L);
    }

    /** A document with the fields that QuestionAnswerActivity saves. */
    void question(String id, String text, String name, String uid, long time) {
        // Map.of refuses null values, so every field must be given; set replaces a document with
        // the same id.
        db.collection("gita_questions").document(id).set(Map.of("qstndesc", text, "username", name, "usergoogleid", uid,
                "qstnasktime", Long.toString(time)));
    }

    void answer(String id, String qstnid, String askedUid, long time) {
        db.collection("gita_answers").document(id).set(Map.of("answereduser", "Helper Ten", "answeredtime", Long.toString(time),
                "answerdesc", "An answer", "qstnid", qstnid, "qstn_askeduid", askedUid, "usergoogleid", "google_h10@f5.in"));
    }

    /** Lets the app run, the clock moving a frame at a time as on a device. */
    static boolean waitFor(Callable<Boolean> condition, long ms) throws Exception {
        // Each poll first runs 16 ms of the main looper, about one frame at 60 Hz, so animations
        // and delayed tasks move on.
        return AppHost.idleUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            return condition.call();
        }, ms);
    }

    String notice(int id) {
        Notification n = shadowOf(nm).getNotification(id);
        return n == null ? null : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    /** The question at a place of the list. */
    static String text(MainActivity main, int position) {
        try {
            return main.storage.getQuestionList().get(position).getQuestionTxt();
        } catch (RuntimeException rebuilding) {
            return null;
        }
    }

    RecyclerView openForum(MainActivity main) throws Exception {
        ((ViewPager) main.findViewById(R.id.vpSectionTabs)).setCurrentItem(2);
        RecyclerView list = main.findViewById(R.id.rvQstnAnswrList);
        // 60 questions are stored, but the first page holds 50.
        assertTrue(waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 50
                && list.findViewHolderForAdapterPosition(0) != null, 10000));
        return list;
    }

    @Test
    public void forumShowsNewestPageLiveLoadsOlderOnScrollAndRefreshes() throws Exception {
        // Rewrites f5q1 with an empty asker name; its row must still show the question text.
        question("f5q1", "Forum question 1", "", "google_a1@f5.in", BASE - 60); // an asker with no name
        MainActivity main = AppHost.launch(MainActivity.class);
        RecyclerView list = openForum(main);
        assertEquals("Forum question 0", text(main, 0));
        assertEquals("Forum question 49", text(main, 49));
        TextView asked = list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.tvQuestion);
        assertEquals("Forum question 1", asked.getText().toString());

        // The list changes on the UI thread only, and the list view is told of it at once.
        long[] told = new long[1];
        list.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                // Item ids are the hash of the document id, so told[0] records which question was
                // first when the adapter reported a change.
                told[0] = list.getAdapter().getItemId(0);
            }
        });
        question("f5new", "A new question", "Newcomer", "google_new@f5.in", BASE + 60);
        // Runs main-looper tasks one at a time, at most 50, stopping right after the task that
        // puts the new question first.
        for (int i = 0; i < 50 && !"A new question".equals(text(main, 0)); i++)
            shadowOf(Looper.getMainLooper()).runOneTask(); // up to the snapshot's task
        // A real sleep runs no looper task, so told[0] is only set if the change was reported
        // within that same task.
        Thread.sleep(300);
        assertEquals("f5new".hashCode(), told[0]);
        // Still a page of 50: the new question pushed question 49 out, so 48 is last.
        assertTrue(waitFor(() -> "A new question".equals(text(main, 0)) && "Forum question 48".equals(text(main, 49)), 5000));

        list.scrollToPosition(49);
        // Reaching row 49 loads the rest: 60 seeded plus the new one make 61.
        assertTrue(waitFor(() -> list.getAdapter().getItemCount() == 61, 10000));
        list.scrollToPosition(60);
        // A second scroll to the end must load nothing more.
        waitFor(() -> false, 1000);
        assertEquals(61, list.getAdapter().getItemCount());
        // Rows 1 to 60 hold questions 0 to 59 in order, so the pages neither overlap nor skip.
        for (int i = 1; i < 61; i++)
            assertEquals("Forum question " + (i - 1), text(main, i));

        list.scrollToPosition(0);
        SwipeRefreshLayout pull = main.findViewById(R.id.swPullToRefeshLayout);
        // The drag starts only at the top of the list, with no refresh running.
        waitFor(() -> !list.canScrollVertically(-1) && !pull.isRefreshing(), 3000);
        long t = SystemClock.uptimeMillis();
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 50, 0));
        // Moves from y 50 to 700 in 40-pixel steps timed t + y, then lifts: a pull long enough to
        // start refreshing.
        for (int y = 60; y <= 700; y += 40)
            pull.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 800, MotionEvent.ACTION_UP, 100, 700, 0));
        assertTrue(pull.isRefreshing());
        // The widget calls its listener when the spinner's animation ends in a drawn window, which Robolectric lacks.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(pull)).onRefresh();
        // Refresh returns to one page of 50 with the new question still first.
        assertTrue(waitFor(() -> list.getAdapter().getItemCount() == 50 && !pull.isRefreshing(), 10000));
        assertEquals("Forum question 48", text(main, 49));
    }

    @Test
    public void tappingQuestionAsksSignInThenOpensAnswersAndNameOpensPopup() throws Exception {
        MainActivity main = AppHost.launch(MainActivity.class);
        RecyclerView list = openForum(main);
        View row = list.findViewHolderForAdapterPosition(1).itemView;
        // Tapping the asker's name opens a popup showing that name; it is dismissed before the row
        // tap.
        row.findViewById(R.id.tvUserName).performClick();
        assertEquals("Asker 1", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvUserName)).getText().toString());
        ShadowDialog.getLatestDialog().dismiss();

        // Tapped while a new question rebuilds the list, before its rows are laid out again.
        RecyclerView.ViewHolder holder = list.findContainingViewHolder(row);
        question("f5new", "A new question", "Newcomer", "google_new@f5.in", BASE + 60);
        // getAdapterPosition turns NO_POSITION once the insert invalidates the old layout; tapping
        // that stale row must still select f5q1, as checked at the end.
        assertTrue(AppHost.idleUntil(() -> holder.getAdapterPosition() == RecyclerView.NO_POSITION, 5000));
        row.performClick();
        waitFor(() -> false, 300);
        // rlBtnYes picks Google, which yields ME below.
        ShadowDialog.getLatestDialog().findViewById(R.id.rlBtnYes).performClick();
        AppHost.completeSignIn(main, "Forum Five", "five@f5.in");
        assertEquals(ME, ActivityConstants.userEmail);
        ShadowDialog.getLatestDialog().findViewById(R.id.rlBtnNo).performClick(); // the terms: I agree
        assertTrue(AppHost.next() instanceof AnswersActivity);
        assertEquals("f5q1", main.storage.getSelectedQuestion().getQuestionId());
    }

    @Test
    public void newQuestionNoticeCountsQuestionsNewerThanLastUpdateOnlyWhenOn() throws Exception {
        // The stamp is BASE - 150. f5q0, f5q1 and f5q2 (at BASE, -60 and -120) are newer, and f5q3
        // at -180 is not, so the notice starts with 3.
        PrefsUtil.putString(app, PreferenceKey.LAST_UPDATE_TIME.name(), Long.toString(BASE - 150));
        MainActivity main = AppHost.launch(MainActivity.class);
        main.soundPrefs.setSetting(PreferenceKey.NOTIFICATIONS, true);
        openForum(main);
        assertTrue(waitFor(() -> notice(0) != null, 5000));
        assertTrue(notice(0).startsWith("3 "));
        ViewPager tabs = main.findViewById(R.id.vpSectionTabs);
        tabs.setCurrentItem(0);
        // Feeds the notification's saved intent to onNewIntent, which must bring back the forum
        // tab from tab 0.
        main.onNewIntent(shadowOf(shadowOf(nm).getNotification(0).contentIntent).getSavedIntent());
        assertEquals(2, tabs.getCurrentItem());

        nm.cancelAll();
        // With notifications off, a new question must leave no notice, even after it reaches the
        // list.
        main.soundPrefs.setSetting(PreferenceKey.NOTIFICATIONS, false);
        question("f5late", "Late question", "Late", "google_late@f5.in", System.currentTimeMillis() / 1000 + 30);
        assertTrue(waitFor(() -> "Late question".equals(text(main, 0)), 5000));
        waitFor(() -> false, 1000);
        assertNull(notice(0));
    }

    @Test
    public void answerToMyQuestionIsNotifiedOnce() throws Exception {
        // Signed in as ME through preferences, so no sign-in is needed.
        PrefsUtil.putString(app, ActivityConstants.UserField.googleid.name(), ME);
        PrefsUtil.putString(app, ActivityConstants.UserField.username.name(), "Forum Five");
        MainActivity main = AppHost.launch(MainActivity.class);
        main.soundPrefs.setSetting(PreferenceKey.NOTIFICATIONS, true);
        openForum(main);
        assertTrue(waitFor(() -> PrefsUtil.getString(app, PreferenceKey.LAST_UPDATE_TIME.name(), null) != null, 5000));
        // Puts the answer's whole-second time at least a second after the stamp was seen set.
        Thread.sleep(1100);

        answer("f5a1", "f5q0", ME, System.currentTimeMillis() / 1000);
        assertTrue(waitFor(() -> notice(2) != null, 5000));
        assertEquals("Helper Ten " + main.getString(R.string.has_answered_your_qstn), notice(2));
        // The tap opens AnswersActivity for the answered question.
        Intent tap = shadowOf(shadowOf(nm).getNotification(2).contentIntent).getSavedIntent();
        assertEquals(AnswersActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("f5q0", tap.getStringExtra(ActivityConstants.ExtraKey.answered_question_id_from_notification.name()));

        waitFor(() -> false, 500);
        nm.cancelAll();
        // Editing an answer already notified, and answering someone else's question, must both
        // raise nothing.
        db.collection("gita_answers").document("f5a1").update("answerdesc", "An edited answer");
        answer("f5a2", "f5q3", "google_a3@f5.in", System.currentTimeMillis() / 1000 + 30); // not to me
        waitFor(() -> false, 1500);
        assertEquals(0, shadowOf(nm).getAllNotifications().size());
    }
}
