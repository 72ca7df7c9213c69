/*
 * Upgrades the Realm schema when an older database is opened; only a version 1 file is changed,
 * gaining a String field "message" on MessageModel.
 */
package pritenia.core;

import androidx.annotation.NonNull;

import io.realm.DynamicRealm;
import io.realm.RealmMigration;
import io.realm.RealmObjectSchema;
import io.realm.RealmSchema;

public class RealmMigrations implements RealmMigration {
    @Override
    public void migrate(@NonNull DynamicRealm realm, long oldVersion, long newVersion) {

        // DynamicRealm exposes an editable schema
        RealmSchema schema = realm.getSchema();

        // Migrate from version 1: add the message field
        if (oldVersion == 1) {
            RealmObjectSchema messageModel = schema.get("MessageModel");
            // Skipped when the schema has no MessageModel class; other old versions and newVersion
            // are not examined.
            if (messageModel != null) {
                messageModel.addField("message", String.class);
            }
        }
    }
}
