/*
 * Stand-in for Couchbase Lite's com.couchbase.lite.Meta (Couchbase Lite for Android is not
 * available here). Document metadata usable in a query.
 */
package com.couchbase.lite;

public final class Meta {

    private Meta() {
    }

    /** The document id, in a result column named "id". */
    public static final Expression id = new Expression("id", (docId, data) -> docId);
}
