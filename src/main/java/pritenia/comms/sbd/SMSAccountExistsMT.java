/*
 * Decodes a map of the SMS_ACCOUNT_EXISTS_MT type into sender, destination and timestamp. fromMap
 * does the type check, and the getters expose the result.
 */
package pritenia.comms.sbd;

import java.util.Map;

import pritenia.comms.messagepack.M2MField;
import pritenia.comms.messagepack.M2MMessageType;
import pritenia.core.ByteUtils;
import pritenia.core.L;

public class SMSAccountExistsMT
{
    private static final String TAG = SMSAccountExistsMT.class.getSimpleName();

    private String senderNumber;
    private String destinationNumber;
    private long timestamp;

    public SMSAccountExistsMT()
    {
    }

    public SMSAccountExistsMT(String senderNumber, String destinationNumber, long timestamp)
    {
        this.senderNumber = senderNumber;
        this.destinationNumber = destinationNumber;
        this.timestamp = timestamp;
    }

    /**
     * Gives false on a type mismatch after calling L.e with the map's text, and true once all
     * three fields are set; the fields are written only on a match.
     */
    public boolean fromMap(Map<Integer, Object> map)
    {
        if ((int)map.get(M2MField.MESSAGE_TYPE_SBD) == M2MMessageType.SMS_ACCOUNT_EXISTS_MT)
        {
            // The timestamp accepts any Number and widens to long, e.g. Integer 42 gives 42L; both
            // numbers pass through ByteUtils.bcdToPhoneNumber.
            timestamp = ((Number)map.get(M2MField.TIMESTAMP_MESSAGE)).longValue();
            senderNumber = ByteUtils.bcdToPhoneNumber((byte[]) map.get(M2MField.SENDER_NUMBER));
            destinationNumber = ByteUtils.bcdToPhoneNumber((byte[]) map.get(M2MField.DESTINATION_NUMBERS));
        }
        else
        {
            L.e(TAG,"Failed to process map, invalid data: "+map.toString());
            return false;
        }

        return true;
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

    public long getTimestamp()
    {
        return timestamp;
    }

    public void setTimestamp(long timestamp)
    {
        this.timestamp = timestamp;
    }

}
