/*
 * Gson-mapped outgoing message body with the same JSON keys as MOMessageRequest, but it does not
 * route a destination. The constructor fills type, time, text, position and properties only, so
 * recipients stays null until setRecipients is called. EmergencyState starts as NotSpecified for
 * every instance.
 */
package pritenia.rest.service.model;

import com.google.gson.annotations.SerializedName;

public class MOSMSEmailRequest {
    @SerializedName("Recipients")
    private String recipients;
    /**
     * The NotSpecified default also holds for instances Gson builds through the no-argument
     * constructor, unless the JSON supplies a value.
     */
    @SerializedName("EmergencyState")
    private String emergencyState = "NotSpecified";

    // "AppToAppMessage"
    // "SmsEmailMessage"
    @SerializedName("MessageType")
    private String messageType;

    /**
     * The send time stays a raw string; no UTC conversion or format check happens here.
     */
    @SerializedName("SentFromDevice")
    private String dateTimeUTC;

    @SerializedName("Message")
    private String messageText;

    @SerializedName("Position")
    private MessagePosition position;

    @SerializedName("Properties")
    private MessageProperties properties;

    public MOSMSEmailRequest() {
    }

    /**
     * No argument is checked, and unlike MOMessageRequest no field is chosen by message type.
     */
    public MOSMSEmailRequest(String messageType,
                         String dateTimeUTC,
                         String messageText,
                         MessagePosition position,
                         MessageProperties properties) {
        this.messageType = messageType;
        this.dateTimeUTC = dateTimeUTC;
        this.messageText = messageText;
        this.position = position;
        this.properties = properties;
    }

    public String getMessageType() {
        return messageType;
    }

    public void setMessageType(String messageType) {
        this.messageType = messageType;
    }

    public String getDateTimeUTC() {
        return dateTimeUTC;
    }

    public void setDateTimeUTC(String dateTimeUTC) {
        this.dateTimeUTC = dateTimeUTC;
    }

    public String getEmergencyState() {
        return emergencyState;
    }

    public void setEmergencyState(String emergencyState) {
        this.emergencyState = emergencyState;
    }

    public String getMessageText() {
        return messageText;
    }

    public void setMessageText(String messageText) {
        this.messageText = messageText;
    }

    public MessagePosition getPosition() {
        return position;
    }

    public void setPosition(MessagePosition position) {
        this.position = position;
    }

    public MessageProperties getProperties() {
        return properties;
    }

    public void setProperties(MessageProperties properties) {
        this.properties = properties;
    }

    @Override
    public String toString() {
        // Leaves out recipients and emergencyState, and prints a null position or properties as
        // empty text.
        return "messageType:\t" + messageType +
                "\nvdateTimeUTC:\t" + dateTimeUTC +
                "\nmessageText:\t" + messageText +
                "\nposition:\t" + (position == null ? "" : position.toString()) +
                "\nproperties:\t" + (properties == null ? "" : properties.toString());
    }

    public String getRecipients() {
        return recipients;
    }

    public void setRecipients(String recipients) {
        this.recipients = recipients;
    }
}
