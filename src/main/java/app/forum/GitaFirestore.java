/*
 * Wraps the app's Firestore access and its startup work in static helpers that callers use without
 * creating an instance. loadChapters reads the bundled chapter list from an asset into the
 * activity's storage, and initSettings turns off local persistence and then reads the settings
 * document into global values in ActivityConstants. queryItems, saveData, deleteDocument,
 * saveUserInfo, updateProfilePhoto and sendFeedback each map a request onto a collection and
 * report the outcome through a callback, the loading indicator or a dialog. Every method except
 * saveUserInfo reaches Firestore through getDb, which creates the instance once and keeps it in
 * the shared static field.
 */
package app.forum;

import android.os.Build;

import com.pelvinia.base.ActivityConstants;
import com.pelvinia.base.ActivityConstants.DataField;
import com.pelvinia.base.ActivityConstants.UserField;
import com.pelvinia.base.BaseActivity;
import com.pelvinia.base.DialogUtils;
import com.pelvinia.srimadbhagavadgita.R;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreSettings;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.Query.Direction;

import app.notify.NotificationHelper;
import prefs.PrefsUtil;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class GitaFirestore {
    /**
     * Filled lazily by getDb and shared by every method that goes through it.
     */
    private static FirebaseFirestore db;

    /**
     * Picks the collection in queryItems and saveData: QUESTION maps to gita_questions, ANSWER to
     * gita_answers and USERINFO to gita_users.
     */
    public enum CollectionKind {
        QUESTION, ANSWER, USERINFO
    }

    public interface SaveCallback {
        void onResult(boolean success);
    }

    /**
     * Receives the finished Task on success, or null when the query failed or could not be built.
     */
    public interface QueryCallback {
        void onTaskResult(Task task);
    }

    /**
     * Used only by deleteDocument, which passes true when the delete succeeds and false otherwise.
     */
    public interface UpdateCallback {
        void onResult(boolean success);
    }

    /**
     * Parses the JSON array in the gita.txt asset into ChapterInfo objects and stores them on the
     * activity. A key missing from a record becomes null in the ChapterInfo, so a record without
     * chap_desc still yields a chapter with a null description. Entries that are not JSON objects
     * are skipped. An empty array leaves the stored chapters untouched, and any read or parse
     * error is reported and sends the user to the splash screen.
     */
    public static void loadChapters(final BaseActivity baseActivity) {
        try {
            Vector<ChapterInfo> chapterDetailsList = new Vector<>();
            chapterDetailsList.clear();
            // The buffer is sized from available() and filled by one read call, so the whole asset
            // is taken in a single pass before parsing.
            InputStream is = baseActivity.getAssets().open("gita.txt");
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            String jsonStr = new String(buffer, "UTF-8");
            JSONArray databaseArray = new JSONArray(jsonStr);

            if (databaseArray.length() > 0) {
                for (int i = 0; i < databaseArray.length(); i++) {
                    JSONObject record = databaseArray.optJSONObject(i);
                    if (record != null) {
                        String chpno = record.has(DataField.chapno.name()) ? record.optString(DataField.chapno.name()) : null;
                        String title = record.has(DataField.chap_title.name()) ? record.optString(DataField.chap_title.name()) : null;
                        String name = record.has(DataField.chap_name.name()) ? record.optString(DataField.chap_name.name()) : null;
                        String descr = record.has(DataField.chap_desc.name()) ? record.optString(DataField.chap_desc.name()) : null;
                        chapterDetailsList.add(new ChapterInfo(chpno, title, name, descr));
                    }
                }
                baseActivity.storage.setChapters(chapterDetailsList);
            }
        } catch (Exception e) {
            DialogUtils.reportError(e);
            DialogUtils.navigateToSplash(baseActivity);
        }
    }

    /**
     * Builds a query from the kind and count, then runs it. For QUESTION, count -1 selects a range
     * on qstndesc running from value to value with one extra character appended. Count -2 selects
     * the questions of the user whose id is value, newest first. Any other count fetches a
     * newest-first page of that size, limited to asking times before value when value is non-null,
     * so a caller pages by passing the last time it saw. For ANSWER, count -1 selects one user's
     * answers, count 0 selects all answers to question value, and any other count selects that
     * many answers.
     */
    public static void queryItems(CollectionKind collectionKind, final int count, final String value, final QueryCallback callback) {
        // With no callback nothing is queried at all.
        if (callback != null) {
            try {
                String collectionName = null;
                Query query = null;
                switch (collectionKind) {
                    case QUESTION:
                        collectionName = "gita_questions";
                        if (count == -1)
                            query = getDb().collection(collectionName).orderBy(DataField.qstndesc.name()).startAt(value).endAt(value + "\uf8ff");
                        else if (count == -2)
                            query = getDb().collection(collectionName).whereEqualTo(DataField.usergoogleid.name(), value).orderBy(DataField.qstnasktime.name(), Direction.DESCENDING);
                        else if (value != null)
                            query = getDb().collection(collectionName).limit(count).orderBy(DataField.qstnasktime.name(), Direction.DESCENDING).whereLessThan(DataField.qstnasktime.name(), value);
                        else
                            query = getDb().collection(collectionName).limit(count).orderBy(DataField.qstnasktime.name(), Direction.DESCENDING);
                        break;
                    case ANSWER:
                        collectionName = "gita_answers";
                        if (count == -1)
                            query = getDb().collection(collectionName).whereEqualTo(DataField.usergoogleid.name(), value).orderBy(DataField.answeredtime.name(), Direction.DESCENDING);
                        else if (count == 0)
                            query = getDb().collection(collectionName).whereEqualTo(DataField.qstnid.name(), value).orderBy(DataField.answeredtime.name(), Direction.DESCENDING);
                        else
                            query = getDb().collection(collectionName).whereEqualTo(DataField.qstnid.name(), value).limit(count).orderBy(DataField.answeredtime.name(), Direction.DESCENDING);
                        break;
                    case USERINFO:
                        collectionName = "gita_users";
                        // Ignores count, so every USERINFO lookup returns all documents whose
                        // usergoogleid equals value.
                        query = getDb().collection(collectionName).whereEqualTo(DataField.usergoogleid.name(), value);
                        break;
                    default:
                        break;
                }
                // If the switch left query null, this throws and the catch below hands null to the
                // callback straight away, on the calling thread.
                Task req = query.get();
                req.addOnCompleteListener(new OnCompleteListener() {
                    @Override
                    public void onComplete(Task task) {
                        // A failed task reaches the callback as null, once, so callers only ever
                        // get a Task that completed successfully, or null.
                        if (task.isSuccessful())
                            callback.onTaskResult(task);
                        else
                            callback.onTaskResult(null);
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        // The complete listener has already passed null to the callback.
                        DialogUtils.reportError(e);
                    }
                });

            } catch (Exception e) {
                callback.onTaskResult(null);
                DialogUtils.reportError(e);
            }
        }

    }

    /**
     * Creates the Firestore instance on first use and hands back the same one afterwards.
     */
    public static FirebaseFirestore getDb() {
        if (db == null) {
            db = FirebaseFirestore.getInstance();
        }
        return db;
    }

    /**
     * Applies the Firestore settings on a background thread, then starts the version check from
     * the finally block, so the check runs even when the settings could not be applied.
     */
    public static void initSettings(final BaseActivity activity) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Firestore accepts settings only before the instance is first used. If
                    // another call has already used it, this throws, the error is reported, and
                    // persistence stays as it was.
                    getDb().setFirestoreSettings(new FirebaseFirestoreSettings.Builder().setPersistenceEnabled(false).build());

                } catch (Exception e) {
                    DialogUtils.reportError(e);

                } finally {
                    checkAppVersion(activity);
                }
            }
        });
        thread.start();
    }

    /**
     * Reads the single settings document on another thread and copies its values into
     * ActivityConstants, then asks NotificationHelper to show the update notification. Without a
     * network connection nothing is read, and the globals keep their current values.
     */
    private static void checkAppVersion(final BaseActivity activity) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (DialogUtils.isNetworkConnected(activity)) {
                        String collectionName = "gita_settings";
                        // The complete listener runs for both success and failure, so the globals
                        // are written either way, while the failure listener only reports the
                        // error.
                        getDb().collection(collectionName).document("gita_settings").get()
                                .addOnCompleteListener(new OnCompleteListener() {
                                    @Override
                                    public void onComplete(Task task) {
                                        String latestUpdateDetails = null, bannerSize = null;
                                        int screenCount = 1;
                                        // Starts from the version code already held, so a document
                                        // without latest_app_version_code leaves it unchanged.
                                        int latestVersionCode = ActivityConstants.latestVersionCode;

                                        try {
                                            if (task.isSuccessful() && task.getResult() != null) {
                                                DocumentSnapshot doc = (DocumentSnapshot) task.getResult();

                                                if (doc.exists()) {

                                                    // Each field replaces its default only when it is
                                                    // present with the requested type. For example, a
                                                    // document holding only screen_count 3 gives
                                                    // screensBetweenAds 3, keeps the version code, and
                                                    // leaves the update text and banner size null.
                                                    if (doc.get(DataField.screen_count.name(), Integer.class) != null)
                                                        screenCount = doc.get(DataField.screen_count.name(), Integer.class);
                                                    if (doc.get(DataField.latest_app_version_code.name(), Integer.class) != null)
                                                        latestVersionCode = doc.get(DataField.latest_app_version_code.name(), Integer.class);
                                                    if (doc.get(DataField.latest_update_details.name(), String.class) != null)
                                                        latestUpdateDetails = doc.get(DataField.latest_update_details.name(), String.class);
                                                    if (doc.get(DataField.google_banner_size.name(), String.class) != null)
                                                        bannerSize = doc.get(DataField.google_banner_size.name(), String.class);
                                                }

                                            }
                                        } catch (Exception e) {
                                            DialogUtils.reportError(e);

                                        } finally {

                                            // These globals are written in finally, so a failed or
                                            // missing settings document still resets them to the
                                            // defaults declared above (one screen between ads and
                                            // the version code held before), and the update text
                                            // and banner size to null.
                                            ActivityConstants.screensBetweenAds = screenCount;
                                            ActivityConstants.latestVersionCode = latestVersionCode;
                                            ActivityConstants.latestUpdateDetails = latestUpdateDetails;
                                            ActivityConstants.bannerSize = bannerSize;
                                            try {
                                                // Runs only after all four globals above have been
                                                // written.
                                                NotificationHelper.showUpdateNotification(activity, null, null);

                                            } catch (Exception e) {
                                                DialogUtils.reportError(e);
                                            }
                                        }

                                    }
                                }).addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(Exception e) {
                                    DialogUtils.reportError(e);
                                }
                            });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        thread.start();
    }

    /**
     * Changes just the photo URL field of the user document keyed by userid. The returned task is
     * not observed, so only errors thrown while building the request reach reportError.
     */
    public static void updateProfilePhoto(String userid, String url) {
        try {
            getDb().collection("gita_users").document(userid).update(UserField.profilephotourl.name(), url);

        } catch (Exception e) {
            DialogUtils.reportError(e);
        }
    }

    /**
     * Uploads a feedback message from a background thread while the loading indicator shows, then
     * shows a success or a try-later dialog. A null or empty message returns without showing the
     * loading indicator or writing anything.
     */
    public static void sendFeedback(final BaseActivity activity, final String message) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (message != null && message.length() > 0) {
                        activity.showLoading();
                        long time = System.currentTimeMillis();
                        String manufacturer = Build.MANUFACTURER;
                        String model = Build.MODEL;
                        // Prefixes the manufacturer unless the model already starts with it.
                        // Manufacturer Acme and model X1 give "Acme X1", so a send at time 1000 is
                        // stored under the id "1000 Acme X1".
                        if (!model.startsWith(manufacturer))
                            model = manufacturer + " " + model;
                        Map<String, Object> feedback = new HashMap<>();
                        feedback.put("message", message);
                        feedback.put("time", time);
                        // Falls back to an empty string when no email address is stored in
                        // preferences.
                        feedback.put("email", PrefsUtil.getString(activity, UserField.emailid.name(), ""));
                        String collectionName = "user_feedback";
                        // The send time and the model string make the document id, so a later
                        // feedback from the same device model is kept beside the earlier one.
                        getDb().collection(collectionName).document(time + " " + model).set(feedback)
                                .addOnSuccessListener(new OnSuccessListener<Void>() {
                                    @Override
                                    public void onSuccess(Void aVoid) {
                                        DialogUtils.logAnalyticsEvent("Settings Screen", "Setting Share Feedback FC");
                                        activity.hideLoading();
                                        // Dialogs are posted to the UI thread and skipped when the
                                        // activity is finishing, since showing one on a closing
                                        // activity would fail.
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (!activity.isFinishing())
                                                    new MessageDialog(activity, "", activity.getString(R.string.sent_successfully), R.drawable.ok, null, new DialogButton("ok", null)).show();
                                            }
                                        });
                                    }
                                }).addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {
                                activity.hideLoading();
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (!activity.isFinishing())
                                            new MessageDialog(activity, "", activity.getString(R.string.plz_try_later), R.drawable.close, null, new DialogButton("ok", null)).show();
                                    }
                                });
                            }
                        });
                    }
                } catch (Exception e) {
                    activity.hideLoading();
                    DialogUtils.reportError(e);
                }
            }
        });
        thread.start();
    }

    /**
     * Writes the whole user map to a document whose id is the map's usergoogleid value, replacing
     * any earlier contents. Every outcome hides the loading indicator, but none shows it. A map
     * without usergoogleid throws, and the catch hides the loading indicator and reports the
     * error.
     */
    public static void saveUserInfo(final BaseActivity activity, final Map<String, Object> userInfo) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String collectionName = "gita_users";
                    String docId = userInfo.get(DataField.usergoogleid.name()).toString();
                    // Gets the instance directly instead of calling getDb, so the static field is
                    // not filled here.
                    FirebaseFirestore.getInstance().collection(collectionName).document(docId).set(userInfo)
                            .addOnSuccessListener(new OnSuccessListener<Void>() {
                                @Override
                                public void onSuccess(Void aVoid) {
                                    activity.hideLoading();
                                }
                            }).addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            activity.hideLoading();
                            DialogUtils.reportError(e);
                        }
                    });
                } catch (Exception e) {
                    activity.hideLoading();
                    DialogUtils.reportError(e);
                }
            }
        });
        thread.start();
    }

    /**
     * Adds dbMap as a new document with an automatically generated id in the collection for the
     * kind, and reports true or false through the callback. A null map does nothing and never
     * calls the callback. A null kind throws in the switch, so the callback gets false.
     */
    public static void saveData(CollectionKind collectionKind, Map<String, ?> dbMap, final SaveCallback callback) {
        try {
            String collectionName = "";
            switch (collectionKind) {
                case QUESTION:
                    collectionName = "gita_questions";
                    break;
                case ANSWER:
                    collectionName = "gita_answers";
                    break;
                case USERINFO:
                    collectionName = "gita_users";
                    break;
            }
            if (dbMap != null) {
                getDb().collection(collectionName).document().set(dbMap)
                        .addOnSuccessListener(new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(Void aVoid) {
                                if (callback != null)
                                    callback.onResult(true);
                            }
                        }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        if (callback != null)
                            callback.onResult(false);
                    }
                });
            }
        } catch (Exception e) {
            if (callback != null)
                callback.onResult(false);
            DialogUtils.reportError(e);
        }
    }

    /**
     * Deletes one document by collection and id and reports the outcome. Firestore treats deleting
     * a document that does not exist as a success, so the callback gets true in that case as well.
     */
    public static void deleteDocument(String collectionName, String docId, final UpdateCallback callback) {
        try {
            getDb().collection(collectionName).document(docId).delete().addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    if (callback != null)
                        callback.onResult(true);
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    if (callback != null)
                        callback.onResult(false);
                }
            });
        } catch (Exception e) {
            // Reached when the path is invalid, for example a null or empty id, in which case the
            // callback gets false at once before the error is reported.
            if (callback != null)
                callback.onResult(false);
            DialogUtils.reportError(e);

        }
    }
}
