package com.pelvinia.notifications;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.pelvinia.base.ActivityConstants;
import com.pelvinia.base.DialogUtils;

import java.util.Map;

import app.notify.NotificationHelper;
import notifications.PushPayloadKey;
import prefs.PrefsUtil;

/**
 * The push receiver. Every device subscribes to the one topic the app sends to; the message's
 * type picks the notification. Answers are shown only to the user who asked the question, and the
 * forum notices follow the notifications setting, as the forum list's own notices do.
 */
public class MyFirebaseIdService extends FirebaseMessagingService {

    /**
     * Every install subscribes to the same topic, so all messages reach all devices and filtering
     * happens in onMessageReceived.
     */
    public static void syncFirebaseId() {
        try {
            FirebaseMessaging.getInstance().subscribeToTopic("gita_katha");
        } catch (Exception e) {
            DialogUtils.reportError(e);
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        try {
            Map<String, String> data = remoteMessage.getData();
            // A missing or unknown type matches no branch, and the message is dropped without any
            // notification.
            String type = data.get(PushPayloadKey.type.name());
            // The channel is created before any notice is posted, because from Android 8 a
            // notification needs an existing channel.
            NotificationHelper.createDefaultChannel(this);
            // This is read once per message, and it counts as on when the setting was never saved.
            boolean notificationsOn = PrefsUtil.getBoolean(this, ActivityConstants.PreferenceKey.NOTIFICATIONS.name(), true);
            if (PushPayloadKey.type_new_question.name().equals(type)) {
                if (notificationsOn)
                    NotificationHelper.showQuestionNotification(this, 0, data.get(PushPayloadKey.username.name()));
            } else if (PushPayloadKey.type_new_answer.name().equals(type)) {
                String askedBy = data.get(PushPayloadKey.question_asked_userid.name());
                // A user who is not signed in has no stored google id, so equals is false and no
                // answer notice shows.
                if (notificationsOn && askedBy != null
                        && askedBy.equals(PrefsUtil.getString(this, ActivityConstants.UserField.googleid.name(), null)))
                    NotificationHelper.showAnswerNotification(this, data.get(PushPayloadKey.answered_question_id.name()),
                            data.get(PushPayloadKey.username.name()), data.get(PushPayloadKey.usergoogleid.name()));
            } else if (PushPayloadKey.type_new_update.name().equals(type)) {
                // Update notices ignore the notifications setting and always show.
                NotificationHelper.showUpdateNotification(this, data.get(PushPayloadKey.title.name()),
                        data.get(PushPayloadKey.body.name()));
            }
        } catch (Exception e) {
            // A malformed payload is reported and otherwise ignored.
            DialogUtils.reportError(e);
        }
    }
}
