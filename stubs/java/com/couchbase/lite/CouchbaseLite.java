/*
 * Stand-in for Couchbase Lite's com.couchbase.lite.CouchbaseLite (Couchbase Lite for Android is
 * not available here). The document store lives in memory, so there is nothing to set up.
 */
package com.couchbase.lite;

import android.content.Context;

public final class CouchbaseLite {

    private CouchbaseLite() {
    }

    /** Nothing is kept on disk, so the context is not needed. */
    public static void init(Context context) {
    }
}
