package pritenia.comms.sbd;

import java.util.HashMap;
import java.util.Map;

import pritenia.core.ByteUtils;

public class AppToAppMO
{
    private static final String TAG = "AppToAppMO";

    private int messageType;
    private String messageText;
    private String destinationNumber;
    private long timestamp;
    private String senderNumber;
    private Float latitude;
    private Float longitude;
    private Integer fragmentNumber;
    private Integer fragmentTotal;

    public AppToAppMO()
    {
    }

    public AppToAppMO(int messageType, String messageText, String senderNumber, String destinationNumber, long timestamp, Float latitude, Float longitude, Integer fragmentNumber, Integer fragmentTotal)
    {
        this.messageType = messageType;
        this.messageText = messageText;
        this.destinationNumber = destinationNumber;
        this.timestamp = timestamp;
        this.senderNumber = senderNumber;
        this.latitude = latitude;
        this.longitude = longitude;
        this.fragmentNumber = fragmentNumber;
        this.fragmentTotal = fragmentTotal;
    }

    /**
     * Fixed keys are always written. Keys 6, 7, 81 and 82 appear only when the field is non-null,
     * so readers must check containsKey before reading them.
     */
    public Map<Integer, Object> toMap()
    {
        Map<Integer, Object> map = new HashMap();

        // The type comes from the field, not a constant, while each MT decoder expects one fixed
        // value.
        map.put(41,messageType);

        if(latitude != null) map.put(6, latitude);
        if(longitude != null) map.put(7, longitude);

        map.put(42, messageText);
        map.put(65, ByteUtils.phoneNumberToBCD(destinationNumber));
        map.put(85, timestamp);
        map.put(64, ByteUtils.phoneNumberToBCD(senderNumber));

        if(fragmentNumber != null) map.put(81, fragmentNumber);
        if(fragmentTotal != null) map.put(82, fragmentTotal);

        return map;
    }

    /**
     * There is no message-type check, and it always returns true, so bad input throws instead.
     * Optional keys absent from the map keep the object's existing values, so reusing an instance
     * can carry stale coordinates or fragment numbers.
     */
    public boolean fromMap(Map<Integer, Object> map)
    {
        messageType = (int)map.get(41);

        if(map.containsKey(6)) latitude = ((Number)map.get(6)).floatValue();
        if(map.containsKey(7)) longitude = ((Number)map.get(7)).floatValue();

        messageText = (String)map.get(42);
        destinationNumber = ByteUtils.bcdToPhoneNumber((byte[])map.get(65));
        if(map.containsKey(85)) {
            // This must be a Long. An Integer throws ClassCastException, even though the receipt
            // decoders read key 85 through Number.
            timestamp = (long) map.get(85);
        }
        else
        {
            // A map without key 85 gets the local decode time rather than zero.
            timestamp = System.currentTimeMillis();
        }

        senderNumber = ByteUtils.bcdToPhoneNumber((byte[])map.get(64));

        if(map.containsKey(81)) fragmentNumber = (int)map.get(81);
        if(map.containsKey(82)) fragmentTotal = (int)map.get(82);

        return true;
    }

    public Float getLatitude()
    {
        return latitude;
    }

    public void setLatitude(Float latitude)
    {
        this.latitude = latitude;
    }

    public Float getLongitude()
    {
        return longitude;
    }

    public void setLongitude(Float longitude)
    {
        this.longitude = longitude;
    }

    public String getMessageText()
    {
        return messageText;
    }

    public void setMessageText(String messageText)
    {
        this.messageText = messageText;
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

    public String getSenderNumber()
    {
        return senderNumber;
    }

    public void setSenderNumber(String senderNumber)
    {
        this.senderNumber = senderNumber;
    }

    public Integer getFragmentNumber()
    {
        return fragmentNumber;
    }

    public void setFragmentNumber(Integer fragmentNumber)
    {
        this.fragmentNumber = fragmentNumber;
    }

    public Integer getFragmentTotal()
    {
        return fragmentTotal;
    }

    public void setFragmentTotal(Integer fragmentTotal)
    {
        this.fragmentTotal = fragmentTotal;
    }

    public int getMessageType()
    {
        return messageType;
    }

    public void setMessageType(int messageType)
    {
        this.messageType = messageType;
    }
}
