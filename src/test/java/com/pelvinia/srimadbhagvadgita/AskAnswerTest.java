/*
 * Runs ask and answer flows end to end under Robolectric. Each test starts signed out and reaches
 * QuestionAnswerActivity, either through the sign-in and terms dialogs or through seeded
 * preferences. It then submits text and checks the field error, the stored Firestore document, the
 * relay payload and the result handed back to the calling screen. Rejected input is checked both
 * ways: no document under its text, and no error-free save.
 */
package com.pelvinia.srimadbhagvadgita;

import static com.pelvinia.srimadbhagvadgita.AskAnswerSteps.docs;
import static com.pelvinia.srimadbhagvadgita.AskAnswerSteps.pushed;
import static com.pelvinia.srimadbhagvadgita.AskAnswerSteps.shown;
import static com.pelvinia.srimadbhagvadgita.AskAnswerSteps.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import app.forum.LoadingDialog;

import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.firebase.firestore.DocumentSnapshot;
import com.pelvinia.srimadbhagavadgita.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

/** Asking a question and answering one, signed in through the forum, with the push sent. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the sandbox of the other screen tests
public class AskAnswerTest {
    static final String ASHA = "google_asha@ask.test", BELA = "facebook_bela@ask.test";

    @Before
    public void newSession() throws Exception {
        AskAnswerSteps.freshSession();
    }

    @Test
    public void askFromForumSavesPushesAndReturns() throws Exception {
        MainActivity main = AppHost.launch(MainActivity.class);
        ((ViewPager) main.findViewById(R.id.vpSectionTabs)).setCurrentItem(2);
        // Page 2 of the pager, chosen just above, is the forum tab holding the ask link.
        main.findViewById(R.id.tvAskNewQstnTxt).performClick();
        tap(R.id.rlBtnYes, "Google");
        AppHost.completeSignIn(main, "Asha Ask", "asha@ask.test");
        tap(R.id.rlBtnNo, main.getString(R.string.terms_heading));
        QuestionAnswerActivity qa = (QuestionAnswerActivity) AppHost.next();
        EditText input = qa.findViewById(R.id.etQstnAnswer);
        // Two letters padded with spaces must be refused with the field error; the query for the
        // trimmed "ab" shows nothing was stored.
        submit(qa, " ab ");
        assertTrue(AppHost.idleUntil(() -> input.getError() != null, 5000));
        assertEquals(qa.getString(R.string.enter_valid_question), input.getError().toString());
        assertEquals(0, docs("gita_questions", "qstndesc", "ab").size());

        // The store refuses a question over 1 MiB: the error dialog, nothing saved, no push.
        String refused = "Arjuna ".repeat(160000);
        // "Arjuna " is 7 characters, so 160000 copies make 1,120,000, above the 1,048,576 bytes of
        // 1 MiB.
        submit(qa, refused);
        // Button 0 only waits for the error dialog and leaves it open.
        tap(0, qa.getString(R.string.plz_try_later));
        assertEquals(0, docs("gita_questions", "qstndesc", refused).size());
        // Here the wait must run out: no matching payload may appear within 1000 ms.
        assertFalse(AppHost.idleUntil(() -> pushed("type_new_question", ASHA), 1000));

        // Counted first, so the +1 below shows exactly one video for this question.
        int videos = RewardedAd.getShownCount();
        String text = "What does Krishna mean by nishkama karma?";
        submit(qa, text);
        tap(R.id.rlBtnNo, qa.getString(R.string.qstn_successfully_uploaded));
        DocumentSnapshot q = docs("gita_questions", "qstndesc", text).get(0);
        assertEquals(Arrays.asList(ASHA, "Asha Ask", "asha@ask.test"),
                Arrays.asList(q.get("usergoogleid"), q.get("username"), q.get("useremailid")));
        // The ask time is text holding epoch seconds and must lie within 60 s of now.
        assertTrue(Math.abs(Long.parseLong((String) q.get("qstnasktime")) - System.currentTimeMillis() / 1000) < 60);
        assertTrue(AppHost.idleUntil(() -> pushed("type_new_question", ASHA), 5000));
        // OK showed the video; its end takes the screen back to the forum, which lists the question.
        assertTrue(AppHost.idleUntil(qa::isFinishing, 5000));
        assertEquals(videos + 1, RewardedAd.getShownCount());
        // 20001 is the result code the screen must set; deliverResult passes qa's result to main,
        // whose forum list must then show the question.
        assertEquals(20001, shadowOf(qa).getResultCode());
        AppHost.deliverResult(main, qa);
        shown(main.findViewById(R.id.rvQstnAnswrList), text);
    }

    @Test
    public void replyFromAnswersSavesAnswerAndPushes() throws Exception {
        String text = "Is the Gita a book of war or of peace?";
        // Seeded under the id askReply so the answer can be found by its qstnid. No one is signed
        // in, so tapping the row brings the sign-in dialog.
        AskAnswerSteps.question("askReply", ASHA, "Asha Ask", text);
        MainActivity main = AppHost.launch(MainActivity.class);
        shown(main.findViewById(R.id.rvQstnAnswrList), text).performClick();
        tap(R.id.rlBtnNo, "Facebook");
        AppHost.completeSignIn(main, "Bela Ans", "bela@ask.test");
        tap(R.id.rlBtnNo, main.getString(R.string.terms_heading));
        AnswersActivity answers = (AnswersActivity) AppHost.next();
        View none = answers.findViewById(R.id.tvNotAnsweredYetTxt);
        // The question has no answers yet, so the empty-state text must appear before answering.
        assertTrue(AppHost.idleUntil(() -> none.getVisibility() == View.VISIBLE, 5000));
        answers.findViewById(R.id.tvAnswerBtn).performClick();
        QuestionAnswerActivity qa = (QuestionAnswerActivity) AppHost.next();
        TextView shownQuestion = qa.findViewById(R.id.tvQuestionTxt);
        assertEquals(text, shownQuestion.getText().toString());
        assertEquals(View.VISIBLE, shownQuestion.getVisibility());

        String answer = "Of duty done without attachment.";
        submit(qa, answer);
        tap(R.id.rlBtnNo, qa.getString(R.string.answer_uploaded_successfully));
        // The answer links to its question by qstnid and keeps the asker's id in qstn_askeduid,
        // beside the answerer's own id, name and email.
        DocumentSnapshot a = docs("gita_answers", "qstnid", "askReply").get(0);
        assertEquals(Arrays.asList(answer, ASHA, BELA, "Bela Ans", "bela@ask.test"), Arrays.asList(a.get("answerdesc"),
                a.get("qstn_askeduid"), a.get("usergoogleid"), a.get("answereduser"), a.get("answeredemail")));
        // The payload must name the type, carry the question id as a JSON pair and hold the
        // asker's id.
        assertTrue(AppHost.idleUntil(() -> pushed("type_new_answer", "\"answered_question_id\":\"askReply\"", ASHA), 5000));
        assertTrue(AppHost.idleUntil(qa::isFinishing, 5000));
        AppHost.deliverResult(answers, qa);
        shown(answers.findViewById(R.id.rvAnswerList), answer);
        assertEquals(View.GONE, none.getVisibility());
    }

    @Test
    public void offlineShortAndRefusedAnswersSaveNothing() throws Exception {
        String text = "Who was Sanjaya speaking to?";
        AskAnswerSteps.question("askFail", ASHA, "Asha Ask", text);
        // Preferences with accepted terms skip sign-in, so the row tap leads straight to
        // AnswersActivity.
        AskAnswerSteps.signedIn(BELA, "Bela Ans");
        MainActivity main = AppHost.launch(MainActivity.class);
        shown(main.findViewById(R.id.rvQstnAnswrList), text).performClick();
        AppHost.next().findViewById(R.id.tvAnswerBtn).performClick();
        QuestionAnswerActivity qa = (QuestionAnswerActivity) AppHost.next();
        EditText input = qa.findViewById(R.id.etQstnAnswer);

        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the network can be restored; a null active network then makes the app see no
        // connection.
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        submit(qa, "Dhritarashtra, the blind king.");
        tap(0, qa.getString(R.string.plz_on_net));
        // Restored before the next submits, so they reach the length check and the store.
        shadowOf(cm).setActiveNetworkInfo(online);

        submit(qa, "no");
        assertTrue(AppHost.idleUntil(() -> input.getError() != null, 5000));
        assertEquals(qa.getString(R.string.please_enter_valid_answer), input.getError().toString());

        // Firestore refuses a document over 1 MiB: the save fails and the error dialog shows.
        submit(qa, "Dhritarashtra ".repeat(80000));
        // "Dhritarashtra " is 14 characters, so 80000 copies also make 1,120,000. rlBtnNo closes
        // the error dialog.
        tap(R.id.rlBtnNo, qa.getString(R.string.plz_try_later));
        // After the failed save, the loading dialog must be gone and the field emptied.
        assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof LoadingDialog && d.isShowing()));
        assertEquals("", input.getText().toString());
        assertEquals(0, docs("gita_answers", "qstnid", "askFail").size());
    }

    /**
     * Only types and taps; each caller waits for its own outcome.
     */
    private static void submit(Activity qa, String text) {
        ((EditText) qa.findViewById(R.id.etQstnAnswer)).setText(text);
        qa.findViewById(R.id.tvSubmitBtn).performClick();
    }
}
