/*
 * Stand-in for Couchbase Lite's com.couchbase.lite.DatabaseConfiguration (Couchbase Lite for
 * Android is not available here). The in-memory store has no directory or key to configure.
 */
package com.couchbase.lite;

public class DatabaseConfiguration {
}
