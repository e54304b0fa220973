// Stands in for Firebase Firestore (not served on Maven Central here): queries over a collection of the in-memory store.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Filters, then order (by the orderBy fields, then by document id), then the startAt/endAt cursors on the
 * ordered fields, then the limit, whatever order the calls came in, as in Firestore. Documents lacking a
 * filtered or ordered field are left out. Values compare by kind first (null, boolean, number, string),
 * then naturally: numbers numerically, strings by code point; a range filter matches only its own kind.
 */
public class Query {
    public enum Direction { ASCENDING, DESCENDING }

    final FirebaseFirestore db;
    final String collection;
    private final List<Object[]> filters = new ArrayList<>(); // {field, "==" or "<", value}
    private final List<Object[]> orders = new ArrayList<>();  // {field, Direction}
    private long limit = -1;
    private Object[] startAt;
    private Object[] endAt;

    Query(FirebaseFirestore db, String collection) {
        this.db = db;
        this.collection = collection;
    }

    private Query copy() {
        Query q = new Query(db, collection);
        q.filters.addAll(filters);
        q.orders.addAll(orders);
        q.limit = limit;
        q.startAt = startAt;
        q.endAt = endAt;
        return q;
    }

    public Query whereEqualTo(String field, Object value) {
        Query q = copy();
        q.filters.add(new Object[]{field, "==", value});
        return q;
    }

    /**
     * A null value is accepted here and then matches no document, whereas Firestore rejects a
     * range filter on null.
     */
    public Query whereLessThan(String field, Object value) {
        Query q = copy();
        q.filters.add(new Object[]{field, "<", value});
        return q;
    }

    public Query orderBy(String field) {
        return orderBy(field, Direction.ASCENDING);
    }

    public Query orderBy(String field, Direction direction) {
        Query q = copy();
        q.orders.add(new Object[]{field, direction});
        return q;
    }

    /**
     * Any value is stored here, and a negative one means no limit, whereas Firestore rejects a
     * limit that is not positive.
     */
    public Query limit(long limit) {
        Query q = copy();
        q.limit = limit;
        return q;
    }

    /**
     * Values beyond the number of orderBy fields are ignored here when positions are compared,
     * whereas Firestore rejects a cursor with more values than ordered fields.
     */
    public Query startAt(Object... fieldValues) {
        Query q = copy();
        q.startAt = fieldValues;
        return q;
    }

    public Query endAt(Object... fieldValues) {
        Query q = copy();
        q.endAt = fieldValues;
        return q;
    }

    public Task<QuerySnapshot> get() {
        List<QueryDocumentSnapshot> docs = run();
        List<DocumentChange> changes = new ArrayList<>();
        for (QueryDocumentSnapshot doc : docs)
            changes.add(new DocumentChange(DocumentChange.Type.ADDED, doc));
        return db.done(new QuerySnapshot(docs, changes), null);
    }

    /** Fires on the main thread with the current result, then again whenever a write changes that result. */
    public ListenerRegistration addSnapshotListener(EventListener<QuerySnapshot> listener) {
        Watch watch = new Watch(listener);
        synchronized (db) {
            db.watches.add(watch);
            watch.refresh();
        }
        return watch;
    }

    private List<QueryDocumentSnapshot> run() {
        List<QueryDocumentSnapshot> docs = new ArrayList<>();
        synchronized (db) {
            for (Map.Entry<String, Map<String, Object>> e : db.docs(collection).entrySet())
                if (matches(e.getValue()))
                    docs.add(new QueryDocumentSnapshot(e.getKey(), new HashMap<>(e.getValue())));
        }
        Collections.sort(docs, new Comparator<QueryDocumentSnapshot>() {
            @Override
            public int compare(QueryDocumentSnapshot a, QueryDocumentSnapshot b) {
                int c = position(a, orderValues(b));
                if (c != 0)
                    return c;
                c = a.getId().compareTo(b.getId());
                return !orders.isEmpty() && orders.get(orders.size() - 1)[1] == Direction.DESCENDING ? -c : c;
            }
        });
        List<QueryDocumentSnapshot> result = new ArrayList<>();
        for (QueryDocumentSnapshot doc : docs) {
            if (startAt != null && position(doc, startAt) < 0)
                continue;
            if (endAt != null && position(doc, endAt) > 0)
                continue;
            if (limit >= 0 && result.size() >= limit)
                break;
            result.add(doc);
        }
        return result;
    }

    private boolean matches(Map<String, Object> fields) {
        for (Object[] f : filters) {
            if (!fields.containsKey(f[0]))
                return false;
            Object value = fields.get(f[0]);
            if ("==".equals(f[1]) && compareValues(value, f[2]) != 0)
                return false;
            if ("<".equals(f[1]) && (kind(value) != kind(f[2]) || compareValues(value, f[2]) >= 0))
                return false;
        }
        for (Object[] o : orders)
            if (!fields.containsKey(o[0]))
                return false;
        return true;
    }

    private Object[] orderValues(DocumentSnapshot doc) {
        Object[] values = new Object[orders.size()];
        for (int i = 0; i < values.length; i++)
            values[i] = doc.get((String) orders.get(i)[0]);
        return values;
    }

    /** Where the document stands against the values of the ordered fields: below 0 before, 0 at, above 0 after. */
    private int position(DocumentSnapshot doc, Object[] values) {
        for (int i = 0; i < values.length && i < orders.size(); i++) {
            int c = compareValues(doc.get((String) orders.get(i)[0]), values[i]);
            if (orders.get(i)[1] == Direction.DESCENDING)
                c = -c;
            if (c != 0)
                return c;
        }
        return 0;
    }

    private static int kind(Object v) {
        if (v == null)
            return 0;
        if (v instanceof Boolean)
            return 1;
        if (v instanceof Number)
            return 2;
        if (v instanceof String)
            return 3;
        // Every other type, such as timestamps, lists and maps, sorts after strings here and is
        // ordered by its toString(), whereas Firestore gives each type its own place, with
        // timestamps before strings.
        return 4;
    }

    static int compareValues(Object a, Object b) {
        int ka = kind(a), kb = kind(b);
        if (ka != kb)
            return Integer.compare(ka, kb);
        if (ka == 1)
            return Boolean.compare((Boolean) a, (Boolean) b);
        if (ka == 2) {
            if ((a instanceof Long || a instanceof Integer) && (b instanceof Long || b instanceof Integer))
                return Long.compare(((Number) a).longValue(), ((Number) b).longValue());
            // NaN sorts after every number here, as Double.compare places it, whereas Firestore
            // sorts NaN before all other numbers.
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        if (ka == 3) {
            String s = (String) a, t = (String) b;
            int i = 0, j = 0;
            while (i < s.length() && j < t.length()) {
                int x = s.codePointAt(i), y = t.codePointAt(j);
                if (x != y)
                    return Integer.compare(x, y);
                i += Character.charCount(x);
                j += Character.charCount(y);
            }
            return Integer.compare(s.length() - i, t.length() - j);
        }
        return ka == 0 || a.equals(b) ? 0 : a.toString().compareTo(b.toString());
    }

    /** A snapshot listener: keeps its last result and posts a new one when a write changes it. */
    class Watch implements ListenerRegistration {
        private final EventListener<QuerySnapshot> listener;
        private List<QueryDocumentSnapshot> last;
        private volatile boolean removed;

        Watch(EventListener<QuerySnapshot> listener) {
            this.listener = listener;
        }

        String collection() {
            return collection;
        }

        /** Called with the store locked. */
        void refresh() {
            List<QueryDocumentSnapshot> now = run();
            Map<String, QueryDocumentSnapshot> before = new HashMap<>();
            if (last != null)
                for (QueryDocumentSnapshot doc : last)
                    before.put(doc.getId(), doc);
            List<DocumentChange> changes = new ArrayList<>();
            List<String> ids = new ArrayList<>();
            for (QueryDocumentSnapshot doc : now)
                ids.add(doc.getId());
            for (QueryDocumentSnapshot old : before.values())
                if (!ids.contains(old.getId()))
                    changes.add(new DocumentChange(DocumentChange.Type.REMOVED, old));
            for (QueryDocumentSnapshot doc : now) {
                QueryDocumentSnapshot old = before.get(doc.getId());
                if (old == null)
                    changes.add(new DocumentChange(DocumentChange.Type.ADDED, doc));
                else if (!old.fields.equals(doc.fields))
                    changes.add(new DocumentChange(DocumentChange.Type.MODIFIED, doc));
            }
            // A document's place depends only on its own fields, so no change means the same result.
            if (last != null && changes.isEmpty())
                return;
            last = now;
            final QuerySnapshot snapshot = new QuerySnapshot(now, changes);
            db.post(new Runnable() {
                @Override
                public void run() {
                    if (!removed)
                        listener.onEvent(snapshot, null);
                }
            });
        }

        @Override
        public void remove() {
            synchronized (db) {
                removed = true;
                db.watches.remove(this);
            }
        }
    }
}
