/*
 * Stand-in for Cloud Firestore's CollectionReference (com.google.firebase.firestore), whose
 * server cannot be reached here. One collection of the in-memory store.
 */
package com.google.firebase.firestore;

import java.util.ArrayList;

public class CollectionReference extends Query {

    CollectionReference(FirebaseFirestore firestore, String collectionPath) {
        super(firestore, collectionPath, new ArrayList<>(), new ArrayList<>());
    }

    /**
     * Used as one id, whereas Firestore splits a slash-separated path into subcollections.
     */
    public DocumentReference document(String documentPath) {
        return new DocumentReference(firestore, collectionPath, documentPath);
    }
}
