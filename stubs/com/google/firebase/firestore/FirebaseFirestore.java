// Stands in for Firebase Firestore (not served on Maven Central here): an in-memory document store on this machine.
package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FirebaseFirestore {
    private static FirebaseFirestore instance;

    private final Map<String, Map<String, Map<String, Object>>> collections = new HashMap<>();
    final List<Query.Watch> watches = new ArrayList<>();
    private FirebaseFirestoreSettings settings;

    public static synchronized FirebaseFirestore getInstance() {
        if (instance == null)
            instance = new FirebaseFirestore();
        return instance;
    }

    public void setFirestoreSettings(FirebaseFirestoreSettings settings) {
        // Accepted at any time and otherwise unused here; Firestore throws IllegalStateException
        // once the instance has been used.
        this.settings = settings;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(this, collectionPath);
    }

    /** The documents of a collection, id to fields; callers hold the lock on this store. */
    Map<String, Map<String, Object>> docs(String collection) {
        Map<String, Map<String, Object>> docs = collections.get(collection);
        if (docs == null)
            collections.put(collection, docs = new LinkedHashMap<>());
        return docs;
    }

    /** Writes (or, with null fields, deletes) one document and tells the listeners of its collection. */
    synchronized void write(String collection, String id, Map<?, ?> fields) {
        if (fields == null) {
            docs(collection).remove(id);
        } else {
            Map<String, Object> stored = new HashMap<>();
            for (Map.Entry<?, ?> e : fields.entrySet()) {
                Object v = e.getValue();
                // Firestore keeps whole numbers as 64-bit and fractions as doubles.
                if (v instanceof Integer || v instanceof Short || v instanceof Byte)
                    v = ((Number) v).longValue();
                else if (v instanceof Float)
                    v = ((Float) v).doubleValue();
                stored.put(e.getKey().toString(), v);
            }
            docs(collection).put(id, stored);
        }
        for (Query.Watch watch : new ArrayList<>(watches))
            if (watch.collection().equals(collection))
                watch.refresh();
    }

    void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    /** A task that completes on the main thread, with the result or else the error. */
    <T> Task<T> done(final T result, final Exception error) {
        final TaskCompletionSource<T> source = new TaskCompletionSource<>();
        post(new Runnable() {
            @Override
            public void run() {
                if (error != null)
                    source.setException(error);
                else
                    source.setResult(result);
            }
        });
        return source.getTask();
    }
}
