/*
 * Stand-in for Couchbase Lite's com.couchbase.lite.CouchbaseLiteException (Couchbase Lite for
 * Android is not available here). Thrown by the in-memory Database for failed operations.
 */
package com.couchbase.lite;

public class CouchbaseLiteException extends Exception {

    public CouchbaseLiteException(String message) {
        super(message);
    }
}
