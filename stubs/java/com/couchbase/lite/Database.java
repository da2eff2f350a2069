/*
 * Stand-in for Couchbase Lite's com.couchbase.lite.Database (Couchbase Lite for Android is not
 * available here). Documents are kept in memory per database name for the life of the process;
 * every handle opened on a name sees the same documents. Saving stores a deep copy, and reading
 * hands out a deep copy, so callers never share state with the store.
 */
package com.couchbase.lite;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class Database {

    private static final Map<String, Map<String, Map<String, Object>>> stores = new HashMap<>();

    private final String name;
    private final Map<String, Map<String, Object>> documents;
    private boolean closed;

    /**
     * Opens without CouchbaseLite.init having run and ignores the configuration. Couchbase Lite
     * itself throws IllegalStateException when init was not called, and takes the database's
     * directory from the configuration.
     */
    public Database(String name, DatabaseConfiguration config) throws CouchbaseLiteException {
        this.name = name;
        synchronized (stores) {
            documents = stores.computeIfAbsent(name, n -> new LinkedHashMap<>());
        }
    }

    String getName() {
        return name;
    }

    /** Null when no document has this id. */
    public Document getDocument(String id) {
        checkOpen();
        synchronized (documents) {
            Map<String, Object> data = documents.get(id);
            return data == null ? null : new Document(id, Dictionary.copyMap(data));
        }
    }

    /** Replaces any stored document with the same id (last write wins). */
    public void save(MutableDocument document) throws CouchbaseLiteException {
        checkOpen();
        synchronized (documents) {
            documents.put(document.getId(), Dictionary.copyMap(document.data));
        }
    }

    public void purge(Document document) throws CouchbaseLiteException {
        checkOpen();
        synchronized (documents) {
            if (documents.remove(document.getId()) == null) {
                throw new CouchbaseLiteException("Document not found: " + document.getId());
            }
        }
    }

    /** Memory holds no deleted revisions or free pages, so there is nothing to reclaim. */
    public void compact() throws CouchbaseLiteException {
        checkOpen();
    }

    /** Closes this handle only; the documents stay for handles opened later on the same name. */
    public void close() throws CouchbaseLiteException {
        closed = true;
    }

    /** Copies of every document, in the order they were first saved. */
    Map<String, Map<String, Object>> snapshot() {
        checkOpen();
        Map<String, Map<String, Object>> copy = new LinkedHashMap<>();
        synchronized (documents) {
            for (Map.Entry<String, Map<String, Object>> entry : documents.entrySet()) {
                copy.put(entry.getKey(), Dictionary.copyMap(entry.getValue()));
            }
        }
        return copy;
    }

    private void checkOpen() {
        if (closed) {
            throw new IllegalStateException("Attempt to perform an operation on a closed database.");
        }
    }
}
