/*
 * Decodes an incoming SMS or email message from a field map. fromMap checks the type, then fills
 * text, sender, an optional destination, app id and timestamp. When a sender email is present it
 * replaces the decoded sender number in the same field, so senderNumber may hold either a number
 * or an address. Latitude and longitude are set only by the constructor and setters.
 */
package pritenia.comms.sbd;

import java.util.Map;

import pritenia.comms.messagepack.M2MField;
import pritenia.comms.messagepack.M2MMessageType;
import pritenia.core.ByteUtils;
import pritenia.core.L;

public class SMSEmailMT
{
    private static final String TAG = SMSEmailMT.class.getSimpleName();

    private String messageText;
    private String senderNumber;
    private String destinationNumber;
    private long latitude;
    private long longitude;
    private long timestamp;
    private String appId;

    public SMSEmailMT()
    {
    }

    public SMSEmailMT(String messageText, String senderNumber, String destinationNumber, long latitude, long longitude, long timestamp)
    {
        this.messageText = messageText;
        this.senderNumber = senderNumber;
        this.destinationNumber = destinationNumber;
        this.latitude = latitude;
        this.longitude = longitude;
        this.timestamp = timestamp;
    }

    /**
     * Returns false with the fields unchanged when the type differs, and true otherwise. The type
     * entry must be a present Integer and the timestamp a present Long, since the casts throw on
     * anything else.
     */
    public boolean fromMap(Map<Integer, Object> map)
    {
        if ((int)map.get(M2MField.MESSAGE_TYPE_SBD) == M2MMessageType.SMSEMAILMESSAGE_MT)
        {
            messageText = (String)map.get(M2MField.MESSAGETEXT);
            senderNumber = ByteUtils.bcdToPhoneNumber((byte[])map.get(M2MField.SENDER_NUMBER));
            // The destination is optional: without its key the field keeps its earlier value.
            if(map.containsKey(M2MField.DESTINATION_NUMBERS)) destinationNumber = ByteUtils.bcdToPhoneNumber((byte[])map.get(M2MField.DESTINATION_NUMBERS));
            // Runs after the number decode, so the email wins when both keys exist; e.g. a map
            // with both a sender number and a sender email leaves the email in senderNumber.
            if(map.containsKey(M2MField.SENDER_EMAIL)) senderNumber = (String)map.get(M2MField.SENDER_EMAIL);
            appId = ByteUtils.bcdToPhoneNumber((byte[])map.get(M2MField.APPID));
            timestamp = (long)map.get(M2MField.TIMESTAMP_MESSAGE);
            L.i(TAG,"Message Text: "+messageText);
            L.i(TAG,"completed");
        }
        else
        {
            L.e(TAG,"Failed to process map, invalid data: "+map.toString());
            return false;
        }

        return true;
    }

    public String getMessageText()
    {
        return messageText;
    }

    public void setMessageText(String messageText)
    {
        this.messageText = messageText;
    }

    public String getSenderNumber()
    {
        return senderNumber;
    }

    public void setSenderNumber(String senderNumber)
    {
        this.senderNumber = senderNumber;
    }

    public String getDestinationNumber()
    {
        return destinationNumber;
    }

    public void setDestinationNumber(String destinationNumber)
    {
        this.destinationNumber = destinationNumber;
    }

    public long getLatitude()
    {
        return latitude;
    }

    public void setLatitude(long latitude)
    {
        this.latitude = latitude;
    }

    public long getLongitude()
    {
        return longitude;
    }

    public void setLongitude(long longitude)
    {
        this.longitude = longitude;
    }

    public long getTimestamp()
    {
        return timestamp;
    }

    public void setTimestamp(long timestamp)
    {
        this.timestamp = timestamp;
    }

    public String getAppId()
    {
        return appId;
    }

    public void setAppId(String appId)
    {
        this.appId = appId;
    }
}
