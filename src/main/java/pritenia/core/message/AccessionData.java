package pritenia.core.message;

import androidx.annotation.NonNull;

import io.realm.Realm;

/**
 * MT messages still held on the device: one accession id per processed MT, removed once the device
 * has deleted it.
 */
public class AccessionData {

    public static void addOrUpdateAccessionId(final AccessionModel accession) {
        Realm realm = null;
        try {
            realm = Realm.getDefaultInstance();
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(@NonNull Realm realm) {
                    realm.copyToRealmOrUpdate(accession);
                }
            });
        } finally {
            if (realm != null)
                realm.close();
        }
    }

    public static void deleteAccessionId(final Long accessionId) {
        Realm realm = null;
        try {
            realm = Realm.getDefaultInstance();
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(@NonNull Realm realm) {
                    realm.where(AccessionModel.class)
                            .equalTo(AccessionModel.COLUMN_ACCESSIONID, accessionId)
                            .findAll()
                            .deleteAllFromRealm();
                }
            });
        } finally {
            if (realm != null)
                realm.close();
        }
    }

    /**
     * The oldest accession id still queued, or null when none is left. It is returned again until
     * it is deleted.
     */
    public static Long getNextMTAccessionIdForDeletion() {
        Realm realm = null;
        try {
            realm = Realm.getDefaultInstance();
            AccessionModel accession = realm.where(AccessionModel.class).findFirst();
            return accession == null ? null : accession.getAccessionId();
        } finally {
            if (realm != null)
                realm.close();
        }
    }
}
