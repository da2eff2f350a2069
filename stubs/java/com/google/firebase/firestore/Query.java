/*
 * Stand-in for Cloud Firestore's Query (com.google.firebase.firestore), whose server cannot be
 * reached here. Equality filters over one collection of the in-memory store.
 */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;

public class Query {
    final FirebaseFirestore firestore;
    final String collectionPath;
    private final List<String> fields;
    private final List<Object> values;

    Query(FirebaseFirestore firestore, String collectionPath, List<String> fields, List<Object> values) {
        this.firestore = firestore;
        this.collectionPath = collectionPath;
        this.fields = fields;
        this.values = values;
    }

    public Query whereEqualTo(String field, Object value) {
        List<String> moreFields = new ArrayList<>(fields);
        List<Object> moreValues = new ArrayList<>(values);
        moreFields.add(field);
        moreValues.add(value);
        return new Query(firestore, collectionPath, moreFields, moreValues);
    }

    /**
     * Completes at once with the current contents, whereas Firestore's get completes later, once
     * the cache or server answers.
     */
    public Task<QuerySnapshot> get() {
        return Tasks.forResult(new QuerySnapshot(firestore.find(collectionPath, fields, values)));
    }

    /**
     * The store is all local, so the cache and the server hold the same documents.
     */
    public Task<QuerySnapshot> get(Source source) {
        return get();
    }
}
