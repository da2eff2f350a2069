/*
 * Stand-in for Realm's io.realm.RealmQuery (Realm Java's native library runs only on Android
 * ABIs). Filters and sorts the objects of one class in an in-memory store by their fields.
 */
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

/**
 * Unlike Realm, whose query results stay live and follow later writes, findAll here copies the
 * matches into a new list once, so a query's results never change after it runs.
 */
public class RealmQuery<E extends RealmObject> {

    private final Realm.Store store;
    private final Class<E> clazz;
    private final List<Predicate<E>> conditions = new ArrayList<>();
    private Field sortField;

    RealmQuery(Realm.Store store, Class<E> clazz) {
        this.store = store;
        this.clazz = clazz;
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        Field field = Realm.field(clazz, fieldName);
        conditions.add(object -> Objects.equals(Realm.read(field, object), value));
        return this;
    }

    /** Ascending, with nulls first; objects with equal values keep the order they were stored in. */
    public RealmQuery<E> sort(String fieldName) {
        sortField = Realm.field(clazz, fieldName);
        return this;
    }

    /** A snapshot of the matching objects; later writes do not change it. */
    public RealmResults<E> findAll() {
        List<E> matches = new ArrayList<>();
        synchronized (store) {
            for (RealmObject object : store.objects) {
                if (object.getClass() == clazz && conditions.stream().allMatch(c -> c.test(clazz.cast(object)))) {
                    matches.add(clazz.cast(object));
                }
            }
        }
        if (sortField != null) {
            @SuppressWarnings({"unchecked", "rawtypes"})
            Comparator<Object> byValue = Comparator.nullsFirst((Comparator) Comparator.naturalOrder());
            matches.sort((a, b) -> byValue.compare(Realm.read(sortField, a), Realm.read(sortField, b)));
        }
        return new RealmResults<>(matches);
    }

    /** The first match, or null when nothing matches. */
    public E findFirst() {
        RealmResults<E> results = findAll();
        return results.isEmpty() ? null : results.get(0);
    }

    public long count() {
        return findAll().size();
    }
}
