/*
 * Stand-in for Cloud Firestore's settings (com.google.firebase.firestore), whose server cannot
 * be reached here. Holds what the app asks for; the in-memory store needs none of it.
 */
package com.google.firebase.firestore;

public final class FirebaseFirestoreSettings {
    public static final long CACHE_SIZE_UNLIMITED = -1;

    private final boolean persistenceEnabled;
    private final long cacheSizeBytes;

    private FirebaseFirestoreSettings(Builder builder) {
        persistenceEnabled = builder.persistenceEnabled;
        cacheSizeBytes = builder.cacheSizeBytes;
    }

    public static final class Builder {
        private boolean persistenceEnabled = true;
        private long cacheSizeBytes;

        public Builder setPersistenceEnabled(boolean enabled) {
            persistenceEnabled = enabled;
            return this;
        }

        /**
         * Kept unchecked, with a default of 0, whereas Firestore defaults to 100 MB and rejects
         * sizes under 1 MB other than CACHE_SIZE_UNLIMITED.
         */
        public Builder setCacheSizeBytes(long bytes) {
            cacheSizeBytes = bytes;
            return this;
        }

        public FirebaseFirestoreSettings build() {
            return new FirebaseFirestoreSettings(this);
        }
    }
}
