/*
 * Stand-in for Cloud Firestore's EventListener (com.google.firebase.firestore), whose server
 * cannot be reached here.
 */
package com.google.firebase.firestore;

public interface EventListener<T> {
    void onEvent(T value, FirebaseFirestoreException error);
}
