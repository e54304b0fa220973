// Stands in for Firebase Messaging's FirebaseMessaging (not served on Maven Central here): topic
// subscriptions are registered with FcmRelay, the FCM stand-in on this machine (started here
// if not yet running).
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseMessaging {
    private static FirebaseMessaging instance;

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null)
            instance = new FirebaseMessaging();
        return instance;
    }

    public Task<Void> subscribeToTopic(String topic) {
        try {
            FcmRelay.start();
            // Completes immediately; Firebase's waits on its server.
            FcmRelay.subscribe(topic);
            return Tasks.forResult(null);
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }
}
