/*
 * Stand-in for Couchbase Lite's com.couchbase.lite.Query (Couchbase Lite for Android is not
 * available here). A query that can be run against its database.
 */
package com.couchbase.lite;

public interface Query {
    ResultSet execute() throws CouchbaseLiteException;
}
