// Stands in for Realm Java's RealmQuery: conditions are collected, then evaluated over the store.
package io.realm;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.function.Predicate;

/**
 * Conditions chain with AND; or() starts a new alternative in the current group, and
 * beginGroup()/endGroup() bracket a group. Numbers compare by value across int/long and boxed
 * types; a null field equals nothing but null, so notEqualTo matches it. A byte[] field compares
 * by content, and contains() reads it as UTF-8 text.
 */
public class RealmQuery<E> {

    private final Class<E> clazz;
    // Each open group: its alternatives, each a list of conditions that must all hold.
    private final Deque<List<List<Predicate<Object>>>> groups = new ArrayDeque<>();
    private Comparator<Object> order;

    RealmQuery(Class<E> clazz) {
        this.clazz = clazz;
        beginGroup();
    }

    public RealmQuery<E> equalTo(String fieldName, Object value) {
        return add(fieldName, v -> equal(v, value, Case.SENSITIVE));
    }

    public RealmQuery<E> equalTo(String fieldName, String value, Case casing) {
        return add(fieldName, v -> equal(v, value, casing));
    }

    public RealmQuery<E> notEqualTo(String fieldName, Object value) {
        return add(fieldName, v -> !equal(v, value, Case.SENSITIVE));
    }

    public RealmQuery<E> isNull(String fieldName) {
        return add(fieldName, Objects::isNull);
    }

    public RealmQuery<E> isNotNull(String fieldName) {
        return add(fieldName, Objects::nonNull);
    }

    public RealmQuery<E> contains(String fieldName, String value, Case casing) {
        return add(fieldName, v -> v != null
                && fold(v instanceof byte[] ? new String((byte[]) v, StandardCharsets.UTF_8) : (String) v, casing)
                .contains(fold(value, casing)));
    }

    public RealmQuery<E> beginGroup() {
        List<List<Predicate<Object>>> group = new ArrayList<>();
        group.add(new ArrayList<>());
        groups.push(group);
        return this;
    }

    public RealmQuery<E> endGroup() {
        return add(anyOf(groups.pop()));
    }

    public RealmQuery<E> or() {
        groups.peek().add(new ArrayList<>());
        return this;
    }

    public RealmQuery<E> and() {
        return this;
    }

    public RealmQuery<E> sort(String fieldName) {
        return sort(fieldName, Sort.ASCENDING);
    }

    public RealmQuery<E> sort(String fieldName, Sort sortOrder) {
        order = RealmResults.order(clazz, new String[]{fieldName}, new Sort[]{sortOrder});
        return this;
    }

    /** A snapshot: later changes to the store do not change the list. */
    public RealmResults<E> findAll() {
        Predicate<Object> condition = anyOf(groups.peekLast());
        List<E> matches = new ArrayList<>();
        synchronized (Realm.LOCK) {
            for (Object o : Realm.table(clazz))
                if (condition.test(o)) matches.add(clazz.cast(o));
        }
        if (order != null) matches.sort(order);
        // The matches are copied out while the lock is held. In Realm Java, results from findAll()
        // on a looper thread stay live and follow later changes to the store, but this stub's
        // results never change.
        return new RealmResults<>(clazz, matches);
    }

    public E findFirst() {
        List<E> matches = findAll();
        return matches.isEmpty() ? null : matches.get(0);
    }

    public Number max(String fieldName) {
        Field field = Realm.field(clazz, fieldName);
        Number max = null;
        for (E o : findAll()) {
            Number v = (Number) Realm.value(field, o);
            if (v != null && (max == null || v.doubleValue() > max.doubleValue())) max = v;
        }
        return max;
    }

    private RealmQuery<E> add(String fieldName, Predicate<Object> test) {
        Field field = Realm.field(clazz, fieldName);
        return add(o -> test.test(Realm.value(field, o)));
    }

    private RealmQuery<E> add(Predicate<Object> condition) {
        List<List<Predicate<Object>>> group = groups.peek();
        group.get(group.size() - 1).add(condition);
        return this;
    }

    private static Predicate<Object> anyOf(List<List<Predicate<Object>>> group) {
        return o -> group.stream().anyMatch(all -> all.stream().allMatch(p -> p.test(o)));
    }

    private static boolean equal(Object v, Object value, Case casing) {
        if (v instanceof Number && value instanceof Number) {
            Number a = (Number) v, b = (Number) value;
            return a instanceof Float || a instanceof Double || b instanceof Float || b instanceof Double
                    ? a.doubleValue() == b.doubleValue() : a.longValue() == b.longValue();
        }
        if (v instanceof byte[] && value instanceof byte[]) return Arrays.equals((byte[]) v, (byte[]) value);
        if (v instanceof String && value instanceof String && casing == Case.INSENSITIVE)
            return ((String) v).equalsIgnoreCase((String) value);
        return Objects.equals(v, value);
    }

    private static String fold(String s, Case casing) {
        // Lower-casing with Locale.ROOT folds letters from all of Unicode. Realm Java's
        // Case.INSENSITIVE folds only Latin letters.
        return casing == Case.INSENSITIVE ? s.toLowerCase(Locale.ROOT) : s;
    }
}
