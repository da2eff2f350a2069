/*
 * Stand-in for Realm's io.realm.annotations.RealmClass (Realm Java cannot run here). Marks a
 * class as storable; the in-memory store stores any RealmObject, so it is only a marker.
 */
package io.realm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface RealmClass {
}
