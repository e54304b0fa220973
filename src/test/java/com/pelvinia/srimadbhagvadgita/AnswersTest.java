/*
 * Robolectric tests of the answers screen for a question, reached from the forum list or from an
 * answer notification. The data step starts a fresh session and seeds four questions and four
 * answers with set ages through AskAnswerSteps. It also seeds Bela's user record, whose photo is a
 * local red PNG. The tests cover answer order and question expand or collapse, what back does in
 * each case, reopening via onNewIntent, replying with the asker recorded, deleting one's own
 * answer behind a confirm or a video, and the user popup's counts, photo and route to the profile.
 * Asha is the signed-in user in all but the first test, which signs her in on the spot.
 */
package com.pelvinia.srimadbhagvadgita;

import static com.pelvinia.srimadbhagvadgita.AskAnswerSteps.ago;
import static com.pelvinia.srimadbhagvadgita.AskAnswerSteps.docs;
import static com.pelvinia.srimadbhagvadgita.AskAnswerSteps.put;
import static com.pelvinia.srimadbhagvadgita.AskAnswerSteps.question;
import static com.pelvinia.srimadbhagvadgita.AskAnswerSteps.row;
import static com.pelvinia.srimadbhagvadgita.AskAnswerSteps.shown;
import static com.pelvinia.srimadbhagvadgita.AskAnswerSteps.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.rewarded.RewardedAd;
import com.pelvinia.part.ExpandableTextView;
import com.pelvinia.srimadbhagavadgita.R;

import ads.RewardedAdManager;
import notifications.PushSender;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.io.FileOutputStream;

/** A question's answers (from the list, from a notification), deleting my answer, the user popup. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AnswersTest {
    /**
     * Bela asks ansQ1 and writes answers to it, ansQ3 and ansQ4; Asha asks ansQ2 to ansQ4 and
     * answers ansQ1 once.
     */
    static final String ASHA = "google_asha@ans.test", BELA = "google_bela@ans.test";
    /**
     * Repeated eight times to make a long question, which the expand and collapse steps open and
     * close.
     */
    static final String Q1 = "Why did Arjuna put down his bow at Kurukshetra? ".repeat(8);

    @Before
    public void data() throws Exception {
        // Starts from a fresh session before any data is written, so these records are what every
        // test sees.
        AskAnswerSteps.freshSession();
        question("ansQ1", BELA, "Bela Ans", Q1);
        question("ansQ2", ASHA, "Asha Ans", "Nobody has answered this one?");
        question("ansQ3", ASHA, "Asha Ans", "What is the field of dharma?");
        question("ansQ4", ASHA, "Asha Ans", "What is yoga, says Krishna?");
        // The last argument is age in seconds: ansA1 is 7200 s old and ansB1 is 60 s old, so ansB1
        // is listed first.
        answer("ansA1", "ansQ1", BELA, ASHA, "Asha Ans", "Out of pity for his kin.", 7200);
        answer("ansB1", "ansQ1", BELA, BELA, "Bela Ans", "Out of doubt about his duty.", 60);
        // Bela now has three answers (ansB1, ansB3, ansB4), the count the user popup must show.
        answer("ansB3", "ansQ3", ASHA, BELA, "Bela Ans", "The body, says chapter thirteen.", 120);
        answer("ansB4", "ansQ4", ASHA, BELA, "Bela Ans", "Skill in action.", 120);
        // The solid red 40x40 image lets the popup test check a pixel at (20,20) for Color.RED.
        Bitmap photo = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        File file = new File(System.getProperty("java.io.tmpdir"), "s400-bela.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Bela's user record, with the photo address at the provider's small size (the app asks for s400).
        put("gita_users", BELA, "usergoogleid", BELA, "username", "Bela Ans", "logintype", "GOOGLE",
                "profilephotourl", file.toURI().toString().replace("s400-", "s96-"));
    }

    @Test
    public void answersOfSelectedQuestionNewestFirstExpandAndBack() throws Exception {
        MainActivity main = AppHost.launch(MainActivity.class);
        RecyclerView list = main.findViewById(R.id.rvQstnAnswrList);
        // Not yet signed in, so tapping the question first brings the sign-in offer.
        shown(list, "Arjuna put down").performClick();
        tap(R.id.rlBtnYes, "Google");
        AppHost.completeSignIn(main, "Asha Ans", "asha@ans.test");
        // Dismisses the terms dialog that follows sign-in, after which the answers screen opens.
        tap(R.id.rlBtnNo, main.getString(R.string.terms_heading));
        AnswersActivity answers = (AnswersActivity) AppHost.next();
        ExpandableTextView question = answers.findViewById(R.id.tvQuestionTxt);
        assertEquals(Q1, question.getText().toString());
        RecyclerView rows = answers.findViewById(R.id.rvAnswerList);
        // Waits up to 5 s for both of ansQ1's answers to be bound.
        assertTrue(AppHost.idleUntil(() -> rows.getChildCount() == 2, 5000));
        assertEquals(rows.getChildAt(0), row(rows, "doubt about his duty")); // newest first
        assertEquals(rows.getChildAt(1), row(rows, "pity for his kin"));
        assertEquals(View.GONE, answers.findViewById(R.id.tvNotAnsweredYetTxt).getVisibility());

        // Expanding removes the line limit (Integer.MAX_VALUE) and switches the button's label.
        answers.findViewById(R.id.tvShowMoreBtn).performClick();
        assertTrue(question.isExpanded());
        assertEquals(Integer.MAX_VALUE, question.getMaxLines());
        assertEquals("অল্প দেখুন", text(answers.findViewById(R.id.tvShowMoreBtn)));
        // Collapsing through the arrow restores the 3-line limit.
        answers.findViewById(R.id.ivExpandBtnQ).performClick();
        assertFalse(question.isExpanded());
        assertEquals(3, question.getMaxLines());

        // Opened from the list, back hands the result to the forum and opens nothing.
        answers.findViewById(R.id.ivBack).performClick();
        assertTrue(AppHost.idleUntil(answers::isFinishing, 5000));
        // The exact result code the forum receives from this screen.
        assertEquals(20003, shadowOf(answers).getResultCode());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // The list is already on screen, so row() can find the row without waiting.
        row(list, "Nobody has answered").performClick();
        View none = AppHost.next().findViewById(R.id.tvNotAnsweredYetTxt);
        // ansQ2 has no answers, so the not-answered text becomes visible.
        assertTrue(AppHost.idleUntil(() -> none.getVisibility() == View.VISIBLE, 5000));
    }

    @Test
    public void answerNotificationOpensQuestionAlsoWhenOpenAndBackGoesToForum() throws Exception {
        // Signed in on an earlier start, so no sign-in dialogs appear.
        AskAnswerSteps.signedIn(ASHA, "Asha Ans");
        AppHost.launch(MainActivity.class);
        // Started from the notification's own intent while MainActivity is already up.
        AnswersActivity answers = (AnswersActivity) AppHost.start(notified("ansQ3"));
        shown(answers.findViewById(R.id.tvQuestionTxt), "What is the field of dharma?");
        RecyclerView rows = answers.findViewById(R.id.rvAnswerList);
        shown(rows, "chapter thirteen");

        // A second notification reaches the open screen through onNewIntent, and the screen
        // reloads for ansQ4.
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(answers, notified("ansQ4"));
        shown(answers.findViewById(R.id.tvQuestionTxt), "What is yoga, says Krishna?");
        shown(rows, "Skill in action");

        // The reply screen gets the fetched question, and the answer carries the asker.
        answers.findViewById(R.id.tvAnswerBtn).performClick();
        QuestionAnswerActivity qa = (QuestionAnswerActivity) AppHost.next();
        assertEquals("What is yoga, says Krishna?", text(qa.findViewById(R.id.tvQuestionTxt)));
        ((TextView) qa.findViewById(R.id.etQstnAnswer)).setText("Evenness of mind.");
        qa.findViewById(R.id.tvSubmitBtn).performClick();
        tap(R.id.rlBtnNo, qa.getString(R.string.answer_uploaded_successfully));
        // The stored reply records ansQ4's asker, Asha, in qstn_askeduid.
        assertEquals(ASHA, docs("gita_answers", "answerdesc", "Evenness of mind.").get(0).get("qstn_askeduid"));
        assertTrue(AppHost.idleUntil(qa::isFinishing, 5000));
        // AppHost hands the reply screen's result back here, as the system would.
        AppHost.deliverResult(answers, qa);

        // Opened from a notification, back starts MainActivity on tab 2 and finishes this screen.
        answers.findViewById(R.id.ivBack).performClick();
        MainActivity main = (MainActivity) AppHost.next();
        assertTrue(answers.isFinishing());
        assertEquals(2, ((ViewPager) main.findViewById(R.id.vpSectionTabs)).getCurrentItem());
    }

    @Test
    public void authorDeletesOwnAnswerAfterVideoOthersHaveNoDelete() throws Exception {
        AnswersActivity answers = openQ1();
        RecyclerView rows = answers.findViewById(R.id.rvAnswerList);
        // Bela's answer shows no delete button to Asha.
        assertEquals(View.GONE, row(rows, "doubt about his duty").findViewById(R.id.tvAnswersBtn).getVisibility());
        // With no video loaded: a plain confirm; Cancel keeps the answer.
        RewardedAdManager manager = RewardedAdManager.getInstance(answers);
        // Saves the manager's loaded video and clears the field, so the delete tap takes the
        // no-video path; the same object is put back afterwards.
        Field ad = RewardedAdManager.class.getDeclaredField("rewardedAd");
        ad.setAccessible(true);
        Object loaded = ad.get(manager);
        ad.set(manager, null);
        row(rows, "pity for his kin").findViewById(R.id.tvAnswersBtn).performClick();
        // The Yes button of the plain confirm cancels, as the assertion below shows.
        tap(R.id.rlBtnYes, "Delete/মুছুন");
        assertEquals(1, docs("gita_answers", "answerdesc", "Out of pity for his kin.").size());
        ad.set(manager, loaded);
        int videos = RewardedAd.getShownCount();
        row(rows, "pity for his kin").findViewById(R.id.tvAnswersBtn).performClick();
        // With a video loaded, the offer's No button plays it, and the delete follows the reward.
        tap(R.id.rlBtnNo, "Delete Via Video!");
        tap(R.id.rlBtnNo, "আপনার উত্তরটি সফলভাবে");
        assertEquals(videos + 1, RewardedAd.getShownCount());
        assertEquals(0, docs("gita_answers", "answerdesc", "Out of pity for his kin.").size());
        assertEquals(1, docs("gita_answers", "answerdesc", "Out of doubt about his duty.").size());
        // The adapter drops the row at once, while the view may take longer to go, hence the wait
        // below.
        assertEquals(1, rows.getAdapter().getItemCount());
        assertTrue(AppHost.idleUntil(() -> row(rows, "pity for his kin") == null, 5000));
    }

    @Test
    public void userPopupShowsCountsAndPhotoAndOpensProfile() throws Exception {
        RecyclerView rows = openQ1().findViewById(R.id.rvAnswerList);
        // Tapping the author's name on Bela's answer opens her user popup.
        row(rows, "doubt about his duty").findViewById(R.id.tvUserNameA1).performClick();
        Dialog popup = ShadowDialog.getLatestDialog();
        assertEquals("Bela Ans", text(popup.findViewById(R.id.tvUserName)));
        // Bela asked only ansQ1.
        assertEquals("প্রশ্ন করেছেন : 1", text(popup.findViewById(R.id.tvQstnCount)));
        // The answer count arrives later than the dialog, so it is polled for up to 5 s.
        assertTrue(AppHost.idleUntil(() -> "উত্তর দিয়েছেন : 3".equals(text(popup.findViewById(R.id.tvAnswerCount))), 5000));
        // The stored address names s96-, so a red pixel can only come from the s400- file written
        // in data().
        ImageView pic = popup.findViewById(R.id.ivUserPic);
        // The placeholder is a bitmap too: wait for the photo's own colour.
        assertTrue(AppHost.idleUntil(() -> pic.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) pic.getDrawable()).getBitmap().getPixel(20, 20) == Color.RED, 5000));

        // The main screen has loaded a video: its offer, then the profile.
        popup.findViewById(R.id.tvBtnChat).performClick();
        // The offer's No button plays the video, after which the profile opens.
        tap(R.id.rlBtnNo, "Watch A Video");
        MyProfileActivity profile = (MyProfileActivity) AppHost.next();
        // The profile receives the id and name joined by ~~//~~.
        assertEquals(BELA + "~~//~~Bela Ans", profile.getIntent().getStringExtra("usergoogleid_name"));
    }

    /** Asha, signed in on an earlier start, opens Bela's question from the forum. */
    private AnswersActivity openQ1() throws Exception {
        AskAnswerSteps.signedIn(ASHA, "Asha Ans");
        MainActivity main = AppHost.launch(MainActivity.class);
        shown(main.findViewById(R.id.rvQstnAnswrList), "Arjuna put down").performClick();
        AnswersActivity answers = (AnswersActivity) AppHost.next();
        RecyclerView rows = answers.findViewById(R.id.rvAnswerList);
        // Returns once both of ansQ1's answers are bound.
        assertTrue(AppHost.idleUntil(() -> rows.getChildCount() == 2, 5000));
        return answers;
    }

    /** Bela's device answers one of Asha's questions: the push reaches Asha's device, whose notification is opened. */
    private static Intent notified(String questionId) throws Exception {
        PushSender.notifyNewAnswer("Bela Ans", BELA, questionId, ASHA);
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Intent[] intent = new Intent[1];
        assertTrue(AppHost.idleUntil(() -> {
            // The loop waits until notification id 2 carries this question's id, so a notification
            // already posted for another question is not taken.
            Notification n = shadowOf(nm).getNotification(2);
            intent[0] = n == null ? null : shadowOf(n.contentIntent).getSavedIntent();
            return intent[0] != null && questionId.equals(intent[0].getStringExtra("answered_question_id_from_notification"));
        }, 5000));
        return intent[0];
    }

    /**
     * Writes an answer record whose answeredtime is age seconds in the past.
     */
    private static void answer(String id, String qid, String askedBy, String uid, String name, String text, long age) {
        put("gita_answers", id, "qstnid", qid, "qstn_askeduid", askedBy, "usergoogleid", uid, "answereduser", name,
                "answerdesc", text, "answeredtime", ago(age));
    }

    private static String text(View v) {
        return ((TextView) v).getText().toString();
    }
}
