// Stands in for Realm Java's RealmObjectSchema: a model's fields are fixed by its Java class, so
// adding a field changes nothing in memory.
package io.realm;

public class RealmObjectSchema {
    public RealmObjectSchema addField(String fieldName, Class<?> fieldType) {
        return this;
    }
}
