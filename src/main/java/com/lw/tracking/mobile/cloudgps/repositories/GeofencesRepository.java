/*
 * Connects to Cloud Firestore and reads the geofence collection named by GEOFENCES_COLLECION. init
 * sets up the shared Firestore instance with offline persistence and an unlimited cache, then
 * fetches the collection once and logs each document. queryRules and queryDocuments use that
 * instance, so init must run first. queryDocuments keeps listening to one document and stores its
 * latest snapshot in the public field docu.
 */
package com.lw.tracking.mobile.cloudgps.repositories;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.FirebaseFirestoreSettings;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.Source;

import java.util.ArrayList;
import java.util.List;

public class GeofencesRepository{

    /**
     * Set by init; the other methods use it without checking.
     */
    private static FirebaseFirestore firestore;
    public static String GEOFENCES_COLLECION = "geofence-rules-testing";
    /**
     * Latest snapshot from the listener in queryDocuments. It stays null until that listener first
     * sees an existing document, and is not cleared when the document later disappears.
     */
    public static DocumentSnapshot docu;


    public static void init(){

        if(firestore==null)
            firestore = FirebaseFirestore.getInstance();

        // Firestore accepts settings only before the instance is first used, so they are applied
        // here ahead of the collection read below.
        FirebaseFirestoreSettings settings = new FirebaseFirestoreSettings.Builder()
                .setPersistenceEnabled(true)
                .setCacheSizeBytes(FirebaseFirestoreSettings.CACHE_SIZE_UNLIMITED)
                .build();
        firestore.setFirestoreSettings(settings);
        // With persistence on, this read can also fill the local cache that queryRules reads
        // through Source.CACHE.
        firestore.collection(GEOFENCES_COLLECION)
                .get()
                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<QuerySnapshot> task) {
                        if (task.isSuccessful()) {
                            for (QueryDocumentSnapshot document : task.getResult()) {
                                Log.d("firestoreCloud", document.getId() + " => " + document.getData());
                            }
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        e.printStackTrace();
                    }
                });
    }

    /**
     * Reads rules matching userId from the local cache only, so it sees only documents already
     * fetched, such as by init. No failure listener is attached.
     */
    public static void queryRules(int userId){
         firestore.collection(GEOFENCES_COLLECION)
                .whereEqualTo("userId", userId)
                .get(Source.CACHE)
                .addOnSuccessListener(new OnSuccessListener<QuerySnapshot>() {
                    @Override
                    public void onSuccess(QuerySnapshot queryDocumentSnapshots) {
                        if (!queryDocumentSnapshots.isEmpty()) {
                            List<DocumentSnapshot> list = new ArrayList<>();
                            list = queryDocumentSnapshots.getDocuments();
                        }
                    }
                });
    }

    public static void queryDocuments(String docType){
        DocumentReference docRef = firestore.collection(GEOFENCES_COLLECION).document(docType);
        // Each call registers another listener, and none is removed here.
        docRef.addSnapshotListener(new EventListener<DocumentSnapshot>() {
            @Override
            public void onEvent(@Nullable DocumentSnapshot snapshot,
                                @Nullable FirebaseFirestoreException e) {
                // Errors are dropped, leaving docu at its previous value.
                if (e != null) {
                    return;
                }

                if (snapshot != null && snapshot.exists()) {
                    docu = snapshot;
                    Log.d("firestore", "Current data: " + docu.getData());
                } else {
                    Log.d("firestore", "Current data: null");
                }
            }
        });
    }
}
