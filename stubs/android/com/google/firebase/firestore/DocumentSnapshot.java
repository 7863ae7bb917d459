/*
 * Stand-in for com.google.firebase.firestore.DocumentSnapshot (Firestore is not served by any registry here).
 */
package com.google.firebase.firestore;

import java.util.Map;

public class DocumentSnapshot {
    private final String id;
    final Map<String, Object> fields;

    DocumentSnapshot(String id, Map<String, Object> fields) {
        this.id = id;
        this.fields = fields;
    }

    /**
     * Package-private here, while Firestore's DocumentSnapshot.get is public.
     */
    Object get(String field) {
        return fields.get(field);
    }

    public String getId() {
        return id;
    }

    public String getString(String field) {
        return (String) fields.get(field);
    }

    public Long getLong(String field) {
        Number value = (Number) fields.get(field);
        return value == null ? null : value.longValue();
    }

    public Double getDouble(String field) {
        Number value = (Number) fields.get(field);
        return value == null ? null : value.doubleValue();
    }
}
