// Stands in for Realm Java's DynamicRealm. The in-memory store never holds an older schema, so no
// migration is due; the migration API is here for RealmMigrations.
package io.realm;

public class DynamicRealm {
    public RealmSchema getSchema() {
        return new RealmSchema();
    }
}
