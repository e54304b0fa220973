// Stands in for Firebase Firestore (not served on Maven Central here): one document of the in-memory store.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class DocumentReference {
    /** Firestore's largest document: 1 MiB, names and strings counted as UTF-8 bytes + 1, numbers 8. */
    private static final int MAX_DOCUMENT_SIZE = 1048576;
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
        // Only a Map is accepted here: any other object fails the cast, whereas Firestore also
        // maps plain Java objects to fields.
        if (size((Map<?, ?>) data) > MAX_DOCUMENT_SIZE)
            return db.done(null, new FirebaseFirestoreException("INVALID_ARGUMENT: Document too large: " + collection + "/" + id));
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
            // The name is kept as one flat key, whereas Firestore reads a dotted name as a path
            // into nested maps.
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

    private int size(Map<?, ?> fields) {
        int size = utf8(collection) + utf8(id) + 16 + 32;
        for (Map.Entry<?, ?> e : fields.entrySet()) {
            Object v = e.getValue();
            size += utf8(e.getKey().toString()) + (v instanceof String ? utf8((String) v) : v == null || v instanceof Boolean ? 1 : 8);
        }
        return size;
    }

    private static int utf8(String s) {
        return s.getBytes(StandardCharsets.UTF_8).length + 1;
    }
}
