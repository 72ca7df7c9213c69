// Stands in for Realm Java: one in-memory store for the whole process, with the members the app calls.
package io.realm;

import android.content.Context;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;

/**
 * The store keeps a list of objects per model class, in insertion order, under one lock that a
 * transaction holds for its whole run. Queries return the stored objects themselves, so setters
 * called on them inside a transaction persist. Objects go in and out as copies, made field by field
 * (byte arrays deep-copied, @Ignore fields left out).
 */
public class Realm {

    public interface Transaction {
        void execute(Realm realm);
    }

    static final Object LOCK = new Object();
    private static final Map<Class<?>, List<Object>> tables = new HashMap<>();
    private static final Map<Class<?>, List<Field>> storedFields = new ConcurrentHashMap<>();

    public static void init(Context context) {
    }

    /**
     * Setting a configuration opens a new, empty in-memory realm: the application does this once
     * per process start.
     */
    public static void setDefaultConfiguration(RealmConfiguration configuration) {
        synchronized (LOCK) {
            tables.clear();
        }
    }

    public static Realm getDefaultInstance() {
        return new Realm();
    }

    public void close() {
    }

    public void executeTransaction(Transaction transaction) {
        synchronized (LOCK) {
            transaction.execute(this);
        }
    }

    public <E extends RealmObject> void copyToRealm(E object) {
        synchronized (LOCK) {
            table(object.getClass()).add(copy(object, newInstance(object.getClass())));
        }
    }

    /** Upsert by primary key: an object with the same key is overwritten in place. */
    public <E extends RealmObject> void copyToRealmOrUpdate(E object) {
        Field key = null;
        for (Field f : fields(object.getClass()))
            if (f.isAnnotationPresent(PrimaryKey.class)) key = f;
        if (key == null)
            throw new IllegalArgumentException(object.getClass().getSimpleName() + " has no primary key");
        synchronized (LOCK) {
            for (Object stored : table(object.getClass())) {
                if (Objects.equals(value(key, stored), value(key, object))) {
                    copy(object, stored);
                    return;
                }
            }
            copyToRealm(object);
        }
    }

    public <E extends RealmObject> void copyToRealmOrUpdate(Iterable<E> objects) {
        synchronized (LOCK) {
            for (E object : objects)
                copyToRealmOrUpdate(object);
        }
    }

    @SuppressWarnings("unchecked")
    public <E extends RealmObject> E copyFromRealm(E object) {
        synchronized (LOCK) {
            return (E) copy(object, newInstance(object.getClass()));
        }
    }

    public <E extends RealmObject> List<E> copyFromRealm(Iterable<E> objects) {
        ArrayList<E> copies = new ArrayList<>();
        for (E object : objects)
            copies.add(copyFromRealm(object));
        return copies;
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(clazz);
    }

    public void delete(Class<? extends RealmObject> clazz) {
        synchronized (LOCK) {
            table(clazz).clear();
        }
    }

    /** The caller holds LOCK. */
    static List<Object> table(Class<?> clazz) {
        return tables.computeIfAbsent(clazz, c -> new ArrayList<>());
    }

    /** The stored fields of a model class: not static, not @Ignore. */
    static List<Field> fields(Class<?> clazz) {
        return storedFields.computeIfAbsent(clazz, c -> {
            List<Field> list = new ArrayList<>();
            for (; c != RealmObject.class && c != Object.class; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    if (Modifier.isStatic(f.getModifiers()) || f.isAnnotationPresent(Ignore.class))
                        continue;
                    f.setAccessible(true);
                    list.add(f);
                }
            }
            return list;
        });
    }

    static Field field(Class<?> clazz, String name) {
        for (Field f : fields(clazz))
            if (f.getName().equals(name)) return f;
        throw new IllegalArgumentException("Invalid field name: '" + name + "' in " + clazz.getSimpleName());
    }

    static Object value(Field field, Object object) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object copy(Object from, Object to) {
        try {
            for (Field f : fields(from.getClass())) {
                Object v = f.get(from);
                f.set(to, v instanceof byte[] ? ((byte[]) v).clone() : v);
            }
            return to;
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object newInstance(Class<?> clazz) {
        try {
            return clazz.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
