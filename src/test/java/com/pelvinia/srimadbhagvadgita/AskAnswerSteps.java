/*
 * Helpers shared by the forum tests. They reset the static session and the two ad-manager
 * singletons, and they seed preferences and Firestore documents. They read documents back by one
 * field, search the relay's received payloads, and find dialogs and list rows by their text. put
 * and question write what docs later queries with whereEqualTo, and tap and shown both search a
 * view tree through row inside AppHost.idleUntil.
 */
package com.pelvinia.srimadbhagvadgita;

import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import ads.InterstitialAdManager;
import ads.RewardedAdManager;
import app.forum.MessageDialog;

import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.messaging.FcmRelay;
import com.pelvinia.base.ActivityConstants;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Steps of the forum tests: a new session, documents of the Firestore stand-in, the relay's payloads, dialogs, rows. */
final class AskAnswerSteps {
    private AskAnswerSteps() {
    }

    /** Nobody signed in, no ad managers yet (an earlier test's pending ad load died with its looper). */
    static void freshSession() throws Exception {
        // These fields are static, so without this a test would start with the previous test's
        // user and screen.
        ActivityConstants.userName = ActivityConstants.userEmail = ActivityConstants.userId = null;
        ActivityConstants.currentActivity = null;
        for (Class<?> manager : new Class<?>[]{RewardedAdManager.class, InterstitialAdManager.class}) {
            // The name must match each manager's private static field; a rename makes
            // getDeclaredField throw NoSuchFieldException out of this step. Nulling it makes the
            // manager be built again instead of reused.
            Field instance = manager.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    /** The preferences that an earlier sign-in and the accepted terms left. */
    static void signedIn(String id, String name) {
        Context app = RuntimeEnvironment.getApplication();
        // The file name is the package name plus "_preferences", and mode 0 is private. commit
        // writes synchronously, so an activity launched right after already reads the id, the name
        // and the accepted terms.
        app.getSharedPreferences(app.getPackageName() + "_preferences", 0).edit()
                .putString("googleid", id).putString("username", name).putBoolean("TERMS_ACCEPT", true).commit();
    }

    /**
     * Fields come as name, value pairs: put("c", "x", "a", 1, "b", "two") stores {a=1, b=two}. An
     * odd count throws ArrayIndexOutOfBoundsException, and a non-String name throws
     * ClassCastException. set replaces any document with the same id.
     */
    static void put(String collection, String id, Object... fields) {
        Map<String, Object> doc = new HashMap<>();
        for (int i = 0; i < fields.length; i += 2) doc.put((String) fields[i], fields[i + 1]);
        FirebaseFirestore.getInstance().collection(collection).document(id).set(doc);
    }

    static void question(String id, String uid, String name, String text) {
        // ago(0) stamps the current second, so the question is newer than any stamped in an
        // earlier second.
        put("gita_questions", id, "qstndesc", text, "username", name, "usergoogleid", uid, "qstnasktime", ago(0));
    }

    static String ago(long seconds) {
        // Gives whole epoch seconds minus the offset, as decimal text: at 10,000,500 ms, ago(60)
        // gives "9940".
        return Long.toString(System.currentTimeMillis() / 1000 - seconds);
    }

    static List<DocumentSnapshot> docs(String collection, String field, String value) throws Exception {
        // getResult throws if the task has not completed within the 5000 ms wait or has failed.
        Task<QuerySnapshot> task = FirebaseFirestore.getInstance().collection(collection).whereEqualTo(field, value).get();
        AppHost.idleUntil(task::isComplete, 5000);
        List<DocumentSnapshot> list = new ArrayList<>();
        for (QueryDocumentSnapshot doc : task.getResult()) list.add(doc);
        return list;
    }

    /** Whether the FCM relay took a payload holding all the parts. */
    static boolean pushed(String... parts) {
        for (String payload : FcmRelay.received()) {
            boolean all = true;
            // contains is a substring test, and &= keeps false once any part is missing. With no
            // parts the first payload matches; with no payloads the result is false.
            for (String part : parts) all &= payload.contains(part);
            if (all) return true;
        }
        return false;
    }

    /** Waits for a shown MessageDialog holding the text and taps its button (rlBtnYes/rlBtnNo; 0: none). */
    static void tap(int button, String part) throws Exception {
        // A one-element array lets the lambda hand out the dialog it found, since a lambda may
        // only capture effectively final locals.
        Dialog[] d = new Dialog[1];
        assertTrue("dialog " + part, AppHost.idleUntil(() -> (d[0] = dialog(part)) != null, 5000));
        if (button != 0) d[0].findViewById(button).performClick();
        AppHost.idleUntil(() -> true, 0);
    }

    private static Dialog dialog(String part) {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        // Walks newest first, so if several shown dialogs hold the text the latest wins; dismissed
        // ones stay in the list and are skipped by isShowing.
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            Dialog d = dialogs.get(i);
            if (d instanceof MessageDialog && d.isShowing() && row(d.getWindow().getDecorView(), part) != null) return d;
        }
        return null;
    }

    /** The view holding the text, or for a list the row holding it; null if none. */
    static View row(View root, String text) {
        // For a list, the match is the direct child row whose subtree holds the text, not the
        // inner text view, so a click lands on the row. Only attached children are searched, so
        // rows not laid out are never found.
        if (root instanceof RecyclerView) {
            RecyclerView list = (RecyclerView) root;
            for (int i = 0; i < list.getChildCount(); i++) if (row(list.getChildAt(i), text) != null) return list.getChildAt(i);
            return null;
        }
        ArrayList<View> found = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT matches views whose text contains the given text, ignoring case,
        // and the first match is returned.
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found.isEmpty() ? null : found.get(0);
    }

    static View shown(View root, String text) throws Exception {
        View[] v = new View[1];
        assertTrue(text, AppHost.idleUntil(() -> (v[0] = row(root, text)) != null, 5000));
        return v[0];
    }
}
