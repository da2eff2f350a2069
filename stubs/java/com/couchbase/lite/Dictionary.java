/*
 * Stand-in for Couchbase Lite's com.couchbase.lite.Dictionary (Couchbase Lite for Android is not
 * available here). Read access to a map of document values; a missing or non-numeric value reads
 * as 0 or false.
 */
package com.couchbase.lite;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Dictionary {

    final Map<String, Object> data;

    Dictionary(Map<String, Object> data) {
        this.data = data;
    }

    /** A number reads as true unless it is 0. */
    public boolean getBoolean(String key) {
        return toBoolean(data.get(key));
    }

    public int getInt(String key) {
        return toInt(data.get(key));
    }

    public long getLong(String key) {
        Object value = data.get(key);
        return value instanceof Number ? ((Number) value).longValue() : toBoolean(value) ? 1 : 0;
    }

    public double getDouble(String key) {
        return toDouble(data.get(key));
    }

    /** Nested dictionaries and arrays become plain maps and lists. */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : data.entrySet()) {
            map.put(entry.getKey(), plain(entry.getValue()));
        }
        return map;
    }

    static boolean toBoolean(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return value instanceof Number && ((Number) value).doubleValue() != 0;
    }

    static int toInt(Object value) {
        return value instanceof Number ? ((Number) value).intValue() : toBoolean(value) ? 1 : 0;
    }

    static double toDouble(Object value) {
        return value instanceof Number ? ((Number) value).doubleValue() : toBoolean(value) ? 1 : 0;
    }

    static Map<String, Object> copyMap(Map<String, Object> source) {
        Map<String, Object> copy = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : source.entrySet()) {
            copy.put(entry.getKey(), copyValue(entry.getValue()));
        }
        return copy;
    }

    /** Deep copy of a stored value; numbers, strings and booleans are immutable and kept. */
    static Object copyValue(Object value) {
        if (value instanceof Dictionary) {
            MutableDictionary copy = new MutableDictionary();
            copy.data.putAll(copyMap(((Dictionary) value).data));
            return copy;
        }
        if (value instanceof MutableArray) {
            MutableArray copy = new MutableArray();
            for (Object item : ((MutableArray) value).items) {
                copy.items.add(copyValue(item));
            }
            return copy;
        }
        return value;
    }

    static Object plain(Object value) {
        if (value instanceof Dictionary) {
            return ((Dictionary) value).toMap();
        }
        if (value instanceof MutableArray) {
            List<Object> list = new ArrayList<>();
            for (Object item : ((MutableArray) value).items) {
                list.add(plain(item));
            }
            return list;
        }
        return value;
    }
}
