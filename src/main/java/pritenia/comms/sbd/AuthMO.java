package pritenia.comms.sbd;

import java.util.HashMap;
import java.util.Map;

import pritenia.core.ByteUtils;

public class AuthMO
{
    private static final String TAG = "AuthMO";

    private String deviceId;
    private String senderNumber;

    public AuthMO()
    {
    }

    public AuthMO(String deviceId, String senderNumber)
    {
        this.deviceId = deviceId;
        this.senderNumber = senderNumber;
    }

    /**
     * Key 85 is stamped with the current time on each call and is not held in the object, so two
     * calls give different maps. Key 117 is always 0 and key 41 always 3.
     */
    public Map<Integer, Object> toMap()
    {
        Map map = new HashMap();

        map.put(41, 3);
        map.put(84, deviceId);
        map.put(64, ByteUtils.phoneNumberToBCD(senderNumber));
        map.put(117, 0);
        map.put(85, System.currentTimeMillis());

        return map;
    }

    public String getSenderNumber()
    {
        return senderNumber;
    }

    public void setSenderNumber(String senderNumber)
    {
        this.senderNumber = senderNumber;
    }

    public String getDeviceId()
    {
        return deviceId;
    }

    public void setDeviceId(String deviceId)
    {
        this.deviceId = deviceId;
    }

}
