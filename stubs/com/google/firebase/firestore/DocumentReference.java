// Stands in for Firebase Firestore (not served on Maven Central here): one document of the in-memory store.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

import java.util.HashMap;
import java.util.Map;

public class DocumentReference {
    private final FirebaseFirestore db;
    private final String collection;
    private final String id;

    DocumentReference(FirebaseFirestore db, String collection, String id) {
        this.db = db;
        this.collection = collection;
        this.id = id;
    }

    public String getId() {
        return id;
    }

    /** Replaces the document with the fields of the map. */
    public Task<Void> set(Object data) {
        db.write(collection, id, (Map<?, ?>) data);
        return db.done(null, null);
    }

    /** Changes one field; fails when the document does not exist. */
    public Task<Void> update(String field, Object value) {
        synchronized (db) {
            Map<String, Object> fields = db.docs(collection).get(id);
            if (fields == null)
                return db.done(null, new FirebaseFirestoreException("NOT_FOUND: No document to update: " + collection + "/" + id));
            fields = new HashMap<>(fields);
            fields.put(field, value);
            db.write(collection, id, fields);
        }
        return db.done(null, null);
    }

    public Task<Void> delete() {
        db.write(collection, id, null);
        return db.done(null, null);
    }

    public Task<DocumentSnapshot> get() {
        DocumentSnapshot snapshot;
        synchronized (db) {
            Map<String, Object> fields = db.docs(collection).get(id);
            snapshot = new DocumentSnapshot(id, fields == null ? null : new HashMap<>(fields));
        }
        return db.done(snapshot, null);
    }
}
