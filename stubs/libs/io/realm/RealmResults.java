/*
 * Stand-in for Realm's RealmResults: the rows a query found, as a read-only list bound to the Realm
 * that ran it; deleteFirstFromRealm removes the first of them from the store.
 */
package io.realm;

import java.util.AbstractList;
import java.util.List;

/**
 * Query results; usable only while their Realm is open.
 */
public class RealmResults<E extends RealmObject> extends AbstractList<E> {

    private final Realm realm;
    private final Class<E> clazz;
    private final List<String> keys;
    private final List<E> objects;

    /**
     * The lists are fixed when the query runs, unlike Realm's live results, which follow later
     * changes to the table.
     */
    RealmResults(Realm realm, Class<E> clazz, List<String> keys, List<E> objects) {
        this.realm = realm;
        this.clazz = clazz;
        this.keys = keys;
        this.objects = objects;
    }

    @Override
    public E get(int location) {
        realm.checkOpen();
        return objects.get(location);
    }

    @Override
    public int size() {
        realm.checkOpen();
        return objects.size();
    }

    /**
     * Deletes the first row of these results from the Realm; must run inside a transaction.
     *
     * @return true if a row was deleted, false if the results were empty
     */
    public boolean deleteFirstFromRealm() {
        realm.checkInTransaction();
        if (keys.isEmpty()) {
            return false;
        }
        realm.table(clazz).remove(keys.remove(0));
        objects.remove(0);
        modCount++;
        return true;
    }
}
