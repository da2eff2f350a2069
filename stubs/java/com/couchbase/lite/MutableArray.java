/*
 * Stand-in for Couchbase Lite's com.couchbase.lite.MutableArray (Couchbase Lite for Android is
 * not available here). An ordered list of document values.
 */
package com.couchbase.lite;

import java.util.ArrayList;
import java.util.List;

public class MutableArray {

    final List<Object> items = new ArrayList<>();

    public MutableArray() {
    }

    public int count() {
        return items.size();
    }

    /** Null when the item at the index is not a dictionary. */
    public MutableDictionary getDictionary(int index) {
        Object value = items.get(index);
        return value instanceof MutableDictionary ? (MutableDictionary) value : null;
    }

    public MutableArray addValue(Object value) {
        items.add(value);
        return this;
    }
}
