/*
 * Seeds forum questions, answers and users in Firestore with SignInTest's helpers, then opens the
 * forum and signs in through Facebook to reach MyProfileActivity. The first tests check the
 * profile's question and answer counts, its two lists and their row actions. They also check
 * deleting a question, either after a rewarded video or, with none loaded, after a confirmation
 * and an interstitial, and logging out. The last test opens another user's profile from the user
 * popup; it checks that email and logout are hidden and that the photo comes from the stored
 * address. The h1600dp screen gives the lists room to lay out their rows, which rows reads from
 * laid-out children.
 */
package com.pelvinia.srimadbhagvadgita;

import static com.pelvinia.srimadbhagvadgita.SignInTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.pelvinia.base.ActivityConstants;
import com.pelvinia.srimadbhagavadgita.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

import ads.RewardedAdManager;
import prefs.PrefsUtil;

/** The profile: mine (counts, lists, delete, log out) and another user's. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class ProfileTest {
    /**
     * Seconds since the epoch as a string, shared by every question and answer a test writes.
     */
    String now = Long.toString(System.currentTimeMillis() / 1000);

    /**
     * Every test starts from SignInTest's signed-out setup, so the sign-in in myProfile begins
     * fresh.
     */
    @Before
    public void signedOut() {
        new SignInTest().signedOut();
    }

    /**
     * Writes one gita_questions document under the given id. The username and usergoogleid fields
     * are what the profile counts and lists are checked against.
     */
    void q(String id, String text, String user, String uid) {
        put("gita_questions", id, "qstndesc", text, "username", user, "usergoogleid", uid, "qstnasktime", now);
    }

    /**
     * Writes an answer whose qstnid names the question it answers; the answer text is always
     * "Yes".
     */
    void a(String id, String question, String user, String uid) {
        put("gita_answers", id, "qstnid", question, "answerdesc", "Yes", "answereduser", user, "usergoogleid", uid, "answeredtime", now);
    }

    /** Two questions of mine, one of Gopal's that I answered; then "my profile" and Facebook. */
    MyProfileActivity myProfile(String me) throws Exception {
        // The id is "facebook_" plus the email that the Facebook sign-in below completes with. The
        // profile should therefore count q1 and q2 and answer a1 as this user's.
        String id = "facebook_" + me + "@example.com";
        q(me + "-q1", "First of " + me, me, id);
        q(me + "-q2", "Second of " + me, me, id);
        q(me + "-q3", "Gopal asks " + me, "Gopal", "google_gopal@example.com");
        a(me + "-a1", me + "-q3", me, id);
        MainActivity main = forum();
        tap(R.id.rlBtnNo); // terms
        RecyclerView forumList = main.findViewById(R.id.rvQstnAnswrList);
        // Wait for the forum to list at least the three seeded questions before opening the
        // profile.
        AppHost.idleUntil(() -> forumList.getAdapter() != null && forumList.getAdapter().getItemCount() >= 3, 5000);
        main.findViewById(R.id.tvMyProfileTxt).performClick();
        tap(R.id.rlBtnNo); // Facebook
        AppHost.completeSignIn(main, me, me + "@example.com");
        MyProfileActivity profile = (MyProfileActivity) AppHost.next();
        // The answer count reaching "1" is taken as the sign that the profile has loaded its data.
        AppHost.idleUntil(() -> text(profile, R.id.tvNoOfAnswer).equals("1"), 5000);
        return profile;
    }

    /**
     * Accepts an activity or a row view, so one helper reads both screen fields and fields inside
     * a list row.
     */
    static String text(Object in, int id) {
        View v = in instanceof Activity ? ((Activity) in).findViewById(id) : ((View) in).findViewById(id);
        return ((TextView) v).getText().toString();
    }

    /** The profile's list as "question:action;" per row. */
    static String rows(Activity a) {
        // Each laid-out row adds "question:action;". Two rows give, for example,
        // "A:DELETE;B:DELETE;".
        RecyclerView list = a.findViewById(R.id.rvQstnAnswrList);
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++)
            s.append(text(list.getChildAt(i), R.id.tvQuestion)).append(':').append(text(list.getChildAt(i), R.id.tvAction)).append(';');
        return s.toString();
    }

    static boolean gone(String... ids) throws Exception {
        // A question counts as gone only when its document no longer exists. Every id given must
        // be gone.
        for (String id : ids) if (doc("gita_questions", id).exists()) return false;
        return true;
    }

    @Test
    public void myProfileShowsCountsAndListsOnTap() throws Exception {
        MyProfileActivity p = myProfile("hari");
        assertEquals("hari", text(p, R.id.tvUserName));
        assertEquals("hari@example.com", text(p, R.id.tvUserEmail));
        assertEquals("2", text(p, R.id.tvNoOfQuestion));
        assertEquals("1", text(p, R.id.tvNoOfAnswer));
        p.findViewById(R.id.rlTotalQstnContainer).performClick();
        // The limit of -1 keeps the trailing empty piece, so "A:DELETE;B:DELETE;" splits into 3
        // parts, meaning two rows.
        AppHost.idleUntil(() -> rows(p).split(";", -1).length == 3, 3000);
        assertTrue(rows(p).contains("First of hari:DELETE;") && rows(p).contains("Second of hari:DELETE;"));
        p.findViewById(R.id.rlTotalAnswerContainer).performClick();
        AppHost.idleUntil(() -> !rows(p).contains("DELETE"), 3000);
        // The answers list shows the question that was answered. It is someone else's, so it
        // offers View Answers instead of DELETE.
        assertEquals("Gopal asks hari:View Answers;", rows(p));
        assertEquals(p.getString(R.string.your_all_answers), text(p, R.id.tvListHeading));
        // the asker's name opens the user popup; "see all" replaces my profile with Gopal's
        ((RecyclerView) p.findViewById(R.id.rvQstnAnswrList)).getChildAt(0).findViewById(R.id.tvUserName).performClick();
        tap(R.id.tvBtnChat);
        tap(R.id.rlBtnNo);
        Activity gopal = AppHost.next();
        // The profile to open is passed as the user id and the name joined by "~~//~~".
        assertEquals("google_gopal@example.com~~//~~Gopal", gopal.getIntent().getStringExtra("usergoogleid_name"));
        // Opening Gopal's profile must finish the one that launched it.
        assertTrue(p.isFinishing());
    }

    @Test
    public void deleteOwnQuestionByRewardedVideoOrElseInterstitial() throws Exception {
        MyProfileActivity p = myProfile("indu");
        p.findViewById(R.id.rlTotalQstnContainer).performClick();
        AppHost.idleUntil(() -> rows(p).split(";", -1).length == 3, 3000);
        RecyclerView list = p.findViewById(R.id.rvQstnAnswrList);
        // The shown counts are static, so they are read before and compared after. This keeps ads
        // shown earlier in the run from mattering.
        int rewarded = RewardedAd.getShownCount();
        list.getChildAt(0).findViewById(R.id.tvAction).performClick();
        assertEquals("Delete Via Video!", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.tvCustomDialogHeaderTxt));
        tap(R.id.rlBtnNo); // watch the video
        // Either question may sit in the first row, so either one being gone passes.
        assertTrue(AppHost.idleUntil(() -> gone("indu-q1") || gone("indu-q2"), 5000));
        assertEquals(rewarded + 1, RewardedAd.getShownCount());
        AppHost.idleUntil(() -> text(p, R.id.tvNoOfQuestion).equals("1"), 3000);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("1", text(p, R.id.tvNoOfQuestion));

        // no video to show (the stand-in always fills, so its ad is dropped): a cancellable
        // confirmation, then an interstitial before the delete
        Field ad = RewardedAdManager.class.getDeclaredField("rewardedAd");
        ad.setAccessible(true);
        // Clearing the manager's private rewardedAd field leaves no video to show, forcing the
        // other delete path.
        ad.set(RewardedAdManager.getInstance(p), null);
        // With the ad interval at 1, the interstitial is expected on this very delete.
        ActivityConstants.screensBetweenAds = 1;
        int interstitials = InterstitialAd.getShownCount();
        list.getChildAt(0).findViewById(R.id.tvAction).performClick();
        // In this dialog rlBtnYes cancels and rlBtnNo confirms. After the cancel, both questions
        // must still exist.
        tap(R.id.rlBtnYes); // cancel
        assertFalse(gone("indu-q1", "indu-q2"));
        list.getChildAt(0).findViewById(R.id.tvAction).performClick();
        tap(R.id.rlBtnNo); // delete
        assertTrue(AppHost.idleUntil(() -> gone("indu-q1", "indu-q2"), 5000));
        assertEquals(interstitials + 1, InterstitialAd.getShownCount());
        AppHost.idleUntil(() -> text(p, R.id.tvNoOfQuestion).equals("0"), 3000);
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals("0", text(p, R.id.tvNoOfQuestion));
    }

    @Test
    public void logOutAsksThenSignsOutAndLeaves() throws Exception {
        MyProfileActivity p = myProfile("jaya");
        p.findViewById(R.id.llLogoutBtn).performClick();
        tap(R.id.rlBtnNo); // cancel
        assertEquals("jaya", ActivityConstants.userName);
        p.findViewById(R.id.llLogoutBtn).performClick();
        tap(R.id.rlBtnYes);
        assertTrue(AppHost.idleUntil(p::isFinishing, 5000)); // the sign-out listener goes back
        // After sign-out the profile finishes with result code 20003, and the user fields held in
        // ActivityConstants are cleared.
        assertEquals(20003, shadowOf(p).getResultCode());
        assertNull(ActivityConstants.userName);
        assertNull(ActivityConstants.userEmail);
        assertNull(ActivityConstants.userId);
        // The default "x" would come back if the key were absent, so "" shows that googleid was
        // written as empty.
        assertEquals("", PrefsUtil.getString(p, "googleid", "x"));
    }

    @Test
    public void otherUsersProfileFromThePopupShowsTheirCountsListsAndPhoto() throws Exception {
        // An 8x8 PNG whose file URI is stored as profilephotourl. The width check below proves
        // this image was loaded, not some other drawable.
        File photo = File.createTempFile("kabir", ".png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        String kabir = "facebook_kabir@example.com";
        put("gita_users", kabir, "usergoogleid", kabir, "username", "Kabir", "logintype", "FACEBOOK", "profilephotourl", photo.toURI().toString());
        q("kabir-q1", "Kabir asks", "Kabir", kabir);
        // Lata asks kabir-q2 and Kabir answers it, so Kabir has one question of his own and one
        // answer.
        q("kabir-q2", "Lata asks", "Lata", "google_lata@example.com");
        a("kabir-a1", "kabir-q2", "Kabir", kabir);
        MainActivity main = forum();
        RecyclerView forumList = main.findViewById(R.id.rvQstnAnswrList);
        View[] row = new View[1];
        // The row is found by its text because the forum's order is not fixed. If several rows
        // matched, the last one would be kept.
        AppHost.idleUntil(() -> {
            for (int i = 0; i < forumList.getChildCount(); i++)
                if (text(forumList.getChildAt(i), R.id.tvQuestion).equals("Kabir asks")) row[0] = forumList.getChildAt(i);
            return row[0] != null;
        }, 5000);
        row[0].findViewById(R.id.tvUserName).performClick();
        tap(R.id.tvBtnChat); // "see all" in the user popup
        tap(R.id.rlBtnNo); // watch the video
        Activity p = AppHost.next();
        assertEquals(kabir + "~~//~~Kabir", p.getIntent().getStringExtra("usergoogleid_name"));
        ImageView pic = p.findViewById(R.id.ivProfilePic);
        assertTrue(AppHost.idleUntil(() -> text(p, R.id.tvNoOfAnswer).equals("1") && text(p, R.id.tvNoOfQuestion).equals("1"), 5000));
        assertEquals("Kabir", text(p, R.id.tvUserName));
        // On another user's profile the email and the logout button must both be hidden.
        assertEquals(View.GONE, p.findViewById(R.id.tvUserEmail).getVisibility());
        assertEquals(View.GONE, p.findViewById(R.id.llLogoutBtn).getVisibility());
        // a Facebook user's photo: FacebookPhotoHelper, else the address kept in gita_users
        assertTrue(AppHost.idleUntil(() -> pic.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) pic.getDrawable()).getBitmap().getWidth() == 8, 5000));
        p.findViewById(R.id.rlTotalQstnContainer).performClick();
        // The questions list shows the question as asked by Kabir, with heading questions rather
        // than the own-profile wording.
        AppHost.idleUntil(() -> rows(p).length() > 0, 3000);
        assertEquals("Kabir asks:View Answers;", rows(p));
        assertEquals(p.getString(R.string.questions), text(p, R.id.tvListHeading));
        p.findViewById(R.id.rlTotalAnswerContainer).performClick();
        // The answers list shows the question Kabir answered, which is Lata's, so it starts with
        // "Lata".
        AppHost.idleUntil(() -> rows(p).startsWith("Lata"), 3000);
        assertEquals("Lata asks:View Answers;", rows(p));
    }
}
