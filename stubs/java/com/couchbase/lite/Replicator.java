/*
 * Stand-in for Couchbase Lite's com.couchbase.lite.Replicator (Couchbase Lite for Android is not
 * available here). The app only declares a field of this type, never sets it, and stops it on
 * sign-out when it is set; nothing is replicated.
 */
package com.couchbase.lite;

public class Replicator {

    /**
     * This constructor is private, so no Replicator can be made in this stub, unlike the real
     * class, which is built from a ReplicatorConfiguration.
     */
    private Replicator() {
    }

    /** No replication ever runs, so there is nothing to stop. */
    public void stop() {
    }
}
