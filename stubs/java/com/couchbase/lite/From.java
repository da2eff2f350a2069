/*
 * Stand-in for Couchbase Lite's com.couchbase.lite.From (Couchbase Lite for Android is not
 * available here). SELECT ... FROM one database, with no filter: one row per document, in the
 * order the documents were first saved.
 */
package com.couchbase.lite;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Only execute() is offered here; the real From also has where, join, groupBy, orderBy and limit.
 */
public class From implements Query {

    private final Select select;
    private final DataSource dataSource;

    From(Select select, DataSource dataSource) {
        this.select = select;
        this.dataSource = dataSource;
    }

    /** Rows are computed now; later writes do not change the returned set. */
    @Override
    public ResultSet execute() throws CouchbaseLiteException {
        Database database = dataSource.database;
        List<Result> rows = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> document : database.snapshot().entrySet()) {
            Map<String, Object> columns = new LinkedHashMap<>();
            for (SelectResult result : select.results) {
                if (result.expression == null) {
                    MutableDictionary all = new MutableDictionary();
                    all.data.putAll(document.getValue());
                    columns.put(database.getName(), all);
                } else {
                    Object value = result.expression.evaluate(document.getKey(), document.getValue());
                    // A missing property leaves its column out of the row.
                    if (value != null) {
                        columns.put(result.expression.columnName, value);
                    }
                }
            }
            rows.add(new Result(columns));
        }
        return new ResultSet(rows);
    }
}
