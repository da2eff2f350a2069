/*
 * Stand-in for Cloud Firestore's Source (com.google.firebase.firestore), whose server cannot be
 * reached here. Where a read is served from; the in-memory store is the cache and the server.
 */
package com.google.firebase.firestore;

public enum Source {
    /**
     * Lacks DEFAULT and SERVER.
     */
    CACHE
}
