/*
 * Stand-in for Realm's io.realm.annotations.RealmModule (Realm Java cannot run here). Names the
 * classes a configuration built with this module may store and query.
 */
package io.realm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Unlike Realm's RealmModule, declares only classes, without library or allClasses.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface RealmModule {
    Class<?>[] classes() default {};
}
