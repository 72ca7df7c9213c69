/*
 * Keeps a Realm-backed queue of pending deletions as MTDeletionModel rows. Each static method
 * opens the default Realm, does its work (changes inside a write transaction) and closes the Realm
 * in finally, so no method keeps Realm state between calls. A conversation deletion can be sent at
 * once; a message deletion becomes eligible for getNextDeletion only after updateServerMessageId
 * has given it a server id. The two remove methods delete every row that matches their key.
 */
package pritenia.core.message;

import androidx.annotation.NonNull;

import io.realm.Realm;
import pritenia.core.DeletionType;

/**
 * Deletions waiting to be sent to the server: whole conversations by contact, and single messages
 * by server id.
 */
public class MTDeletionData {

    public static void addDeletion(final MTDeletionModel deletion) {
        Realm realm = null;
        try {
            realm = Realm.getDefaultInstance();
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(@NonNull Realm realm) {
                    // copyToRealm stores a managed copy; the object passed in stays unmanaged and
                    // later changes to it are not saved.
                    realm.copyToRealm(deletion);
                }
            });
        } finally {
            // realm is still null here if getDefaultInstance threw, so the guard keeps close from
            // failing.
            if (realm != null)
                realm.close();
        }
    }

    /**
     * The oldest deletion that can be sent, or null. A message deletion waits until its server id
     * is known.
     */
    public static MTDeletionModel getNextDeletion() {
        Realm realm = null;
        try {
            realm = Realm.getDefaultInstance();
            // Conversation deletions always qualify; message deletions qualify only once their
            // server message id column is set. findFirst returns one row or null when nothing
            // qualifies.
            MTDeletionModel deletion = realm.where(MTDeletionModel.class)
                    .equalTo(MTDeletionModel.COLUMN_DELETIONTYPE, DeletionType.CONVERSATION)
                    .or()
                    .isNotNull(MTDeletionModel.COLUMN_SERVERMESSAGEID)
                    .findFirst();
            if (deletion == null) return null;
            // The row is detached because the Realm closes in finally, and a managed object cannot
            // be read after that.
            return realm.copyFromRealm(deletion);
        } finally {
            if (realm != null)
                realm.close();
        }
    }

    public static void removeByServerMessageId(final long serverMessageId) {
        Realm realm = null;
        try {
            realm = Realm.getDefaultInstance();
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(@NonNull Realm realm) {
                    // Every row with this server id goes; if none match, the transaction changes
                    // nothing.
                    realm.where(MTDeletionModel.class)
                            .equalTo(MTDeletionModel.COLUMN_SERVERMESSAGEID, serverMessageId)
                            .findAll()
                            .deleteAllFromRealm();
                }
            });
        } finally {
            if (realm != null)
                realm.close();
        }
    }

    public static void removeByContact(final String contact) {
        Realm realm = null;
        try {
            realm = Realm.getDefaultInstance();
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(@NonNull Realm realm) {
                    // Matches on contact alone, so queued message deletions for that contact are
                    // removed along with the conversation deletion.
                    realm.where(MTDeletionModel.class)
                            .equalTo(MTDeletionModel.COLUMN_CONTACT, contact)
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
     * Gives the queued deletions of a local message the server id it was later found under.
     */
    public static void updateServerMessageId(final int messageId, final long serverMessageId) {
        Realm realm = null;
        try {
            realm = Realm.getDefaultInstance();
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(@NonNull Realm realm) {
                    // Every queued row for this local message gets the id, which makes each of
                    // them eligible in getNextDeletion; no match leaves the queue unchanged.
                    for (MTDeletionModel deletion : realm.where(MTDeletionModel.class)
                            .equalTo(MTDeletionModel.COLUMN_MESSAGEID, messageId)
                            .findAll()) {
                        deletion.setServerMessageId(serverMessageId);
                    }
                }
            });
        } finally {
            if (realm != null)
                realm.close();
        }
    }
}
