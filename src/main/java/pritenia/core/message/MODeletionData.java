/*
 * Keeps a queue of MODeletionModel rows in the default Realm. addDeletion stores a batch,
 * getAllDeletions returns detached copies of every row, and removeByAccessionId drops the rows for
 * one accession id. Each call opens and closes its own Realm instance.
 */
package pritenia.core.message;

import androidx.annotation.NonNull;

import java.util.ArrayList;

import io.realm.Realm;

/**
 * MO messages to delete from the device once they have been sent over the internet instead.
 */
public class MODeletionData {

    public static void addDeletion(final ArrayList<MODeletionModel> deletions) {
        Realm realm = null;
        try {
            realm = Realm.getDefaultInstance();
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(@NonNull Realm realm) {
                    // The whole list is written in one transaction, and rows whose primary key
                    // already exists are updated.
                    realm.copyToRealmOrUpdate(deletions);
                }
            });
        } finally {
            if (realm != null)
                realm.close();
        }
    }

    public static ArrayList<MODeletionModel> getAllDeletions() {
        Realm realm = null;
        try {
            realm = Realm.getDefaultInstance();
            // copyFromRealm gives unmanaged objects that stay usable after the close below. An
            // empty table gives an empty list.
            return (ArrayList<MODeletionModel>) realm.copyFromRealm(realm.where(MODeletionModel.class).findAll());
        } finally {
            if (realm != null)
                realm.close();
        }
    }

    public static void removeByAccessionId(final long accessionId) {
        Realm realm = null;
        try {
            realm = Realm.getDefaultInstance();
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(@NonNull Realm realm) {
                    // Every row with this accession id is removed. When none match, nothing
                    // changes and nothing is thrown.
                    realm.where(MODeletionModel.class)
                            .equalTo(MODeletionModel.COLUMN_ACCESSIONID, accessionId)
                            .findAll()
                            .deleteAllFromRealm();
                }
            });
        } finally {
            if (realm != null)
                realm.close();
        }
    }
}
