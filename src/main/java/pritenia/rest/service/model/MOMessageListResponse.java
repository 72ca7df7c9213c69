/*
 * Gson-mapped entry in a list of messages returned by the server. Each private field is bound to a
 * PascalCase JSON key by its SerializedName, and the Properties and Position keys map to nested
 * MessageProperties and MessagePosition objects. The no-argument constructor lets Gson create
 * instances from JSON, while the long constructor fills the fields directly. Getters and setters
 * expose every field, and toString dumps them one per line.
 */
package pritenia.rest.service.model;

import com.google.gson.annotations.SerializedName;

public class MOMessageListResponse {
    /**
     * MessageId is kept as a String, whereas DeleteMessageResponseEvent holds a long id, so code
     * that moves between the two must parse it.
     */
    @SerializedName("MessageId")
    private String serverMessageId;

    @SerializedName("MessageType")
    private String messageType;

    @SerializedName("Recipients")
    private String recipients;

    @SerializedName("Message")
    private String messageText;

    /**
     * The field is a primitive int, so a missing SequenceNumber key leaves it at 0, not null.
     */
    @SerializedName("SequenceNumber")
    private int sequenceNumber;

    /**
     * Both timestamps stay raw strings exactly as received; nothing here parses or checks their
     * format.
     */
    @SerializedName("ReceivedAtServer")
    private String receivedAtServerTime;

    @SerializedName("SentFromDevice")
    private String sentFromDeviceTime;

    @SerializedName("EmergencyState")
    private String emergencyState;

    @SerializedName("Properties")
    private MessageProperties properties;

    /**
     * The accessors follow the field name eTag as geteTag and seteTag, so a search for getETag
     * will not find them.
     */
    @SerializedName("ETag")
    private String eTag;

    @SerializedName("Position")
    private MessagePosition position;

    public MOMessageListResponse() {}

    /**
     * Assigns the fields straight from the arguments with no checks, so null objects pass through
     * unchanged.
     */
    public MOMessageListResponse(String serverMessageId, String messageType, String recipients, String messageText, int sequenceNumber, String receivedAtServerTime, String sentFromDeviceTime, String timeReceivedString, String emergencyState, MessageProperties properties, String eTag, MessagePosition position) {
        this.serverMessageId = serverMessageId;
        this.messageType = messageType;
        this.recipients = recipients;
        this.messageText = messageText;
        this.sequenceNumber = sequenceNumber;
        this.receivedAtServerTime = receivedAtServerTime;
        this.sentFromDeviceTime = sentFromDeviceTime;
        this.emergencyState = emergencyState;
        this.properties = properties;
        this.eTag = eTag;
        this.position = position;
    }

    public String getServerMessageId() {
        return serverMessageId;
    }

    public void setServerMessageId(String serverMessageId) {
        this.serverMessageId = serverMessageId;
    }

    public String getMessageType() {
        return messageType;
    }

    public void setMessageType(String messageType) {
        this.messageType = messageType;
    }

    public String getRecipients() {
        return recipients;
    }

    public void setRecipients(String recipients) {
        this.recipients = recipients;
    }

    public String getMessageText() {
        return messageText;
    }

    public void setMessageText(String messageText) {
        this.messageText = messageText;
    }

    public int getSequenceNumber() {
        return sequenceNumber;
    }

    public void setSequenceNumber(int sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }

    public String getReceivedAtServerTime() {
        return receivedAtServerTime;
    }

    public void setReceivedAtServerTime(String receivedAtServerTime) {
        this.receivedAtServerTime = receivedAtServerTime;
    }

    public String getSentFromDeviceTime() {
        return sentFromDeviceTime;
    }

    public void setSentFromDeviceTime(String sentFromDeviceTime) {
        this.sentFromDeviceTime = sentFromDeviceTime;
    }

    public String getEmergencyState() {
        return emergencyState;
    }

    public void setEmergencyState(String emergencyState) {
        this.emergencyState = emergencyState;
    }

    public MessageProperties getProperties() {
        return properties;
    }

    public void setProperties(MessageProperties properties) {
        this.properties = properties;
    }

    public String geteTag() {
        return eTag;
    }

    public void seteTag(String eTag) {
        this.eTag = eTag;
    }

    public MessagePosition getPosition() {
        return position;
    }

    public void setPosition(MessagePosition position) {
        this.position = position;
    }

    @Override
    public String toString() {
        // Prints one field per line with a tab after each label, using the label messageId for
        // serverMessageId; properties and position use their own toString, or print null when
        // absent.
        return "messageId:\t" + serverMessageId +
                "\nmessageType:\t" + messageType +
                "\nrecipients:\t" + recipients +
                "\nmessageText:\t" + messageText +
                "\nsequenceNumber:\t" + sequenceNumber +
                "\nreceivedAtServerTime:\t" + receivedAtServerTime +
                "\nsentFromDeviceTime:\t" + sentFromDeviceTime +
                "\nemergencyState:\t" + emergencyState +
                "\nproperties:\t" + properties +
                "\neTag:\t" + eTag +
                "\nposition:\t" + position;
    }
}
