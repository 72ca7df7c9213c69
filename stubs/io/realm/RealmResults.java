// Stands in for Realm Java's RealmResults: a snapshot list of the stored objects a query matched.
package io.realm;

import java.lang.reflect.Field;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

public class RealmResults<E> extends AbstractList<E> {

    private final Class<E> clazz;
    private final List<E> items;

    RealmResults(Class<E> clazz, List<E> items) {
        this.clazz = clazz;
        this.items = items;
    }

    @Override
    public E get(int index) {
        return items.get(index);
    }

    @Override
    public int size() {
        return items.size();
    }

    public RealmResults<E> sort(String fieldName, Sort sortOrder) {
        return sort(new String[]{fieldName}, new Sort[]{sortOrder});
    }

    public RealmResults<E> sort(String[] fieldNames, Sort[] sortOrders) {
        List<E> sorted = new ArrayList<>(items);
        sorted.sort(order(clazz, fieldNames, sortOrders));
        return new RealmResults<>(clazz, sorted);
    }

    public boolean deleteAllFromRealm() {
        Set<Object> doomed = Collections.newSetFromMap(new IdentityHashMap<>());
        doomed.addAll(items);
        // Realm Java throws IllegalStateException when this is called outside a write transaction.
        // This stub makes no such check and removes the matched objects at once.
        synchronized (Realm.LOCK) {
            return Realm.table(clazz).removeIf(doomed::contains);
        }
    }

    /**
     * A stable sort by each field in turn, nulls first when ascending. Strings sort without regard
     * to case first, so contacts differing only in case stay together.
     */
    static Comparator<Object> order(Class<?> clazz, String[] fieldNames, Sort[] sortOrders) {
        Comparator<Object> order = (a, b) -> 0;
        for (int i = 0; i < fieldNames.length; i++) {
            Field field = Realm.field(clazz, fieldNames[i]);
            Comparator<Object> byField = Comparator.comparing(o -> Realm.value(field, o),
                    Comparator.nullsFirst(RealmResults::compare));
            order = order.thenComparing(sortOrders[i] == Sort.DESCENDING ? byField.reversed() : byField);
        }
        return order;
    }

    @SuppressWarnings("unchecked")
    private static int compare(Object a, Object b) {
        if (a instanceof String) {
            int c = ((String) a).compareToIgnoreCase((String) b);
            return c != 0 ? c : ((String) a).compareTo((String) b);
        }
        return ((Comparable<Object>) a).compareTo(b);
    }
}
