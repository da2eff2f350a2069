/*
 * Stand-in for Realm's io.realm.internal.RealmObjectProxy (Realm Java cannot run here). Realm's
 * generated managed subclasses implement it; the in-memory store makes none, so entity
 * constructors never take their instanceof branch.
 */
package io.realm.internal;

/**
 * Unlike Realm's interface, declares no realmGet$proxyState.
 */
public interface RealmObjectProxy {
    void realm$injectObjectContext();
}
