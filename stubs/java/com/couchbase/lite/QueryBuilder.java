/*
 * Stand-in for Couchbase Lite's com.couchbase.lite.QueryBuilder (Couchbase Lite for Android is
 * not available here). Starts a query with its SELECT columns.
 */
package com.couchbase.lite;

public final class QueryBuilder {

    private QueryBuilder() {
    }

    public static Select select(SelectResult... results) {
        return new Select(results);
    }
}
