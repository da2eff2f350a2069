/*
 * Stand-in for Cloud Firestore's DocumentSnapshot (com.google.firebase.firestore), whose server
 * cannot be reached here. A copy of one document's fields when it was read.
 */
package com.google.firebase.firestore;

import java.util.HashMap;
import java.util.Map;

/**
 * Offers only getId, exists and getData, whereas Firestore also reads single fields with get.
 */
public class DocumentSnapshot {
    private final String id;
    private final Map<String, Object> data;

    DocumentSnapshot(String id, Map<String, Object> data) {
        this.id = id;
        this.data = data == null ? null : new HashMap<>(data);
    }

    public String getId() {
        return id;
    }

    public boolean exists() {
        return data != null;
    }

    /**
     * null when the document does not exist.
     */
    public Map<String, Object> getData() {
        return data == null ? null : new HashMap<>(data);
    }
}
