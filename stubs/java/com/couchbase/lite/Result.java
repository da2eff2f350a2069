/*
 * Stand-in for Couchbase Lite's com.couchbase.lite.Result (Couchbase Lite for Android is not
 * available here). One query row, its values by column name.
 */
package com.couchbase.lite;

import java.util.Map;

public class Result {

    private final Map<String, Object> columns;

    Result(Map<String, Object> columns) {
        this.columns = columns;
    }

    /** Null when the column is missing or not a string. */
    public String getString(String key) {
        Object value = columns.get(key);
        return value instanceof String ? (String) value : null;
    }
}
