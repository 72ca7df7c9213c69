package pritenia.comms.sbd;

import java.util.HashMap;
import java.util.Map;

import pritenia.comms.messagepack.M2MField;
import pritenia.comms.messagepack.M2MMessageType;
import pritenia.core.ByteUtils;
import pritenia.core.L;

/**
 * Mobile Originated (MO) message processor for SMS (Text) messages
 */
public class SMSMO {
    private static final String TAG = SMSMO.class.getSimpleName();
    private String messageText;
    private String destinationNumber;
    private Float latitude;
    private Float longitude;
    private long timestamp;

    /**
     * Constructor
     */
    public SMSMO() { }


    /**
     * constructor
     * @param messageText string
     * @param destinationNumber string
     * @param timestamp long
     */
    public SMSMO(String messageText, String destinationNumber, long timestamp) {
        this.messageText = messageText;
        this.destinationNumber = destinationNumber;
        this.timestamp = timestamp;
    }


    /**
     * convert the object to a map
     * @return map
     */
    public Map<Integer, Object> toMap() {
        // Builds the outgoing map keyed by integer field ids. Key 41 = 6 marks an SMS; text,
        // destination and timestamp are always written, even when null or zero.
        Map<Integer, Object> data = new HashMap<Integer, Object>();

        // Message Type
        data.put(M2MField.MESSAGE_TYPE_SBD, M2MMessageType.SMSEMAILMESSAGE_MO);

        // Latitude
        if (latitude != null) {
            // Latitude and longitude are written only when set, so a receiver must treat keys 6
            // and 7 as optional, as fromMap does.
            data.put(M2MField.LATITUDE, latitude);
        }

        // Longitude
        if (longitude != null) {
            data.put(M2MField.LONGITUDE, longitude);
        }

        // Message Text
        data.put(M2MField.MESSAGETEXT, messageText);

        // Destination Phone
        data.put(M2MField.DESTINATION_NUMBERS, ByteUtils.phoneNumberToBCD(destinationNumber));

        // Timestamp
        data.put(M2MField.TIMESTAMP_MESSAGE, timestamp);

        return data;
    }


    /**
     * parse the object from the map
     * @param data map with data
     */
    public void fromMap(Map<Integer, Object> data) {
        // A missing key 41 throws NullPointerException on unboxing, and a non-Integer value throws
        // ClassCastException.
        if ((int)data.get(M2MField.MESSAGE_TYPE_SBD) == M2MMessageType.SMSEMAILMESSAGE_MO) {
            messageText = (String)data.get(M2MField.MESSAGETEXT);
            // Key 65 must hold a byte[] in the BCD form that toMap writes.
            destinationNumber = ByteUtils.bcdToPhoneNumber((byte[])data.get(M2MField.DESTINATION_NUMBERS));
            timestamp = ((Number)data.get(M2MField.TIMESTAMP_MESSAGE)).longValue();

            // If keys 6 or 7 are absent, any earlier latitude or longitude is left in place rather
            // than cleared.
            if (data.containsKey(M2MField.LATITUDE)) {
                latitude = (Float)data.get(M2MField.LATITUDE);
            }

            if (data.containsKey(M2MField.LONGITUDE)) {
                longitude = (Float)data.get(M2MField.LONGITUDE);
            }

            L.i(TAG, "Message Text: " + messageText);

            L.i(TAG, "completed");
        } else {
            // On any other message type every field is left unchanged.
            L.e(TAG, "Failed to process map, invalid data: " + data.toString());
        }
    }

    /**
     * get the latitude of the gps data
     * @return Float latitude
     */
    public Float getLatitude() {
        return latitude;
    }

    /**
     * set the latitude of the gps data
     * @param latitude Float
     */
    public void setLatitude(Float latitude) {
        this.latitude = latitude;
    }

    /**
     * get the longitude of the gps data
     * @return Float longitude
     */
    public Float getLongitude() {
        return longitude;
    }

    /**
     * set the longitude of the gps data
     * @param longitude Float
     */
    public void setLongitude(Float longitude) {
        this.longitude = longitude;
    }

    /**
     * Get the Text Message to be sent
     * @return Text Message
     */
    public String getMessageText() {
        return messageText;
    }

    /**
     * Set the Text Message to be sent
     * @param messageText Text Message
     */
    public void setMessageText(String messageText) {
        this.messageText = messageText;
    }

    /**
     * Get the destination phone number to send the message to
     * @return phone number
     */
    public String getDestinationNumber() {
        return destinationNumber;
    }

    /**
     * Set the destination phone number to send the message to
     * @param destinationNumber phone number
     */
    public void setDestinationNumber(String destinationNumber) {
        this.destinationNumber = destinationNumber;
    }

    /**
     * Get the timestamp of the message
     * @return timestamp
     */
    public long getTimestamp() {
        return timestamp;
    }

    /**
     * Set the timestamp of the message
     * @param timestamp
     */
    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
