/*
 * Stand-in for Realm's io.realm.Realm (Realm Java's native library runs only on Android ABIs).
 * One in-memory store per configuration name, shared by every instance opened on that name for
 * the life of the process. Writes need a write transaction, which one thread at a time may hold;
 * an insert stores a copy of the caller's object.
 */
package io.realm;

import android.content.Context;

import io.realm.annotations.PrimaryKey;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.locks.ReentrantLock;

public class Realm {

    public interface Transaction {
        void execute(Realm realm);
    }

    private static final Map<String, Store> stores = new HashMap<>();
    private static RealmConfiguration defaultConfiguration;

    private final RealmConfiguration configuration;
    private final Store store;
    private boolean closed;

    private Realm(RealmConfiguration configuration, Store store) {
        this.configuration = configuration;
        this.store = store;
    }

    /**
     * Sets the default configuration ("default.realm") unless one is set. Nothing is kept on
     * disk, so the context is not needed.
     */
    public static synchronized void init(Context context) {
        if (defaultConfiguration == null) {
            defaultConfiguration = new RealmConfiguration.Builder().build();
        }
    }

    public static synchronized void setDefaultConfiguration(RealmConfiguration configuration) {
        if (configuration == null) {
            throw new IllegalArgumentException("A non-null RealmConfiguration must be provided");
        }
        defaultConfiguration = configuration;
    }

    /** Null until init or setDefaultConfiguration has run. */
    public static synchronized RealmConfiguration getDefaultConfiguration() {
        return defaultConfiguration;
    }

    public static Realm getDefaultInstance() {
        RealmConfiguration configuration = getDefaultConfiguration();
        if (configuration == null) {
            throw new IllegalStateException("Call `Realm.init(Context)` before calling this method.");
        }
        return getInstance(configuration);
    }

    /**
     * Hands out a new object on each call and never checks threads, whereas Realm keeps one
     * instance per thread, throws when an instance is used on a thread other than its own, and
     * rejects a second configuration that differs for the same file name.
     */
    public static Realm getInstance(RealmConfiguration configuration) {
        if (configuration == null) {
            throw new IllegalArgumentException("A non-null RealmConfiguration must be provided");
        }
        Store store;
        synchronized (Realm.class) {
            store = stores.computeIfAbsent(configuration.getRealmFileName(), name -> new Store());
            store.openInstances++;
        }
        return new Realm(configuration, store);
    }

    /**
     * Nothing in memory needs compacting, but as with a file, compaction only succeeds while no
     * instance of that store is open.
     */
    public static boolean compactRealm(RealmConfiguration configuration) {
        if (configuration == null) {
            throw new IllegalArgumentException("A non-null RealmConfiguration must be provided");
        }
        synchronized (Realm.class) {
            Store store = stores.get(configuration.getRealmFileName());
            return store == null || store.openInstances == 0;
        }
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        checkOpen();
        configuration.checkSchema(clazz);
        return new RealmQuery<>(store, clazz);
    }

    /** Runs the block in a write transaction; if it throws, its writes are undone. */
    public void executeTransaction(Transaction transaction) {
        beginTransaction();
        try {
            transaction.execute(this);
        } catch (RuntimeException | Error e) {
            store.rollback();
            throw e;
        }
        commitTransaction();
    }

    /** Blocks while another thread holds this store's write transaction. */
    public void beginTransaction() {
        checkOpen();
        if (store.writeLock.isHeldByCurrentThread()) {
            throw new IllegalStateException("The Realm is already in a write transaction");
        }
        store.writeLock.lock();
        synchronized (store) {
            store.backup = new ArrayList<>(store.objects);
        }
    }

    public void commitTransaction() {
        checkOpen();
        store.checkInTransaction();
        store.backup = null;
        store.writeLock.unlock();
    }

    /** Stores a copy; the caller's object stays unmanaged. */
    public void insert(RealmObject object) {
        checkOpen();
        configuration.checkSchema(object.getClass());
        store.checkInTransaction();
        synchronized (store) {
            // No primary key check is made, so an object whose key is already stored is added
            // beside it, whereas Realm's insert throws for that.
            store.objects.add(store.copyOf(object));
        }
    }

    /** Replaces the stored object with the same primary key, or stores a copy if there is none. */
    public void insertOrUpdate(RealmObject object) {
        checkOpen();
        configuration.checkSchema(object.getClass());
        store.checkInTransaction();
        RealmObject copy = store.copyOf(object);
        Field key = primaryKey(object.getClass());
        synchronized (store) {
            if (key != null) {
                Object value = read(key, object);
                for (int i = 0; i < store.objects.size(); i++) {
                    RealmObject stored = store.objects.get(i);
                    if (stored.getClass() == object.getClass() && Objects.equals(read(key, stored), value)) {
                        stored.realmStore = null;
                        store.objects.set(i, copy);
                        return;
                    }
                }
            }
            store.objects.add(copy);
        }
    }

    public void deleteAll() {
        checkOpen();
        store.checkInTransaction();
        synchronized (store) {
            for (RealmObject object : store.objects) {
                object.realmStore = null;
            }
            store.objects.clear();
        }
    }

    /** Closing twice has no further effect. */
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        synchronized (Realm.class) {
            store.openInstances--;
        }
    }

    private void checkOpen() {
        if (closed) {
            throw new IllegalStateException("This Realm instance has already been closed, making it unusable.");
        }
    }

    private static Field primaryKey(Class<?> clazz) {
        for (Class<?> c = clazz; c != RealmObject.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.isAnnotationPresent(PrimaryKey.class)) {
                    field.setAccessible(true);
                    return field;
                }
            }
        }
        return null;
    }

    /** Field of a stored class by name, searched up to RealmObject. */
    static Field field(Class<?> clazz, String name) {
        for (Class<?> c = clazz; c != RealmObject.class; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ignored) {
                // try the superclass
            }
        }
        throw new IllegalArgumentException("Invalid field name: '" + name + "' in " + clazz.getSimpleName());
    }

    static Object read(Field field, Object object) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The objects stored under one configuration name. */
    static final class Store {
        final List<RealmObject> objects = new ArrayList<>();
        final ReentrantLock writeLock = new ReentrantLock();
        List<RealmObject> backup;
        int openInstances;

        void checkInTransaction() {
            if (!writeLock.isHeldByCurrentThread()) {
                throw new IllegalStateException("Cannot modify managed objects outside of a write transaction.");
            }
        }

        /** Puts the objects back as they were at beginTransaction and ends the transaction. */
        void rollback() {
            synchronized (this) {
                for (RealmObject object : objects) {
                    object.realmStore = null;
                }
                objects.clear();
                objects.addAll(backup);
                for (RealmObject object : objects) {
                    object.realmStore = this;
                }
            }
            backup = null;
            writeLock.unlock();
        }

        /** A new object of the same class with the same persisted (non-static, non-transient) fields. */
        RealmObject copyOf(RealmObject source) {
            try {
                Constructor<? extends RealmObject> constructor = source.getClass().getDeclaredConstructor();
                constructor.setAccessible(true);
                RealmObject copy = constructor.newInstance();
                for (Class<?> c = source.getClass(); c != RealmObject.class; c = c.getSuperclass()) {
                    for (Field field : c.getDeclaredFields()) {
                        int modifiers = field.getModifiers();
                        // Fields marked @Ignore are copied too, though Realm does not persist
                        // them.
                        if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers)) {
                            continue;
                        }
                        field.setAccessible(true);
                        // The copy is shallow: a RealmObject or list held in a field stays the
                        // caller's own unmanaged object, whereas Realm's insert also stores the
                        // objects it links to.
                        field.set(copy, field.get(source));
                    }
                }
                copy.realmStore = this;
                return copy;
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException(source.getClass().getName() + " needs a no-argument constructor", e);
            }
        }
    }
}
