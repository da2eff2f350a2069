/*
 * Stand-in for Couchbase Lite's com.couchbase.lite.MutableDictionary (Couchbase Lite for Android
 * is not available here). A dictionary whose values can be set.
 */
package com.couchbase.lite;

import java.util.LinkedHashMap;

public class MutableDictionary extends Dictionary {

    public MutableDictionary() {
        super(new LinkedHashMap<>());
    }

    public MutableDictionary setInt(String key, int value) {
        data.put(key, value);
        return this;
    }

    public MutableDictionary setLong(String key, long value) {
        data.put(key, value);
        return this;
    }

    public MutableDictionary setDouble(String key, double value) {
        data.put(key, value);
        return this;
    }

    public MutableDictionary setBoolean(String key, boolean value) {
        data.put(key, value);
        return this;
    }
}
