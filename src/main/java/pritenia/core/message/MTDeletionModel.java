/*
 * Realm-persisted record describing a deletion by an int type, an int message direction and a
 * contact string, plus a local and a server message id. Because it declares no primary key,
 * identical records can be stored more than once. The public constants give each stored field name
 * for building queries.
 */
package pritenia.core.message;

import io.realm.RealmObject;

public class MTDeletionModel extends RealmObject {
    private int deletionType;
    private int messageDirection;
    private String contact;
    /**
     * These ids are boxed so they can be stored as null, unlike the primitive int fields above,
     * which default to 0.
     */
    private Integer messageId;
    private Long serverMessageId;

    public static final String COLUMN_DELETIONTYPE = "deletionType";
    public static final String COLUMN_MESSAGEDIRECTION = "messageDirection";
    public static final String COLUMN_CONTACT = "contact";
    public static final String COLUMN_MESSAGEID = "messageId";
    public static final String COLUMN_SERVERMESSAGEID = "serverMessageId";

    /**
     * Realm needs a public no-argument constructor, and every field keeps its Java default until
     * set.
     */
    public MTDeletionModel() {
    }

    public MTDeletionModel(int deletionType, int messageDirection, String contact, Integer messageId, Long serverMessageId) {
        this.deletionType = deletionType;
        this.messageDirection = messageDirection;
        this.contact = contact;
        this.messageId = messageId;
        this.serverMessageId = serverMessageId;
    }

    public int getDeletionType() {
        return deletionType;
    }

    public void setDeletionType(int deletionType) {
        this.deletionType = deletionType;
    }

    public int getMessageDirection() {
        return messageDirection;
    }

    public void setMessageDirection(int messageDirection) {
        this.messageDirection = messageDirection;
    }

    public String getContact() {
        return contact;
    }

    public void setContact(String contact) {
        this.contact = contact;
    }

    public Integer getMessageId() {
        return messageId;
    }

    public void setMessageId(Integer messageId) {
        this.messageId = messageId;
    }

    public Long getServerMessageId() {
        return serverMessageId;
    }

    public void setServerMessageId(Long serverMessageId) {
        this.serverMessageId = serverMessageId;
    }
}
