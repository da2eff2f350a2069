/*
 * Stand-in for Couchbase Lite's com.couchbase.lite.MutableDocument (Couchbase Lite for Android is
 * not available here). A document whose values can be set; nested dictionaries and arrays it
 * returns are its own, so changing them changes the document.
 */
package com.couchbase.lite;

import java.util.LinkedHashMap;
import java.util.Map;

public class MutableDocument extends Document {

    public MutableDocument(String id) {
        super(id, new LinkedHashMap<>());
    }

    MutableDocument(String id, Map<String, Object> data) {
        super(id, data);
    }

    public MutableDocument setInt(String key, int value) {
        data.put(key, value);
        return this;
    }

    public MutableDocument setDouble(String key, double value) {
        data.put(key, value);
        return this;
    }

    public MutableDocument setArray(String key, MutableArray value) {
        data.put(key, value);
        return this;
    }

    public MutableDocument setDictionary(String key, Dictionary value) {
        data.put(key, value);
        return this;
    }

    /** Null when the value is missing or not an array. */
    public MutableArray getArray(String key) {
        Object value = data.get(key);
        return value instanceof MutableArray ? (MutableArray) value : null;
    }

    /** Null when the value is missing or not a dictionary. */
    public MutableDictionary getDictionary(String key) {
        Object value = data.get(key);
        return value instanceof MutableDictionary ? (MutableDictionary) value : null;
    }
}
