/*
 * Stand-in for Couchbase Lite's com.couchbase.lite.Select (Couchbase Lite for Android is not
 * available here). The SELECT part of a query, waiting for its FROM.
 */
package com.couchbase.lite;

public class Select {

    final SelectResult[] results;

    Select(SelectResult[] results) {
        this.results = results;
    }

    public From from(DataSource dataSource) {
        return new From(this, dataSource);
    }
}
