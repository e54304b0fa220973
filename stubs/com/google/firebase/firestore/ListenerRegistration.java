// Stands in for Firebase Firestore (not served on Maven Central here): a registered snapshot listener.
package com.google.firebase.firestore;

public interface ListenerRegistration {
    void remove();
}
