/*
 * Decodes a conversation receipt from a field map. fromMap checks the message-type entry and, only
 * on a match, fills the two phone numbers, the timestamp and the result code, which callers then
 * read through the getters. The constructor and setters let the same object be built by hand.
 */
package pritenia.comms.sbd;

import java.util.Map;

import pritenia.comms.messagepack.M2MField;
import pritenia.comms.messagepack.M2MMessageType;
import pritenia.core.ByteUtils;
import pritenia.core.L;

public class AppToAppConversationReceiptMT
{
    private static final String TAG = AppToAppConversationReceiptMT.class.getSimpleName();

    private String senderNumber;
    private String destinationNumber;
    private long timestamp;
    private int code;

    public AppToAppConversationReceiptMT()
    {
    }

    public AppToAppConversationReceiptMT(String senderNumber, String destinationNumber, long timestamp, int code)
    {
        this.senderNumber = senderNumber;
        this.destinationNumber = destinationNumber;
        this.timestamp = timestamp;
        this.code = code;
    }

    /**
     * Returns true after filling the fields, or false with the fields untouched when the type
     * differs; on a mismatch L.e gets the map's text. The type entry must be a present Integer,
     * since the unboxing cast throws NullPointerException on null and ClassCastException on
     * another type.
     */
    public boolean fromMap(Map<Integer, Object> map)
    {
        if ((int)map.get(M2MField.MESSAGE_TYPE_SBD) == M2MMessageType.APP2APP_CONVERSATION_RECEIPT_MT)
        {
            // Read through Number so the timestamp may arrive in any numeric width, e.g. an
            // Integer 1000 becomes 1000L; the result code below, by contrast, must be an Integer.
            timestamp = ((Number)map.get(M2MField.TIMESTAMP_MESSAGE)).longValue();
            senderNumber = ByteUtils.bcdToPhoneNumber((byte[]) map.get(M2MField.SENDER_NUMBER));
            destinationNumber = ByteUtils.bcdToPhoneNumber((byte[]) map.get(M2MField.DESTINATION_NUMBERS));
            code = (int)map.get(M2MField.SUCCESS_OR_FAIL);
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

    public int getCode()
    {
        return code;
    }

    public void setCode(int code)
    {
        this.code = code;
    }

}
