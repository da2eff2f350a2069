/*
 * Stand-in for Couchbase Lite's com.couchbase.lite.DataSource (Couchbase Lite for Android is not
 * available here). The database a query reads.
 */
package com.couchbase.lite;

public class DataSource {

    final Database database;

    private DataSource(Database database) {
        this.database = database;
    }

    public static DataSource database(Database database) {
        return new DataSource(database);
    }
}
