/*
 * Stand-in for Couchbase Lite's com.couchbase.lite.Expression (Couchbase Lite for Android is not
 * available here). A value computed from a document's id and content, with the column name it
 * gets in a query result.
 */
package com.couchbase.lite;

import java.util.Map;
import java.util.function.BiFunction;

public class Expression {

    final String columnName;
    private final BiFunction<String, Map<String, Object>, Object> value;

    Expression(String columnName, BiFunction<String, Map<String, Object>, Object> value) {
        this.columnName = columnName;
        this.value = value;
    }

    Object evaluate(String id, Map<String, Object> data) {
        return value.apply(id, data);
    }
}
