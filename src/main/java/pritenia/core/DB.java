package pritenia.core;

import android.content.Context;

import io.realm.Realm;
import io.realm.RealmConfiguration;

/**
 * Contains methods related to setting up the Realm database.
 */
public class DB
{
    // WARNING!!!
    // Before updating will need to go into the RealmMigrations class, and leave the previous version
    // with all the code, and will add a new case down below for the version that is being updated.
    private static final long SCHEMA_VERSION = 2;

    /**
     * Initializes the Realm database with a configuration.
     * @param context The context to store the realm file.
     */
    public static void initRealm(Context context)
    {
        // Realm.init has to run before the configuration is built or any Realm is opened.
        Realm.init(context);

        // Config that is going to useful so that less code has to be written when creating a fresh one.
        // Also to sort out custom migrations, have to define the scheme version.
        RealmConfiguration defaultConfiguration = new RealmConfiguration.Builder()
                .schemaVersion(SCHEMA_VERSION)                  // Must be bumped when the schema changes
                .deleteRealmIfMigrationNeeded()                 // Realm will be deleted if there's no migration specified
                .migration(new RealmMigrations())               // Migration to run instead of throwing an exception
                .build();
        // From here on Realm.getDefaultInstance() opens with this schema version and migration.
        Realm.setDefaultConfiguration(defaultConfiguration);    // Make this Realm the default one
    }
}
