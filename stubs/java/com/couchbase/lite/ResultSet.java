/*
 * Stand-in for Couchbase Lite's com.couchbase.lite.ResultSet (Couchbase Lite for Android is not
 * available here). The rows a query produced.
 */
package com.couchbase.lite;

import java.util.Iterator;
import java.util.List;

public class ResultSet implements Iterable<Result> {

    private final List<Result> rows;

    ResultSet(List<Result> rows) {
        this.rows = rows;
    }

    @Override
    public Iterator<Result> iterator() {
        return rows.iterator();
    }
}
