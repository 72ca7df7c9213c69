// Stands in for Realm Java's RealmSchema: the models' schema is their Java fields.
package io.realm;

public class RealmSchema {
    public RealmObjectSchema get(String className) {
        return new RealmObjectSchema();
    }
}
