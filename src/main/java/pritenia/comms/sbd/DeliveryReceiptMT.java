/*
 * Decodes a delivery receipt from a field map. fromMap checks the message type and, on a match,
 * fills sender, destination and timestamp for the getters.
 */
package pritenia.comms.sbd;

import java.util.Map;

import pritenia.comms.messagepack.M2MField;
import pritenia.comms.messagepack.M2MMessageType;
import pritenia.core.ByteUtils;
import pritenia.core.L;

public class DeliveryReceiptMT
{
    private static final String TAG = DeliveryReceiptMT.class.getSimpleName();

    private String senderNumber;
    private String destinationNumber;
    private long timestamp;

    public DeliveryReceiptMT()
    {
    }

    public DeliveryReceiptMT(String senderNumber, String destinationNumber, long timestamp)
    {
        this.senderNumber = senderNumber;
        this.destinationNumber = destinationNumber;
        this.timestamp = timestamp;
    }

    /**
     * Returns true after filling the fields, or false after passing the map's text to L.e, with
     * the fields unchanged. The type entry must be a present Integer, or the unboxing cast throws.
     */
    public boolean fromMap(Map<Integer, Object> map)
    {
        if ((int)map.get(M2MField.MESSAGE_TYPE_SBD) == M2MMessageType.DELIVERY_RECEIPT_MT)
        {
            // Read through Number so both an Integer and a Long timestamp work; a missing key
            // throws NullPointerException.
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
