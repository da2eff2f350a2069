/*
 * Stand-in for Cloud Firestore's FirebaseFirestoreException (com.google.firebase.firestore),
 * whose server cannot be reached here. The in-memory store never fails, so none is made.
 */
package com.google.firebase.firestore;

import com.google.firebase.FirebaseException;

/**
 * Carries no error code, unlike Firestore's getCode.
 */
public class FirebaseFirestoreException extends FirebaseException {
}
