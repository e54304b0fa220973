// Stands in for Firebase Messaging's FirebaseMessagingService: the app's push receiver (declared
// in the manifest with the action com.google.firebase.MESSAGING_EVENT); FcmRelay creates it for
// each message on the main looper and calls onMessageReceived.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public abstract class FirebaseMessagingService extends Service {
    public static final String ACTION = "com.google.firebase.MESSAGING_EVENT";

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** Gives the service its context, as the system does before onCreate. */
    void attach(Context base) {
        attachBaseContext(base);
    }
}
