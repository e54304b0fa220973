// Stands in for Firebase Firestore (not served on Maven Central here): a read of one document.
package com.google.firebase.firestore;

import java.util.HashMap;
import java.util.Map;

public class DocumentSnapshot {
    private final String id;
    final Map<String, Object> fields;

    DocumentSnapshot(String id, Map<String, Object> fields) {
        this.id = id;
        this.fields = fields;
    }

    public String getId() {
        return id;
    }

    public boolean exists() {
        return fields != null;
    }

    public boolean contains(String field) {
        return fields != null && fields.containsKey(field);
    }

    public Object get(String field) {
        return fields == null ? null : fields.get(field);
    }

    /** The field as the given type; whole numbers convert between Integer and Long, as in Firestore. */
    @SuppressWarnings("unchecked")
    public <T> T get(String field, Class<T> valueType) {
        Object value = get(field);
        if (value instanceof Number && valueType == Integer.class)
            return (T) Integer.valueOf(((Number) value).intValue());
        if (value instanceof Number && valueType == Long.class)
            return (T) Long.valueOf(((Number) value).longValue());
        if (value instanceof Number && valueType == Double.class)
            return (T) Double.valueOf(((Number) value).doubleValue());
        return valueType.cast(value);
    }

    public Map<String, Object> getData() {
        return fields == null ? null : new HashMap<>(fields);
    }
}
