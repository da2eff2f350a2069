/*
 * Stand-in for Realm's io.realm.RealmObject (Realm Java's native library runs only on Android
 * ABIs). An object is managed while it sits in an in-memory store; objects the caller creates
 * stay unmanaged.
 */
package io.realm;

/**
 * Offers only deleteFromRealm, whereas Realm's RealmObject also has isValid, isManaged and change
 * listeners.
 */
public abstract class RealmObject {

    /** The store holding this object, or null while unmanaged or once deleted. */
    transient Realm.Store realmStore;

    /** Removes this managed object from its store; needs that store's write transaction. */
    public final void deleteFromRealm() {
        Realm.Store store = realmStore;
        if (store == null) {
            throw new IllegalStateException("This object is not managed by a Realm, or was already deleted.");
        }
        store.checkInTransaction();
        synchronized (store) {
            store.objects.removeIf(stored -> stored == this);
        }
        realmStore = null;
    }
}
