/*
 * Builds the authentication request map from a device id and a sender number. Only toMap turns
 * state into output; the other members are plain accessors.
 */
package pritenia.comms.sbd;

import java.util.HashMap;
import java.util.Map;

import pritenia.comms.messagepack.M2MField;
import pritenia.comms.messagepack.M2MMessageType;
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
     * The type, the protocol version and the timestamp are fixed inside this method, the timestamp
     * from the current clock, so two calls give different maps. The sender number is converted
     * with ByteUtils.
     */
    public Map<Integer, Object> toMap()
    {
        Map map = new HashMap();

        map.put(M2MField.MESSAGE_TYPE_SBD, M2MMessageType.AUTH_MO);
        map.put(M2MField.DEVICE_ID, deviceId);
        map.put(M2MField.SENDER_NUMBER, ByteUtils.phoneNumberToBCD(senderNumber));
        map.put(M2MField.PROTOCOL_VERSION, Protocol.PROTOCOL_VERSION);
        map.put(M2MField.TIMESTAMP_MESSAGE, System.currentTimeMillis());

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
