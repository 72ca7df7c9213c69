/*
 * Represents one message as a Realm database row: identifiers, time, type, direction, optional
 * location, body, addressing, segment numbers, transport, status and flags. The body is held as a
 * byte array; the string constructor and setTextAsString encode it as UTF-8 and turn an empty
 * string into null, while the byte-array constructor and setTextBytes keep the given array as is.
 * Sender and recipients are lower-cased with the default locale both when set and when read. Three
 * @Ignore fields carry display data that is not stored, and the COLUMN_ constants give field names
 * for building queries.
 */
package pritenia.core.message;

import io.realm.RealmObject;
import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

import pritenia.core.ByteUtils;

/**
 * Realm creates stored instances through the public no-argument constructor, while the two
 * argument constructors build unmanaged objects in memory.
 */
public class MessageModel extends RealmObject {

    /**
     * As the primary key, messageId must differ between stored messages; a plain Realm insert of a
     * second object with an existing value is rejected.
     */
    @PrimaryKey
    private int messageId;

    private Long serverMessageId;    // message ID on server
    private long timestamp;
    private int messageType;
    private int direction;
    /**
     * The boxed Float, Long and Integer fields may hold null, so a missing location, server id or
     * segment count is stored as null rather than zero; primitive fields such as timestamp always
     * hold a value, defaulting to 0.
     */
    private Float latitude;
    private Float longitude;
    /**
     * Raw message body: the string accessors read and write it as UTF-8, and null means the
     * message has no text.
     */
    private byte[] text;
    private boolean read;
    private String sender;
    private String recipients; // list of recipients
    private String contact;
    private Integer segmentNo; // the segment number
    private Integer totalSegments; // the total number of segments
    private int transport;
    private int status;
    private boolean deliveryReceiptSent;
    private String IMEI;
    private Long accessionId;
    private boolean flaggedForDeletion;
    private Integer bleMessageId;
    private String appId;
    private Integer sosEventType;

    @Ignore
    private String contactName;
    @Ignore
    private int conversationUnreadCount;
    @Ignore
    private String contactPhotoURI;

    // realm column names
    public static final String COLUMN_MESSAGEID = "messageId";
    /**
     * Each COLUMN_ value must equal its Java field name exactly, because Realm queries look fields
     * up by that string; renaming a field without its constant breaks those queries at run time.
     */
    public static final String COLUMN_SERVERMESSAGEID = "serverMessageId";
    public static final String COLUMN_TIMESTAMP = "timestamp";
    public static final String COLUMN_DIRECTION = "direction";
    public static final String COLUMN_MESSAGETYPE = "messageType";
    public static final String COLUMN_LATITUDE = "latitude";
    public static final String COLUMN_LONGITUDE = "longitude";
    public static final String COLUMN_TEXT = "text";
    public static final String COLUMN_READ = "read";
    public static final String COLUMN_SENDER = "sender";
    public static final String COLUMN_RECIPIENTS = "recipients";
    public static final String COLUMN_CONTACT = "contact";
    public static final String COLUMN_SEGMENTNO = "segmentNo";
    public static final String COLUMN_TOTALSEGMENTS = "totalSegments";
    public static final String COLUMN_TRANSPORT = "transport";
    public static final String COLUMN_STATUS = "status";
    public static final String COLUMN_DELIVERYRECEIPTSENT = "deliveryReceiptSent";
    public static final String COLUMN_ACCESSIONID = "accessionId";
    public static final String COLUMN_FLAGGEDFORDELETION = "flaggedForDeletion";
    public static final String COLUMN_BLEMESSAGEID = "bleMessageId";
    public static final String COLUMN_APPID = "appId";

    // for the database
    public MessageModel() {
    }

    // text is stored as UTF-8 bytes; an empty string is stored as null
    public MessageModel(int messageId, Long serverMessageId, long timestamp, int messageType, Float latitude,
                        Float longitude, String text, boolean read, String appId, String recipients, String sender, String contact,
                        Integer segmentNo, Integer totalSegments, int transport, int status, String IMEI, Integer sosEventType,
                        int direction) {
        // A null or zero-length string both leave text null, so getTextAsString later returns
        // null, not "", for such a message.
        if (text != null && text.length() > 0) {
            // Encodes as UTF-8: "héllo" becomes 6 bytes because é takes two.
            setTextAsString(text);
        } else {
            setTextAsString(null);
        }
        setMessageId(messageId);
        setServerMessageId(serverMessageId);
        setTimestamp(timestamp);
        setMessageType(messageType);
        setLatitude(latitude);
        setLongitude(longitude);
        setRead(read);
        // setSender and setRecipients call toLowerCase on their argument, so a null sender or
        // recipients throws NullPointerException while constructing.
        setSender(sender);
        setAppId(appId);
        setRecipients(recipients);
        setContact(contact);
        setSegmentNo(segmentNo);
        setTotalSegments(totalSegments);
        setTransport(transport);
        setStatus(status);
        setIMEI(IMEI);
        // Assigned directly because setSosEventType takes an int, so passing a null Integer
        // through it would throw on unboxing; this keeps null possible.
        this.sosEventType = sosEventType;
        setDirection(direction);
    }

    /**
     * Takes the body already encoded, so an empty array stays an empty array instead of becoming
     * null as it would in the string constructor.
     */
    public MessageModel(int messageId, Long serverMessageId, long timestamp, int messageType, Float latitude,
                        Float longitude, boolean read, String appId, String recipients, String sender,
                        String contact, Integer segmentNo, Integer totalSegments, int transport, int status, String IMEI,
                        Integer sosEventType,
                        int direction, byte[] text) {
        setMessageId(messageId);
        setServerMessageId(serverMessageId);
        setTimestamp(timestamp);
        setMessageType(messageType);
        setLatitude(latitude);
        setLongitude(longitude);
        // The caller's array itself is kept, not a copy, so changing that array afterwards changes
        // this message's text.
        setTextBytes(text);
        setRead(read);
        setSender(sender);
        setAppId(appId);
        setRecipients(recipients);
        setContact(contact);
        setSegmentNo(segmentNo);
        setTotalSegments(totalSegments);
        setTransport(transport);
        setStatus(status);
        setIMEI(IMEI);
        this.sosEventType = sosEventType;
        setDirection(direction);
    }

    public int getMessageId() {
        return messageId;
    }

    public void setMessageId(int messageId) {
        this.messageId = messageId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public int getMessageType() {
        return messageType;
    }

    public void setMessageType(int messageType) {
        this.messageType = messageType;
    }

    public Float getLatitude() {
        return latitude;
    }

    public void setLatitude(Float latitude) {
        this.latitude = latitude;
    }

    public Float getLongitude() {
        return longitude;
    }

    public void setLongitude(Float longitude) {
        this.longitude = longitude;
    }

    public byte[] getTextBytes() {
        return text;
    }

    public void setTextBytes(byte[] textBytes) {
        this.text = textBytes;
    }

    public void setTextBytes(byte[] headerText, byte[] bodyText) {
        // Stores whatever ByteUtils.concatByteArrays returns for the header and body arrays.
        this.text = ByteUtils.concatByteArrays(headerText, bodyText);
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public String getSender() {
        // Lower-cases again on read, so a value loaded from the database comes back lower-case
        // even if stored otherwise; a null field throws NullPointerException. The result follows
        // the device locale, e.g. under Turkish rules "I" becomes dotless "ı".
        return sender.toLowerCase(Locale.getDefault());
    }

    public void setSender(String sender) {
        this.sender = sender.toLowerCase(Locale.getDefault());
    }

    public String getRecipients() {
        // Same lower-casing and null rule as getSender, applied to the whole recipients string at
        // once.
        return recipients.toLowerCase(Locale.getDefault());
    }

    public void setRecipients(String recipients) {
        // Same lower-casing and non-null rule as setSender, applied to the whole recipients string
        // at once.
        this.recipients = recipients.toLowerCase(Locale.getDefault());
    }

    public Integer getSegmentNo() {
        return segmentNo;
    }

    public void setSegmentNo(Integer segmentNo) {
        this.segmentNo = segmentNo;
    }

    public Integer getTotalSegments() {
        return totalSegments;
    }

    public void setTotalSegments(Integer totalSegments) {
        this.totalSegments = totalSegments;
    }

    public int getTransport() {
        return transport;
    }

    public void setTransport(int transport) {
        this.transport = transport;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getContactName() {
        return contactName;
    }

    public void setContactName(String contactName) {
        this.contactName = contactName;
    }

    public String getIMEI() {
        return IMEI;
    }

    public void setIMEI(String IMEI) {
        this.IMEI = IMEI;
    }

    public Integer getSosEventType() {
        return sosEventType;
    }

    /**
     * Takes a primitive int, so this setter cannot clear the value to null, yet getSosEventType
     * can still return null for an object built with a null sosEventType.
     */
    public void setSosEventType(int sosEventType) {
        this.sosEventType = sosEventType;
    }

    public int getConversationUnreadCount() {
        return conversationUnreadCount;
    }

    public void setConversationUnreadCount(int conversationUnreadCount) {
        this.conversationUnreadCount = conversationUnreadCount;
    }

    public String getContactPhotoURI() {
        return contactPhotoURI;
    }

    public void setContactPhotoURI(String contactPhotoURI) {
        this.contactPhotoURI = contactPhotoURI;
    }

    public String getContact() {
        return contact;
    }

    public void setContact(String contact) {
        this.contact = contact;
    }

    public Long getServerMessageId() {
        return serverMessageId;
    }

    public void setServerMessageId(Long serverMessageId) {
        this.serverMessageId = serverMessageId;
    }

    public boolean isDeliveryReceiptSent() {
        return deliveryReceiptSent;
    }

    public void setDeliveryReceiptSent(boolean deliveryReceiptSent) {
        this.deliveryReceiptSent = deliveryReceiptSent;
    }

    public Long getAccessionId() {
        return accessionId;
    }

    public void setAccessionId(Long accessionId) {
        this.accessionId = accessionId;
    }

    public Integer getBleMessageId() {
        return bleMessageId;
    }

    public void setBleMessageId(Integer bleMessageId) {
        this.bleMessageId = bleMessageId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public int getDirection() {
        return direction;
    }

    public void setDirection(int direction) {
        this.direction = direction;
    }

    public boolean isFlaggedForDeletion() {
        return flaggedForDeletion;
    }

    public void setFlaggedForDeletion(boolean flaggedForDeletion) {
        this.flaggedForDeletion = flaggedForDeletion;
    }

    public String getTextAsString() {
        if (this.text != null) {
            // Decodes as UTF-8; an empty array set through setTextBytes decodes to "", while null
            // text gives null.
            return new String(this.text, StandardCharsets.UTF_8);
        } else {
            return null;
        }
    }

    public void setTextAsString(String text) {
        // null and "" are both stored as null, so "" passed through setTextAsString and read back
        // with getTextAsString yields null.
        if (text == null || text.equals("")) {
            this.text = null;
        } else {
            this.text = text.getBytes(StandardCharsets.UTF_8);
        }
    }
}
