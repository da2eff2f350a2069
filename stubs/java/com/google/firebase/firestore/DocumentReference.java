/*
 * Stand-in for Cloud Firestore's DocumentReference (com.google.firebase.firestore), whose server
 * cannot be reached here. One document of the in-memory store; set is how documents get there.
 */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Map;

public class DocumentReference {
    private final FirebaseFirestore firestore;
    private final String collectionPath;
    private final String documentId;

    DocumentReference(FirebaseFirestore firestore, String collectionPath, String documentId) {
        this.firestore = firestore;
        this.collectionPath = collectionPath;
        this.documentId = documentId;
    }

    /**
     * Replaces the document's fields; its listeners hear the new data.
     */
    public Task<Void> set(Map<String, Object> data) {
        firestore.write(collectionPath, documentId, data);
        return Tasks.forResult(null);
    }

    /**
     * The listener hears the document as it is now, then after every set.
     */
    public void addSnapshotListener(EventListener<DocumentSnapshot> listener) {
        // Returns nothing, so a listener can never be removed, whereas Firestore returns a
        // ListenerRegistration for that.
        firestore.listen(collectionPath, documentId, listener);
    }
}
