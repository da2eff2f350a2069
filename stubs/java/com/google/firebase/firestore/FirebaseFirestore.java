/*
 * Stand-in for Cloud Firestore (com.google.firebase.firestore), whose server cannot be reached
 * here. An in-memory store of collections of documents (field maps, ordered by document id) with
 * equality queries and document snapshot listeners.
 */
package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FirebaseFirestore {
    private static FirebaseFirestore instance;

    private final Map<String, TreeMap<String, Map<String, Object>>> collections = new HashMap<>();
    private final Map<String, List<EventListener<DocumentSnapshot>>> listeners = new HashMap<>();

    private FirebaseFirestore() {
    }

    /**
     * Needs no initialized FirebaseApp, unlike Firestore, whose getInstance throws while no
     * default app exists.
     */
    public static synchronized FirebaseFirestore getInstance() {
        if (instance == null)
            instance = new FirebaseFirestore();
        return instance;
    }

    /**
     * Accepted and not applied: everything is in memory, so persistence and cache size change
     * nothing.
     */
    public void setFirestoreSettings(FirebaseFirestoreSettings settings) {
    }

    /**
     * Any string becomes one collection name, whereas Firestore checks the path and splits it at
     * slashes.
     */
    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(this, collectionPath);
    }

    synchronized List<QueryDocumentSnapshot> find(String collectionPath, List<String> fields, List<Object> values) {
        List<QueryDocumentSnapshot> found = new ArrayList<>();
        TreeMap<String, Map<String, Object>> documents = collections.get(collectionPath);
        if (documents == null)
            return found;
        for (Map.Entry<String, Map<String, Object>> document : documents.entrySet()) {
            boolean matches = true;
            for (int i = 0; i < fields.size() && matches; i++)
                matches = document.getValue().containsKey(fields.get(i))
                        && sameValue(document.getValue().get(fields.get(i)), values.get(i));
            if (matches)
                found.add(new QueryDocumentSnapshot(document.getKey(), document.getValue()));
        }
        return found;
    }

    synchronized DocumentSnapshot read(String collectionPath, String documentId) {
        TreeMap<String, Map<String, Object>> documents = collections.get(collectionPath);
        return new DocumentSnapshot(documentId, documents == null ? null : documents.get(documentId));
    }

    synchronized void write(String collectionPath, String documentId, Map<String, Object> data) {
        TreeMap<String, Map<String, Object>> documents = collections.get(collectionPath);
        if (documents == null) {
            documents = new TreeMap<>();
            collections.put(collectionPath, documents);
        }
        // Only the top level is copied, so nested maps and lists stay shared with the caller, and
        // values keep the types written, whereas Firestore holds its own copy and reads integers
        // back as Long and other numbers as Double.
        documents.put(documentId, new HashMap<>(data));
        List<EventListener<DocumentSnapshot>> documentListeners = listeners.get(collectionPath + "/" + documentId);
        if (documentListeners != null)
            for (EventListener<DocumentSnapshot> listener : documentListeners)
                deliver(listener, collectionPath, documentId);
    }

    synchronized void listen(String collectionPath, String documentId, EventListener<DocumentSnapshot> listener) {
        String path = collectionPath + "/" + documentId;
        List<EventListener<DocumentSnapshot>> documentListeners = listeners.get(path);
        if (documentListeners == null) {
            documentListeners = new ArrayList<>();
            listeners.put(path, documentListeners);
        }
        documentListeners.add(listener);
        deliver(listener, collectionPath, documentId);
    }

    /**
     * Listeners hear on the main thread, with the document as it is when the event runs.
     */
    private void deliver(EventListener<DocumentSnapshot> listener, String collectionPath, String documentId) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onEvent(read(collectionPath, documentId), null));
    }

    /**
     * Numbers are equal by value whatever their boxed type, as Firestore compares them; a number
     * never equals a string.
     */
    private static boolean sameValue(Object stored, Object wanted) {
        if (stored instanceof Number && wanted instanceof Number) {
            if (isIntegral(stored) && isIntegral(wanted))
                return ((Number) stored).longValue() == ((Number) wanted).longValue();
            return ((Number) stored).doubleValue() == ((Number) wanted).doubleValue();
        }
        return stored == null ? wanted == null : stored.equals(wanted);
    }

    private static boolean isIntegral(Object number) {
        return number instanceof Long || number instanceof Integer || number instanceof Short || number instanceof Byte;
    }
}
