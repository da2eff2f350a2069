/*
 * Stand-in for Couchbase Lite's com.couchbase.lite.SelectResult (Couchbase Lite for Android is
 * not available here). One column of a query's SELECT.
 */
package com.couchbase.lite;

public class SelectResult {

    /** Null for all(), whose column is the whole document under the database's name. */
    final Expression expression;

    private SelectResult(Expression expression) {
        this.expression = expression;
    }

    public static SelectResult expression(Expression expression) {
        return new SelectResult(expression);
    }

    /** The document's top-level value with this name, in a column of the same name. */
    public static SelectResult property(String property) {
        return new SelectResult(new Expression(property, (id, data) -> Dictionary.copyValue(data.get(property))));
    }

    public static SelectResult all() {
        return new SelectResult(null);
    }
}
