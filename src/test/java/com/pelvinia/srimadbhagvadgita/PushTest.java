/*
 * Robolectric tests that send push data messages and check which notifications the
 * NotificationManager then holds, under ids 0, 2 and 3, and what their content intents open.
 * Messages reach the app either through PushSender or through push, which posts the JSON to the
 * relay named by the system property fcm.send.url. setUp clears the static user fields, stores the
 * asker's google id and name in prefs, and resets the gita_settings document together with the
 * ActivityConstants statics it feeds. tearDown resets them again and deletes the question
 * document, so no test sees another's state. Tests that launch MainActivity wait for
 * latestVersionCode to reach 57, the value writeSettings stores, as the sign that the settings
 * document was read.
 */
package com.pelvinia.srimadbhagvadgita;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.pelvinia.base.ActivityConstants;
import com.pelvinia.base.ActivityConstants.DataField;
import com.pelvinia.notifications.MyFirebaseIdService;
import com.pelvinia.srimadbhagavadgita.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import app.notify.NotificationHelper;
import notifications.PushPayloadKey;
import notifications.PushSender;
import prefs.PrefsUtil;

/** Pushes on topic gita_katha reach MyFirebaseIdService through the FCM relay; the settings document is read at start. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * QUESTION is stored as the text of question p11-q1 and later expected on the answers screen;
     * UPDATE is the payload type of update notices.
     */
    private static final String QUESTION = "Push11 what is bhakti?", UPDATE = PushPayloadKey.type_new_update.name();
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    /**
     * The shadow returns null for an id with no notification posted, which the assertNull checks
     * rely on.
     */
    private final ShadowNotificationManager notifications = shadowOf(manager);

    @Before
    public void setUp() {
        // The chained assignment nulls all three static user fields, so values left by an earlier
        // test in the same JVM can't carry over.
        ActivityConstants.userName = ActivityConstants.userEmail = ActivityConstants.userId = null;
        // p11-asker matches the usergoogleid of question p11-q1 and the asker passed to
        // pushAnswerTo, so answers aimed at it count as answers to this user.
        PrefsUtil.putString(app, ActivityConstants.UserField.googleid.name(), "p11-asker");
        PrefsUtil.putString(app, ActivityConstants.UserField.username.name(), "Asker Eleven");
        resetSettings();
    }

    @After
    public void tearDown() {
        resetSettings();
        FirebaseFirestore.getInstance().collection("gita_questions").document("p11-q1").delete();
    }

    /**
     * Restores the defaults the tests measure against: with latestVersionCode at 56, a later check
     * for 57 passes only once the settings document has really been read.
     */
    private static void resetSettings() {
        settings().delete();
        ActivityConstants.screensBetweenAds = 1;
        ActivityConstants.latestVersionCode = 56;
        ActivityConstants.latestUpdateDetails = ActivityConstants.bannerSize = null;
    }

    private static DocumentReference settings() {
        return FirebaseFirestore.getInstance().collection("gita_settings").document("gita_settings");
    }

    /**
     * set replaces the whole document: screen_count 3 and version code 57 are fixed, while the
     * update text and banner size vary per test.
     */
    private static void writeSettings(String updateText, String bannerSize) {
        Map<String, Object> fields = new HashMap<>();
        fields.put(DataField.screen_count.name(), 3);
        fields.put(DataField.latest_app_version_code.name(), 57);
        fields.put(DataField.latest_update_details.name(), updateText);
        fields.put(DataField.google_banner_size.name(), bannerSize);
        settings().set(fields);
    }

    /** Posts a data message for the topic to the relay and lets it be delivered. */
    private static void push(String type, String... pairs) throws Exception {
        // pairs alternate key and value, so push(UPDATE, "title", "Version 57", "body", "Audio of
        // every chapter") yields {type, title, body}; an odd count throws on pairs[i + 1].
        JSONObject data = new JSONObject().put(PushPayloadKey.type.name(), type);
        for (int i = 0; i < pairs.length; i += 2)
            data.put(pairs[i], pairs[i + 1]);
        HttpURLConnection conn = (HttpURLConnection) new URL(System.getProperty("fcm.send.url")).openConnection();
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Authorization", "key=test");
        conn.setDoOutput(true);
        // The body has the form {"to": "/topics/gita_katha", "data": {...}}, encoded as UTF-8.
        conn.getOutputStream().write(new JSONObject().put("to", "/topics/gita_katha").put("data", data).toString().getBytes(StandardCharsets.UTF_8));
        // getResponseCode sends the request and waits for the reply, so the relay has taken the
        // message before the looper is idled.
        assertEquals(200, conn.getResponseCode());
        // Runs whatever the delivery queued on the main looper, so callers can read notifications
        // straight after push without waiting.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void pushAnswerTo(String asker) throws Exception {
        // Only the asker varies; the answered question id p11-q9 stays fixed.
        push(PushPayloadKey.type_new_answer.name(), "username", "Bhima Eleven", "answered_question_id", "p11-q9", "question_asked_userid", asker);
    }

    private String text(int id) {
        // Throws a NullPointerException when no notification has that id, so callers wait for it
        // or assert it first.
        return notifications.getNotification(id).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void pushesOfEachTypeBecomeTheirNotifications() throws Exception {
        Map<String, Object> question = new HashMap<>();
        question.put(DataField.qstndesc.name(), QUESTION);
        question.put(DataField.usergoogleid.name(), "p11-asker");
        question.put(DataField.username.name(), "Asker Eleven");
        // The ask time is epoch seconds as a string, one hour back: for example 1700003600 / 1000
        // rounding gives 1700000 seconds, minus 3600.
        question.put(DataField.qstnasktime.name(), Long.toString(System.currentTimeMillis() / 1000 - 3600));
        FirebaseFirestore.getInstance().collection("gita_questions").document("p11-q1").set(question);
        writeSettings("", null);
        AppHost.launch(MainActivity.class);
        assertTrue(AppHost.idleUntil(() -> ActivityConstants.latestVersionCode == 57, 5000));
        // Clears whatever was posted during launch, so only the pushes below are counted.
        manager.cancelAll();

        PushSender.notifyNewQuestion("Bhima Eleven", "p11-bhima");
        assertTrue(AppHost.idleUntil(() -> notifications.getNotification(0) != null, 5000));
        assertTrue(text(0).startsWith("Bhima Eleven "));
        assertTrue(shadowOf(notifications.getNotification(0).contentIntent).getSavedIntent()
                .getBooleanExtra(ActivityConstants.ExtraKey.forum_notifications.name(), false));

        // An answer to the signed-in user's question: its notice opens the answers of that question.
        PushSender.notifyNewAnswer("Bhima Eleven", "p11-bhima", "p11-q1", "p11-asker");
        assertTrue(AppHost.idleUntil(() -> notifications.getNotification(2) != null, 5000));
        assertTrue(text(2).startsWith("Bhima Eleven"));
        Intent open = shadowOf(notifications.getNotification(2).contentIntent).getSavedIntent();
        AnswersActivity answers = (AnswersActivity) AppHost.start(open);
        TextView shown = answers.findViewById(R.id.tvQuestionTxt);
        assertTrue(AppHost.idleUntil(() -> QUESTION.contentEquals(shown.getText()), 5000));

        // No wait is needed here, since push idles the main looper before returning.
        push(UPDATE, "title", "Version 57", "body", "Audio of every chapter");
        Notification update = notifications.getNotification(3);
        assertEquals("Version 57", update.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Audio of every chapter", text(3));
    }

    @Test
    public void settingsDocumentSetsModeUpdateTextAndBannerSize() throws Exception {
        // Besides being copied into the statics, the update text comes back as the body of notice
        // 3 posted during launch.
        writeSettings("Audio of every chapter", "collapsible_adaptive");
        AppHost.launch(MainActivity.class);
        assertTrue(AppHost.idleUntil(() -> ActivityConstants.latestVersionCode == 57, 5000));
        assertEquals(3, ActivityConstants.screensBetweenAds);
        assertEquals("Audio of every chapter", ActivityConstants.latestUpdateDetails);
        assertEquals("collapsible_adaptive", ActivityConstants.bannerSize);
        assertTrue(AppHost.idleUntil(() -> notifications.getNotification(3) != null, 5000));
        assertEquals("Audio of every chapter", text(3));
    }

    @Test
    public void answersReachOnlyTheAskerAndTheSettingSilencesForumNotices() throws Exception {
        // Called before any push in the tests that don't launch MainActivity.
        MyFirebaseIdService.syncFirebaseId();
        pushAnswerTo("p11-someone");
        assertNull(notifications.getNotification(2));

        PrefsUtil.putBoolean(app, ActivityConstants.PreferenceKey.NOTIFICATIONS.name(), false);
        // With NOTIFICATIONS off, the question and answer notices (ids 0 and 2) stay silent, but
        // the update notice (id 3) still posts once the version code is 57.
        ActivityConstants.latestVersionCode = 57;
        push(PushPayloadKey.type_new_question.name(), "username", "Bhima Eleven");
        pushAnswerTo("p11-asker");
        push(UPDATE);
        assertNull(notifications.getNotification(0));
        assertNull(notifications.getNotification(2));
        assertNotNull(notifications.getNotification(3));
    }

    @Test
    public void updateNoticeShowsAtMostFourTimesAndFiftySixResetsTheCount() throws Exception {
        MyFirebaseIdService.syncFirebaseId();
        ActivityConstants.latestVersionCode = 57;
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < 5; i++) {
            // Cancelling before each push makes getNotification(3) reflect that push alone, giving
            // "yyyyn" over five pushes.
            manager.cancelAll();
            push(UPDATE);
            shown.append(notifications.getNotification(3) != null ? 'y' : 'n');
        }
        assertEquals("yyyyn", shown.toString());

        // A push while the code is 56 posts nothing, and the next push at 57 posts again, though
        // four had already been shown.
        ActivityConstants.latestVersionCode = 56;
        push(UPDATE);
        assertNull(notifications.getNotification(3));
        ActivityConstants.latestVersionCode = 57;
        push(UPDATE);
        assertNotNull(notifications.getNotification(3));
    }
}
