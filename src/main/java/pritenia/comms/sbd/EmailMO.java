package pritenia.comms.sbd;

import java.util.HashMap;
import java.util.Map;

import pritenia.comms.messagepack.M2MField;
import pritenia.comms.messagepack.M2MMessageType;

public class EmailMO
{
    private static final String TAG = "EmailMO";

    private String messageText;
    private String destinationEmail;
    private long timestamp;

    public EmailMO()
    {
    }

    public EmailMO(String messageText, String destinationEmail, long timestamp)
    {
        this.messageText = messageText;
        this.destinationEmail = destinationEmail;
        this.timestamp = timestamp;
    }

    /**
     * Writes type 6 with the text at key 42, the recipient at 70 and the timestamp at 85. No
     * phone-number keys are written, so nothing passes through the BCD encoder, and a null text or
     * address is stored as null.
     */
    public Map<Integer, Object> toMap()
    {
        Map<Integer, Object> map = new HashMap();

        map.put(M2MField.MESSAGE_TYPE_SBD, M2MMessageType.SMSEMAILMESSAGE_MO);
        map.put(M2MField.MESSAGETEXT, messageText);
        map.put(M2MField.DESTINATION_EMAIL, destinationEmail);
        map.put(M2MField.TIMESTAMP_MESSAGE, timestamp);

        return map;
    }

    public String getMessageText()
    {
        return messageText;
    }

    public void setMessageText(String messageText)
    {
        this.messageText = messageText;
    }

    public String getDestinationEmail()
    {
        return destinationEmail;
    }

    public void setDestinationEmail(String destinationEmail)
    {
        this.destinationEmail = destinationEmail;
    }

    public long getTimestamp()
    {
        return timestamp;
    }

    public void setTimestamp(long timestamp)
    {
        this.timestamp = timestamp;
    }
}
