/*
 * Carries an app-to-app message in both directions of the field-map form: toMap builds an outgoing
 * map from the fields, and fromMap fills the fields back from such a map. Phone numbers are kept
 * as strings and converted with ByteUtils on each side. Latitude, longitude and the two fragment
 * counters are optional and appear in the map only when non-null. fromMap does not check the
 * message type; it copies whatever type the map holds.
 */
package pritenia.comms.sbd;

import java.util.HashMap;
import java.util.Map;

import pritenia.comms.messagepack.M2MField;
import pritenia.core.ByteUtils;

public class AppToAppMO
{
    private static final String TAG = "AppToAppMO";

    private int messageType;
    private String messageText;
    private String destinationNumber;
    private long timestamp;
    private String senderNumber;
    /**
     * Boxed so that null can mean absent: toMap skips null coordinates and fragment values instead
     * of writing them, and fromMap sets them only when their keys exist.
     */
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

    public Map<Integer, Object> toMap()
    {
        Map<Integer, Object> map = new HashMap();

        // The type is written exactly as the caller set it, with no check against any known value.
        map.put(M2MField.MESSAGE_TYPE_SBD,messageType);

        if(latitude != null) map.put(M2MField.LATITUDE, latitude);
        if(longitude != null) map.put(M2MField.LONGITUDE, longitude);

        // Text and timestamp are written unconditionally, so a null text becomes a key with a null
        // value, not a missing key.
        map.put(M2MField.MESSAGETEXT, messageText);
        map.put(M2MField.DESTINATION_NUMBERS, ByteUtils.phoneNumberToBCD(destinationNumber));
        map.put(M2MField.TIMESTAMP_MESSAGE, timestamp);
        map.put(M2MField.SENDER_NUMBER, ByteUtils.phoneNumberToBCD(senderNumber));

        if(fragmentNumber != null) map.put(M2MField.FRAGMENT_NUMBER, fragmentNumber);
        if(fragmentTotal != null) map.put(M2MField.FRAGMENT_TOTAL, fragmentTotal);

        return map;
    }

    /**
     * Always returns true, so bad input shows up only as an exception. The type and fragment
     * entries must be present Integers where read, coordinates may be any Number, and a present
     * timestamp must be a Long.
     */
    public boolean fromMap(Map<Integer, Object> map)
    {
        messageType = (int)map.get(M2MField.MESSAGE_TYPE_SBD);

        if(map.containsKey(M2MField.LATITUDE)) latitude = ((Number)map.get(M2MField.LATITUDE)).floatValue();
        if(map.containsKey(M2MField.LONGITUDE)) longitude = ((Number)map.get(M2MField.LONGITUDE)).floatValue();

        messageText = (String)map.get(M2MField.MESSAGETEXT);
        destinationNumber = ByteUtils.bcdToPhoneNumber((byte[])map.get(M2MField.DESTINATION_NUMBERS));
        // A missing timestamp falls back to the current clock time, so a map without one still
        // yields a value. A present one is cast straight to long, so an Integer there throws
        // ClassCastException.
        if(map.containsKey(M2MField.TIMESTAMP_MESSAGE)) {
            timestamp = (long) map.get(M2MField.TIMESTAMP_MESSAGE);
        }
        else
        {
            timestamp = System.currentTimeMillis();
        }

        senderNumber = ByteUtils.bcdToPhoneNumber((byte[])map.get(M2MField.SENDER_NUMBER));

        // Keys absent from the map leave the matching fields as they were, so a reused instance
        // keeps earlier fragment or coordinate values.
        if(map.containsKey(M2MField.FRAGMENT_NUMBER)) fragmentNumber = (int)map.get(M2MField.FRAGMENT_NUMBER);
        if(map.containsKey(M2MField.FRAGMENT_TOTAL)) fragmentTotal = (int)map.get(M2MField.FRAGMENT_TOTAL);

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
