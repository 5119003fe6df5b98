// Stand-in for Cloud Firestore (not served by any registry): a copy of one document taken at read time.
package com.google.firebase.firestore;

import java.util.Map;

public class DocumentSnapshot {
    /** How to read pending server timestamps; none exist in-process, so every value is the stored one. */
    public enum ServerTimestampBehavior { NONE }

    private final String id;
    final Map<String, Object> data; // null when the document does not exist

    DocumentSnapshot(String id, Map<String, Object> stored) {
        this.id = id;
        data = stored == null ? null : FirebaseFirestore.copyFields(stored);
    }

    public String getId() {
        return id;
    }

    public boolean exists() {
        return data != null;
    }

    /** A fresh copy of the fields, or null when the document does not exist. */
    public Map<String, Object> getData() {
        return data == null ? null : FirebaseFirestore.copyFields(data);
    }

    /** The field as Long, or null when it (or the document) is missing. */
    public Long getLong(String field) {
        Object v = data == null ? null : data.get(field);
        if (v == null || v instanceof Long) return (Long) v;
        if (v instanceof Number) return ((Number) v).longValue();
        throw new RuntimeException("Field '" + field + "' is not a java.lang.Number");
    }

    /** The field's value, or null when it (or the document) is missing. */
    public Object get(FieldPath path, ServerTimestampBehavior behavior) {
        return data == null ? null : FirebaseFirestore.copy(data.get(path.name));
    }

    @Override
    public String toString() {
        return "DocumentSnapshot{id=" + id + ", data=" + data + "}";
    }
}
