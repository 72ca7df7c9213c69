/*
 * Gson-mapped body of an outgoing message: type, send time, text, optional position and
 * properties, recipients, and an emergency state. The full constructor routes a single destination
 * string by type. App-to-app messages put it into the properties' destinations, SMS/email messages
 * put it into recipients, and any other type drops it. MOVersionReportRequest builds on this class
 * through the same constructor.
 */
package pritenia.rest.service.model;

import com.google.gson.annotations.SerializedName;

import pritenia.core.message.MessageType;

public class MOMessageRequest {
    @SerializedName("Recipients")
    private String recipients;

    /**
     * The NotSpecified default also applies to instances Gson creates through the no-argument
     * constructor, until the JSON or setEmergencyState replaces it.
     */
    @SerializedName("EmergencyState")
    private String emergencyState = "NotSpecified";

    @SerializedName("MessageType")
    private String messageType;

    /**
     * The send time is kept as a string; the name says UTC, but nothing here converts or checks
     * it.
     */
    @SerializedName("SentFromDevice")
    private String dateTimeUTC;

    @SerializedName("Message")
    private String messageText;

    @SerializedName("Position")
    private MessagePosition position;

    @SerializedName("Properties")
    private MessageProperties properties;

    public MOMessageRequest() {}

    /**
     * messageType must be non-null because equals is called on it. For the app-to-app type,
     * properties must also be non-null, or setDestinations throws a NullPointerException.
     */
    public MOMessageRequest(String messageType,
                            String dateTimeUTC,
                            String messageText,
                            MessagePosition position,
                            MessageProperties properties,
                            String destination) {
        this.messageType = messageType;
        this.dateTimeUTC = dateTimeUTC;
        this.messageText = messageText;
        this.position = position;
        this.properties = properties;

        // For example, REST_APP2APPMESSAGE with destination d leaves recipients null and calls
        // properties.setDestinations(d), while REST_SMSEMAIL sets recipients to d and leaves
        // properties alone.
        if (messageType.equals(MessageType.REST_APP2APPMESSAGE)) {
            this.properties.setDestinations(destination);
        } else if (messageType.equals(MessageType.REST_SMSEMAIL)) {
            this.setRecipients(destination);
        }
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

    public String getRecipients() {
        return recipients;
    }

    public void setRecipients(String recipients) {
        this.recipients = recipients;
    }

    @Override
    public String toString() {
        // Recipients and emergencyState are not printed, and a null position or properties prints
        // as empty text.
        return "messageType:\t" + messageType +
                "\nvdateTimeUTC:\t" + dateTimeUTC +
                "\nmessageText:\t" + messageText +
                "\nposition:\t" + (position == null ? "" : position.toString()) +
                "\nproperties:\t" + (properties == null ? "" : properties.toString());
    }
}
