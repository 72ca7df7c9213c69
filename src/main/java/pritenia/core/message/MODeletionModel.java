/*
 * Realm-persisted record pairing an int accession id, which is its primary key, with an int
 * message queue type. The constant names the key field for queries.
 */
package pritenia.core.message;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class MODeletionModel extends RealmObject {
    @PrimaryKey
    private int accessionId;
    private int messageQueueType;

    public static final String COLUMN_ACCESSIONID = "accessionId";

    /**
     * Realm needs this no-argument constructor, and the key then stays at its default of 0 until
     * set.
     */
    public MODeletionModel() {
    }

    public MODeletionModel(int accessionId, int messageQueueType) {
        this.accessionId = accessionId;
        this.messageQueueType = messageQueueType;
    }

    public int getAccessionId() {
        return accessionId;
    }

    public void setAccessionId(int accessionId) {
        this.accessionId = accessionId;
    }

    public int getMessageQueueType() {
        return messageQueueType;
    }

    public void setMessageQueueType(int messageQueueType) {
        this.messageQueueType = messageQueueType;
    }
}
