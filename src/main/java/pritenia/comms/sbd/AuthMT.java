/*
 * Decodes the authentication response from a field map, filling the device SMS number, device
 * email, destination number and pass/fail value. Callers read the result through the getters after
 * calling fromMap.
 */
package pritenia.comms.sbd;

import java.util.Map;

import pritenia.comms.messagepack.M2MField;
import pritenia.comms.messagepack.M2MMessageType;
import pritenia.core.ByteUtils;
import pritenia.core.L;

public class AuthMT
{
    private static final String TAG = AuthMT.class.getSimpleName();

    private String deviceSMS;
    private String deviceEmail;
    private String destinationNumber;
    /**
     * Only fromMap sets this from a map; the three-argument constructor leaves it at zero.
     */
    private int successFail;

    public AuthMT()
    {
    }

    public AuthMT(String deviceSMS, String deviceEmail, String destinationNumber)
    {
        this.deviceSMS = deviceSMS;
        this.deviceEmail = deviceEmail;
        this.destinationNumber = destinationNumber;
    }

    /**
     * Returns nothing, so a caller can tell a type mismatch from success only by the unchanged
     * fields; on a mismatch L.e gets the map's text. The type and result entries must be present
     * Integers, or the unboxing casts throw.
     */
    public void fromMap(Map<Integer, Object> map)
    {
        if ((int)map.get(M2MField.MESSAGE_TYPE_SBD) == M2MMessageType.AUTH_MT)
        {
            deviceEmail = (String)map.get(M2MField.DEVICE_EMAIL);
            // Both numbers go through ByteUtils, while the email is taken as a plain string.
            deviceSMS = ByteUtils.bcdToPhoneNumber((byte[])map.get(M2MField.DEVICE_SMS));
            destinationNumber = ByteUtils.bcdToPhoneNumber((byte[])map.get(M2MField.DESTINATION_NUMBERS));
            successFail = (int)map.get(M2MField.SUCCESS_OR_FAIL);
            L.i(TAG,"successFail "+successFail+" -> deviceSMS: "+deviceSMS+", deviceEmail: "+deviceEmail+", destinationNumber: "+destinationNumber);
        }
        else
        {
            L.e(TAG,"Failed to process map, invalid data: "+map.toString());
        }

    }

    public String getDeviceSMS()
    {
        return deviceSMS;
    }

    public void setDeviceSMS(String deviceSMS)
    {
        this.deviceSMS = deviceSMS;
    }

    public String getDeviceEmail()
    {
        return deviceEmail;
    }

    public void setDeviceEmail(String deviceEmail)
    {
        this.deviceEmail = deviceEmail;
    }

    public String getDestinationNumber()
    {
        return destinationNumber;
    }

    public void setDestinationNumber(String destinationNumber)
    {
        this.destinationNumber = destinationNumber;
    }

    public int getSuccessFail()
    {
        return successFail;
    }

    public void setSuccessFail(int successFail)
    {
        this.successFail = successFail;
    }

}
