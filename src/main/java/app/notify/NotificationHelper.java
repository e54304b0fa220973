/*
 * Builds and posts the app's high-priority notifications: an update prompt, a new-answer alert, a
 * new-question alert and a general one that opens the splash screen. Each one goes to channel
 * "1001", which createDefaultChannel or createAudioChannel registers on Android O and later. The
 * answer and question methods do not create that channel themselves, so one of those methods must
 * have run first. Each show method posts under a fixed ID, so a newer notification replaces an
 * older one with the same ID, and hands any Exception to DialogUtils.reportError. Preferences hold
 * the update prompt's show count and the last time an answer or question alert was posted.
 */
package app.notify;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.pelvinia.base.ActivityConstants;
import com.pelvinia.base.DialogUtils;
import com.pelvinia.srimadbhagavadgita.R;
import com.pelvinia.srimadbhagvadgita.AnswersActivity;
import com.pelvinia.srimadbhagvadgita.MainActivity;
import com.pelvinia.srimadbhagvadgita.SplashActivity;

import prefs.PrefsUtil;

public class NotificationHelper
{
    /**
     * FLAG_IMMUTABLE meets Android 12's rule that every PendingIntent declare its mutability.
     * FLAG_UPDATE_CURRENT matters because every PendingIntent here uses request code 0: a new
     * intent matching an existing one in action, component and categories replaces its extras,
     * such as the question id, instead of keeping stale ones.
     */
    public static int pendingIntentFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;

    /**
     * Acts only on ActivityConstants.latestVersionCode: equal to 56 resets the show counter, above
     * 56 posts while the counter is under 4, and below 56 does nothing.
     */
    public static void showUpdateNotification(Context context, String title, String description)
    {
        try
        {
            if(ActivityConstants.latestVersionCode == 56)
            {
                // Resetting to 0 lets the prompt appear up to four more times once
                // latestVersionCode later rises above 56.
                PrefsUtil.saveInt(context, ActivityConstants.PreferenceKey.APP_UPDATE_NOTIFICATION_SHOWN_COUNT.name(), 0);
                return;
            }
            else
            if(ActivityConstants.latestVersionCode > 56)
            {
                // On Android O and later the channel must exist before posting, or the
                // notification is not shown.
                createDefaultChannel(context);
                int count = PrefsUtil.getInt(context, ActivityConstants.PreferenceKey.APP_UPDATE_NOTIFICATION_SHOWN_COUNT.name(), 0);
                // Caps the prompt: with count 3 it posts and saves 4, and every later call skips
                // it until the counter is reset.
                if(count < 4)
                {
                    // Tapping opens the store listing through a market: URI for this package. A
                    // null or blank title falls back to a fixed string. A blank description falls
                    // back to latestUpdateDetails when that has more than two characters, so a
                    // value of "ab" still gets the fixed text.
                    NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, "1001")
                            .setSmallIcon(R.drawable.gita_notify)
                            .setContentIntent(PendingIntent.getActivity(context, 0, new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName())), pendingIntentFlags))
                            .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.launcher))
                            .setContentTitle(title == null || title.trim().length() <= 0 ? "\u09a8\u09a4\u09c1\u09a8 \u0986\u09aa\u09a1\u09c7\u099f \u09aa\u09cd\u09b0\u0995\u09be\u09b6\u09bf\u09a4 \u09b9\u09df\u09c7\u099b\u09c7\u0964" : title)
                            .setContentText(description == null || description.trim().length() <= 0 ? (ActivityConstants.latestUpdateDetails != null && ActivityConstants.latestUpdateDetails.length() > 2 ? ActivityConstants.latestUpdateDetails : "\u098f\u0987 \u0986\u09aa\u09a1\u09c7\u099f-\u099f\u09bf\u09a4\u09c7 \u0995\u09bf\u099b\u09c1 \u09a8\u09a4\u09c1\u09a8 \u0986\u0995\u09b0\u09cd\u09b7\u09a3\u09c0\u09df \u0995\u09be\u09b0\u09cd\u09af\u0995\u09be\u09b0\u09bf\u09a4\u09be \u09af\u09c1\u0995\u09cd\u09a4 \u0995\u09b0\u09be \u09b9\u09df\u09c7\u099b\u09c7 \u09af\u09c7\u0997\u09c1\u09b2\u09bf \u0986\u09aa\u09a8\u09be\u09b0 \u0985\u09cd\u09af\u09be\u09aa\u099f\u09bf\u0995\u09c7 \u0986\u09b0\u0993 \u09b8\u09b9\u099c \u09b9\u09ac\u09c7 \u09ac\u09cd\u09af\u09ac\u09b9\u09be\u09b0 \u0995\u09b0\u09a4\u09c7 \u0985\u09a8\u09c7\u0995 \u09b8\u09be\u09b9\u09be\u09af\u09cd\u09af \u0995\u09b0\u09ac\u09c7") : description)
                            .setSubText("\u0986\u09aa\u09a1\u09c7\u099f \u0995\u09b0\u09a4\u09c7 \u098f\u0996\u09be\u09a8\u09c7 \u09b8\u09cd\u09aa\u09b0\u09cd\u09b6 \u0995\u09b0\u09c1\u09a8")
                            .setAutoCancel(true);
                    // Below Android O the builder priority decides heads-up display; from O on,
                    // the channel's IMPORTANCE_HIGH governs it instead.
                    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
                        mBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
                    else
                        mBuilder.setPriority(NotificationManager.IMPORTANCE_HIGH);
                    // DEFAULT_ALL requests the default sound, vibration and lights on versions
                    // that take these from the notification itself.
                    mBuilder.setDefaults(NotificationCompat.DEFAULT_ALL);
                    mBuilder.setStyle(new NotificationCompat.BigTextStyle());
                    NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
                    // ID 3 is shared with showSplashNotification, so either notification replaces
                    // the other while it is still showing.
                    if(notificationManager != null)
                        notificationManager.notify(3, mBuilder.build());
                    // Incremented even when no NotificationManager was found, so such a call still
                    // uses up one of the four showings.
                    PrefsUtil.saveInt(context, ActivityConstants.PreferenceKey.APP_UPDATE_NOTIFICATION_SHOWN_COUNT.name(), (count + 1));
                }
            }
        }
        catch(Exception e)
        {
            // Any Exception from building, posting or preferences stops here, so the caller never
            // sees it.
            DialogUtils.reportError(e);
        }
    }

    /**
     * Registers channel "1001" at high importance, with no badge and full content on the lock
     * screen. It uses audio_channel_name for both the name and the description. It shares its ID
     * with createDefaultChannel, so both configure the single channel that every notification here
     * posts to.
     */
    public static void createAudioChannel(Context context)
    {
        try
        {
            // NotificationChannel exists only from API 26, so older versions skip this and rely on
            // per-notification priority.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                CharSequence name = context.getString(R.string.audio_channel_name);
                String description = context.getString(R.string.audio_channel_name);
                NotificationChannel mChannel = new NotificationChannel("1001", name,
                        NotificationManager.IMPORTANCE_HIGH);
                mChannel.setDescription(description);
                mChannel.setShowBadge(false);
                mChannel.setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC);
                NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
                if (notificationManager != null)
                    notificationManager.createNotificationChannel(mChannel);
            }
        }
        catch(Exception e)
        {
            DialogUtils.reportError(e);
        }
    }

    /**
     * Registers channel "1001" with channel_name and channel_description at high importance. The
     * update and splash methods call it before posting.
     */
    public static void createDefaultChannel(Context context)
    {
        try
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                CharSequence name = context.getString(R.string.channel_name);
                String description = context.getString(R.string.channel_description);
                NotificationChannel mChannel = new NotificationChannel("1001", name,
                        NotificationManager.IMPORTANCE_HIGH);
                mChannel.setDescription(description);
                NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
                if (notificationManager != null)
                    notificationManager.createNotificationChannel(mChannel);
            }
        }
        catch(Exception e)
        {
            DialogUtils.reportError(e);
        }
    }

    /**
     * Posts under ID 2 and opens AnswersActivity with the question id as an extra, or an empty
     * string when the id is null. The default text is the answerer's name, or "User" when blank,
     * followed by has_answered_your_qstn.
     */
    public static void showAnswerNotification(final Context context, final String questionId, String answeredBy, String answeredByGoogleId)
    {
        try
        {
            String userName = answeredBy == null || answeredBy.trim().length() <= 0 ? "User" : answeredBy;
            String noticeMessage = userName + " " + context.getString(R.string.has_answered_your_qstn);
            // The text is chosen in order. When called from MainActivity and the answerer's name
            // matches the current user's, ignoring case, a fixed self-answer text is used.
            // Otherwise, a non-null answerer Google id that differs from the stored one gives a
            // fixed text after the name, or a nameless fixed text when the name is blank. A null
            // answeredBy never passes the first test, and with no stored id (default "") any
            // non-empty Google id passes the second.
            if (context instanceof MainActivity
                    && ActivityConstants.userName != null && ActivityConstants.userName.equalsIgnoreCase(answeredBy))
            {
                noticeMessage = "\u0986\u09aa\u09a8\u09bf \u0986\u09aa\u09a8\u09be\u09b0 \u098f\u0995\u099f\u09bf \u09aa\u09cd\u09b0\u09b6\u09cd\u09a8\u09c7\u09b0 \u0989\u09a4\u09cd\u09a4\u09b0 \u09a6\u09bf\u09af\u09bc\u09c7\u099b\u09c7\u09a8\u0964";
            }
            else
            if(answeredByGoogleId != null
                    && !answeredByGoogleId.equalsIgnoreCase(PrefsUtil.getString(context, ActivityConstants.UserField.googleid.name(), "")))
            {
                noticeMessage = answeredBy != null && answeredBy.trim().length() > 0 ? answeredBy + " \u098f\u0995\u099f\u09bf \u09aa\u09cd\u09b0\u09b6\u09cd\u09a8\u09c7\u09b0 \u0989\u09a4\u09cd\u09a4\u09b0 \u09a6\u09bf\u09af\u09bc\u09c7\u099b\u09c7\u09a8\u0964" : "\u098f\u0995\u099f\u09bf \u09aa\u09cd\u09b0\u09b6\u09cd\u09a8\u09c7\u09b0 \u0989\u09a4\u09cd\u09a4\u09b0 \u09a6\u09c7\u0993\u09af\u09bc\u09be \u09b9\u09af\u09bc\u09c7\u099b\u09c7\u0964";
            }
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, "1001")
                    .setSmallIcon(R.drawable.gita_notify);
            Intent answerIntent = new Intent(context, AnswersActivity.class);
            answerIntent.setAction(Intent.ACTION_MAIN);
            answerIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            // CLEAR_TOP with SINGLE_TOP reuses an existing AnswersActivity and removes activities
            // above it. NEW_TASK lets the activity start from a notification tap, outside any
            // current task.
            answerIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            answerIntent.putExtra(ActivityConstants.ExtraKey.answered_question_id_from_notification.name()
                    , questionId == null ? "" : questionId);
            mBuilder.setContentIntent(PendingIntent.getActivity(context, 0, answerIntent, pendingIntentFlags))
                    .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.launcher))
                    .setContentTitle("\u09b6\u09cd\u09b0\u09c0\u0995\u09c3\u09b7\u09cd\u09a3 \u0995\u09a5\u09be")
                    .setContentText(noticeMessage)
                    .setSubText(context.getString(R.string.tap_to_see_answers))
                    .setAutoCancel(true);
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
                mBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
            else
                mBuilder.setPriority(NotificationManager.IMPORTANCE_HIGH);
            mBuilder.setDefaults(NotificationCompat.DEFAULT_ALL);
            mBuilder.setStyle(new NotificationCompat.BigTextStyle());
            NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            if(notificationManager != null)
                notificationManager.notify(2, mBuilder.build());
            // Stores the posting time as whole Unix seconds in text; for example, 1,234,567 ms
            // becomes "1234".
            PrefsUtil.putString(context, ActivityConstants.PreferenceKey.LAST_UPDATE_TIME.name(), Long.toString(System.currentTimeMillis()/1000));
        }
        catch(Exception e)
        {
            DialogUtils.reportError(e);
        }
    }

    /**
     * Posts under ID 0 and opens MainActivity with the forum_notifications extra set to true.
     */
    public static void showQuestionNotification(Context context, int newQstnCount, String qstn)
    {
        try
        {
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, "1001")
                    .setSmallIcon(R.drawable.gita_notify);
            Intent mainIntent = new Intent(context, MainActivity.class);
            mainIntent.setAction(Intent.ACTION_MAIN);
            mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            mainIntent.putExtra(ActivityConstants.ExtraKey.forum_notifications.name(), true);
            // With newQstnCount 0 the title is a fixed string; otherwise it is app_name. A
            // non-null qstn gives qstn plus a fixed suffix and ignores the count. Otherwise a
            // count of 3 gives "3 " followed by new_qstn_asked_txt_notification, and 0 puts a
            // fixed word before that resource.
            mBuilder.setContentIntent(PendingIntent.getActivity(context, 0, mainIntent, pendingIntentFlags))
                    .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.launcher))
                    .setContentTitle(newQstnCount == 0 ? "\u09b6\u09cd\u09b0\u09c0\u0995\u09c3\u09b7\u09cd\u09a3 \u0995\u09a5\u09be" : context.getString(R.string.app_name))
                    .setContentText(qstn != null ? (qstn + " \u098f\u0995\u099f\u09bf \u09a8\u09a4\u09c1\u09a8 \u09aa\u09cd\u09b0\u09b6\u09cd\u09a8 \u099c\u09bf\u099c\u09cd\u099e\u09be\u09b8\u09be \u0995\u09b0\u09c7\u099b\u09c7\u09a8\u0964")
                            : (new StringBuilder().append(newQstnCount == 0 ? "\u098f\u0995"
                            : String.valueOf(newQstnCount) + " ").append(context.getString(R.string.new_qstn_asked_txt_notification)).toString()))
                    .setSubText(context.getString(R.string.tap_to_see_qstn_notification))
                    .setAutoCancel(true);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
                mBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
            else
                mBuilder.setPriority(NotificationManager.IMPORTANCE_HIGH);
            mBuilder.setDefaults(NotificationCompat.DEFAULT_ALL);
            mBuilder.setStyle(new NotificationCompat.BigTextStyle());
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null)
                notificationManager.notify(0, mBuilder.build());
            // Uses the same seconds timestamp as showAnswerNotification, so LAST_UPDATE_TIME
            // reflects whichever of the two alerts was posted last.
            PrefsUtil.putString(context, ActivityConstants.PreferenceKey.LAST_UPDATE_TIME.name(), Long.toString(System.currentTimeMillis() / 1000));
        }
        catch(Exception e)
        {
            DialogUtils.reportError(e);
        }
    }

    /**
     * Posts title and msg unchanged and opens SplashActivity. A null button gives a fixed subtext,
     * while an empty string is used as it is.
     */
    public static void showSplashNotification(Context context, String title, String msg, String button)
    {
        try
        {
            // Creates the channel itself, unlike the answer and question methods.
            createDefaultChannel(context);
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, "1001")
                    .setSmallIcon(R.drawable.gita_notify);
            Intent splashIntent = new Intent(context, SplashActivity.class);
            splashIntent.setAction(Intent.ACTION_MAIN);
            splashIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            splashIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            mBuilder.setContentIntent(PendingIntent.getActivity(context, 0, splashIntent, pendingIntentFlags))
                    .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.launcher))
                    .setContentTitle(title)
                    .setContentText(msg)
                    .setSubText(button == null ? "\u09a6\u09c7\u0996\u09a4\u09c7 \u098f\u0996\u09be\u09a8\u09c7 \u09b8\u09cd\u09aa\u09b0\u09cd\u09b6 \u0995\u09b0\u09c1\u09a8\u0964" : button)
                    .setAutoCancel(true);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
                mBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
            else
                mBuilder.setPriority(NotificationManager.IMPORTANCE_HIGH);
            mBuilder.setDefaults(NotificationCompat.DEFAULT_ALL);
            mBuilder.setStyle(new NotificationCompat.BigTextStyle());
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // ID 3 is also used by showUpdateNotification, so this replaces a pending update
            // prompt.
            if (notificationManager != null)
                notificationManager.notify(3, mBuilder.build());
        }
        catch(Exception e)
        {
            DialogUtils.reportError(e);
        }
    }
}
