/*
 * Stand-in for Realm's io.realm.RealmConfiguration (Realm Java's native library runs only on
 * Android ABIs). A configuration names an in-memory store and, when built with modules, the
 * classes that store accepts.
 */
package io.realm;

import io.realm.annotations.RealmModule;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class RealmConfiguration {

    private final String name;
    /** Classes this store accepts; null when no module was given (every class). */
    private final Set<Class<?>> schema;

    private RealmConfiguration(String name, Set<Class<?>> schema) {
        this.name = name;
        this.schema = schema;
    }

    String getRealmFileName() {
        return name;
    }

    /** Throws as Realm does when a class outside the configured modules is used. */
    void checkSchema(Class<?> clazz) {
        if (schema != null && !schema.contains(clazz)) {
            throw new IllegalArgumentException(clazz.getSimpleName() + " is not part of the schema for " + name);
        }
    }

    public static class Builder {

        /**
         * Builds without Realm.init, whereas Realm's Builder throws until init has run.
         */
        private String name = "default.realm";
        private Set<Class<?>> schema;

        public Builder name(String filename) {
            this.name = filename;
            return this;
        }

        /** Each module must carry @RealmModule; its classes make up the schema. */
        public Builder modules(Object baseModule, Object... additionalModules) {
            schema = new HashSet<>();
            Object[] modules = Arrays.copyOf(additionalModules, additionalModules.length + 1);
            modules[additionalModules.length] = baseModule;
            for (Object module : modules) {
                RealmModule annotation = module.getClass().getAnnotation(RealmModule.class);
                if (annotation == null) {
                    throw new IllegalArgumentException(module.getClass().getName() + " is not a RealmModule");
                }
                // Only classes() is read, so a module declared with allClasses = true adds
                // nothing, whereas Realm takes it as every model class.
                schema.addAll(Arrays.asList(annotation.classes()));
            }
            return this;
        }

        /** Nothing is kept across runs, so there is never a stored schema to migrate or delete. */
        public Builder deleteRealmIfMigrationNeeded() {
            return this;
        }

        /** The in-memory store does not restrict the UI thread, so the flag changes nothing. */
        public Builder allowWritesOnUiThread(boolean allow) {
            return this;
        }

        /** The in-memory store does not restrict the UI thread, so the flag changes nothing. */
        public Builder allowQueriesOnUiThread(boolean allow) {
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(name, schema);
        }
    }
}
