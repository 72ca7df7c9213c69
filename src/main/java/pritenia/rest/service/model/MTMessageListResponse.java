/*
 * Gson-mapped entry in a message list, holding the message id, text, type, sender address, send
 * time and nested MessageProperties. SerializedName binds each field to its PascalCase JSON key,
 * and getters and setters expose all six fields. The class has only the full constructor, so Gson,
 * finding no no-argument constructor, creates instances without running any constructor.
 */
package pritenia.rest.service.model;

import com.google.gson.annotations.SerializedName;

public class MTMessageListResponse {
    /**
     * MessageId is kept as a String, as in MOMessageListResponse, while DeleteMessageResponseEvent
     * carries a long, so moving between them needs a conversion.
     */
    @SerializedName("MessageId")
    private String serverMessageId;

    @SerializedName("Message")
    private String messageText;

    @SerializedName("MessageType")
    private String messageType;

    @SerializedName("SenderAddress")
    private String sender;

    /**
     * TimeSent stays the raw server string; this class never parses it.
     */
    @SerializedName("TimeSent")
    private String timeSent;

    @SerializedName("Properties")
    private MessageProperties properties;

    public MTMessageListResponse(String serverMessageId, String messageText, String messageType, String sender, String timeSent, MessageProperties properties) {
        this.serverMessageId = serverMessageId;
        this.messageText = messageText;
        this.messageType = messageType;
        this.sender = sender;
        this.timeSent = timeSent;
        this.properties = properties;
    }

    public String getServerMessageId() {
        return serverMessageId;
    }

    public void setServerMessageId(String serverMessageId) {
        this.serverMessageId = serverMessageId;
    }

    public String getMessageText() {
        return messageText;
    }

    public void setMessageText(String messageText) {
        this.messageText = messageText;
    }

    public String getMessageType() {
        return messageType;
    }

    public void setMessageType(String messageType) {
        this.messageType = messageType;
    }

    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public String getTimeSent() {
        return timeSent;
    }

    public void setTimeSent(String timeSent) {
        this.timeSent = timeSent;
    }

    public MessageProperties getProperties() {
        return properties;
    }

    public void setProperties(MessageProperties properties) {
        this.properties = properties;
    }

    @Override
    public String toString() {
        // Properties prints through its own toString, or as null when absent; every other field
        // prints as stored.
        return "serverMessageId:\t" + serverMessageId +
                "\nmessageText:\t" + messageText +
                "\nmessageType:\t" + messageType +
                "\nsender:\t" + sender +
                "\ntimeSent:\t" + timeSent +
                "\nproperties:\t" + properties;
    }
}
