/*
 * Stand-in for Couchbase Lite's com.couchbase.lite.Document (Couchbase Lite for Android is not
 * available here). A read-only copy of a stored document; a missing or non-numeric value reads
 * as 0.
 */
package com.couchbase.lite;

import java.util.Map;

public class Document {

    private final String id;
    final Map<String, Object> data;

    Document(String id, Map<String, Object> data) {
        this.id = id;
        this.data = data;
    }

    /**
     * Package-private in this stub, while the real Couchbase Lite Document.getId is public.
     */
    String getId() {
        return id;
    }

    public int getInt(String key) {
        return Dictionary.toInt(data.get(key));
    }

    public double getDouble(String key) {
        return Dictionary.toDouble(data.get(key));
    }

    /** An editable copy; changing it leaves this document and the database as they are. */
    public MutableDocument toMutable() {
        return new MutableDocument(id, Dictionary.copyMap(data));
    }
}
