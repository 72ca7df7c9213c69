/*
 * Stores and queries ZoleoAccountNumberModel rows in the default Realm, matched by phone number.
 * Each method opens its own Realm instance and closes it in finally. Reads hand back only a
 * boolean or copied phone strings, never live Realm objects. Writes run inside executeTransaction.
 */
package pritenia.core;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

/**
 * The phone numbers known to belong to users of the app.
 */
public class ZoleoAccountNumberData {

    public static void addOrUpdateContact(final ZoleoAccountNumberModel contact) {
        Realm realm = null;
        try {
            realm = Realm.getDefaultInstance();
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(@NonNull Realm realm) {
                    // An existing row with the same primary key is overwritten rather than
                    // duplicated.
                    realm.copyToRealmOrUpdate(contact);
                }
            });
        } finally {
            if (realm != null)
                realm.close();
        }
    }

    /**
     * @return true when the number was stored and is now removed.
     */
    public static boolean removeContact(String phoneNumber) {
        Realm realm = null;
        try {
            realm = Realm.getDefaultInstance();
            final RealmResults<ZoleoAccountNumberModel> results = realm.where(ZoleoAccountNumberModel.class)
                    .equalTo(ZoleoAccountNumberModel.COLUMN_PHONENUMBER, phoneNumber)
                    .findAll();
            // When nothing matches, it returns false without starting a write transaction.
            if (results.size() == 0) return false;
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(@NonNull Realm realm) {
                    // Deletes every row with that number, so any duplicates all go.
                    results.deleteAllFromRealm();
                }
            });
            return true;
        } finally {
            if (realm != null)
                realm.close();
        }
    }

    public static boolean getZoleoAppStatusByPhoneNumber(String phoneNumber) {
        Realm realm = null;
        try {
            realm = Realm.getDefaultInstance();
            // The answer is only whether some row with the number exists; no field of it is read.
            return realm.where(ZoleoAccountNumberModel.class)
                    .equalTo(ZoleoAccountNumberModel.COLUMN_PHONENUMBER, phoneNumber)
                    .findFirst() != null;
        } finally {
            if (realm != null)
                realm.close();
        }
    }

    public static List<String> getAllZoleoAccountNumbers(String sortByField, Sort sortType) {
        List<String> numbers = new ArrayList<>();
        Realm realm = null;
        try {
            realm = Realm.getDefaultInstance();
            // Only the phone strings are kept, because the managed objects become unusable once
            // the instance closes below. sortByField must name a field of the model.
            for (ZoleoAccountNumberModel contact : realm.where(ZoleoAccountNumberModel.class).sort(sortByField, sortType).findAll())
                numbers.add(contact.getPhoneNumber());
        } finally {
            if (realm != null)
                realm.close();
        }
        return numbers;
    }

    public static void clearContacts() {
        Realm realm = null;
        try {
            realm = Realm.getDefaultInstance();
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(@NonNull Realm realm) {
                    // Removes every row of this model in one transaction.
                    realm.delete(ZoleoAccountNumberModel.class);
                }
            });
        } finally {
            if (realm != null)
                realm.close();
        }
    }
}
