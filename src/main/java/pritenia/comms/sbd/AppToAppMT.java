/*
 * Decodes an incoming app-to-app message from a field map. fromMap checks the message-type entry
 * first and, on a match, fills text, sender, destination, app id and timestamp, plus segment
 * counters and coordinates when their keys are present; callers then read these through the
 * getters. The constructor and setters set the same fields directly, though appId is reachable
 * only through its setter.
 */
package pritenia.comms.sbd;

import java.util.Map;

import pritenia.comms.messagepack.M2MField;
import pritenia.comms.messagepack.M2MMessageType;
import pritenia.core.ByteUtils;
import pritenia.core.L;

public class AppToAppMT
{
    private static final String TAG = AppToAppMT.class.getSimpleName();

    private String messageText;
    private String senderNumber;
    private String destinationNumber;
    /**
     * Boxed so a missing key leaves them null, which lets callers tell absent coordinates and
     * segments apart from zero.
     */
    private Float latitude;
    private Float longitude;
    private long timestamp;
    private String appId;
    private Integer segmentNumber;
    private Integer totalSegments;

    public AppToAppMT()
    {
    }

    public AppToAppMT(String messageText, String senderNumber, String destinationNumber, Float latitude, Float longitude, long timestamp, Integer segmentNumber, Integer totalSegments)
    {
        this.messageText = messageText;
        this.senderNumber = senderNumber;
        this.destinationNumber = destinationNumber;
        this.latitude = latitude;
        this.longitude = longitude;
        this.timestamp = timestamp;
        this.segmentNumber = segmentNumber;
        this.totalSegments = totalSegments;
    }

    /**
     * Returns false with no field changed when the type differs, and true otherwise. The type
     * entry must be a present Integer and the timestamp a present Long, or the casts throw;
     * coordinates are read through Number, so any numeric type works.
     */
    public boolean fromMap(Map<Integer, Object> map)
    {
        if ((int)map.get(M2MField.MESSAGE_TYPE_SBD) == M2MMessageType.APP2APPMESSAGE_MT)
        {
            messageText = (String)map.get(M2MField.MESSAGETEXT);
            senderNumber = ByteUtils.bcdToPhoneNumber((byte[])map.get(M2MField.SENDER_NUMBER));
            destinationNumber = ByteUtils.bcdToPhoneNumber((byte[])map.get(M2MField.DESTINATION_NUMBERS));
            // The app id goes through the same ByteUtils decoder as the phone numbers, so it is
            // stored in the same string form.
            appId = ByteUtils.bcdToPhoneNumber((byte[])map.get(M2MField.APPID));
            timestamp = (long)map.get(M2MField.TIMESTAMP_MESSAGE);
            // The map's fragment keys fill the segment fields; when those keys are absent, earlier
            // values stay in place.
            if(map.containsKey(M2MField.FRAGMENT_NUMBER)) segmentNumber = (int)map.get(M2MField.FRAGMENT_NUMBER);
            if(map.containsKey(M2MField.FRAGMENT_TOTAL)) totalSegments = (int)map.get(M2MField.FRAGMENT_TOTAL);
            if(map.containsKey(M2MField.LATITUDE)) latitude = ((Number)map.get(M2MField.LATITUDE)).floatValue();
            if(map.containsKey(M2MField.LONGITUDE)) longitude = ((Number)map.get(M2MField.LONGITUDE)).floatValue();
            // Passes the text with its part counters to L.i, e.g. "[Part 2/3]"; for a message with
            // no fragment keys both counters print as null.
            L.i(TAG,"Message Text [Part "+segmentNumber+"/"+totalSegments+"] : "+messageText);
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

    public Integer getSegmentNumber()
    {
        return segmentNumber;
    }

    public void setSegmentNumber(Integer segmentNumber)
    {
        this.segmentNumber = segmentNumber;
    }

    public Integer getTotalSegments()
    {
        return totalSegments;
    }

    public void setTotalSegments(Integer totalSegments)
    {
        this.totalSegments = totalSegments;
    }
}
