/*
 * Stand-in for Realm's io.realm.RealmResults (Realm Java's native library runs only on Android
 * ABIs). The managed objects a query matched, in query order.
 */
package io.realm;

import java.util.AbstractList;
import java.util.List;

/**
 * Never refreshes its list, unlike Realm's RealmResults, which update live as the Realm changes.
 */
public class RealmResults<E> extends AbstractList<E> {

    private final List<E> objects;

    RealmResults(List<E> objects) {
        this.objects = objects;
    }

    @Override
    public E get(int location) {
        return objects.get(location);
    }

    @Override
    public int size() {
        return objects.size();
    }

    /** Throws IndexOutOfBoundsException when there are no results. */
    public E first() {
        if (objects.isEmpty()) {
            throw new IndexOutOfBoundsException("No results were found.");
        }
        return objects.get(0);
    }

    /** Throws IndexOutOfBoundsException when there are no results. */
    public E last() {
        if (objects.isEmpty()) {
            throw new IndexOutOfBoundsException("No results were found.");
        }
        return objects.get(objects.size() - 1);
    }
}
