package pritenia.comms.sbd;

import java.util.HashMap;
import java.util.Map;

import pritenia.comms.messagepack.M2MField;
import pritenia.comms.messagepack.M2MMessageType;
import pritenia.core.ByteUtils;

/**
 * Mobile Originated (MO) message processor for app unlink requests
 */
public class UnlinkMO {
    private static final String TAG = UnlinkMO.class.getSimpleName();
    private String appId;

    /**
     * Constructor
     */
    public UnlinkMO() { }

    /**
     * Constructor
     * @param appId String representing the remote app
     */
    public UnlinkMO(String appId) { this.appId = appId; }

    /**
     * convert the object to a map
     * @return map
     */
    public Map<Integer, Object> toMap() {
        // The app id is packed with the same BCD routine used for phone numbers. UnlinkMT reads it
        // back from key 67 with bcdToPhoneNumber, so both sides must agree on that form.
        Map<Integer, Object> data = new HashMap<Integer, Object>();

        // Message Type
        data.put(M2MField.MESSAGE_TYPE_SBD, M2MMessageType.UNLINK_MO);

        // App ID Value
        data.put(M2MField.APPID, ByteUtils.phoneNumberToBCD(appId));

        return data;
    }


    /**
     * get the app id
     * @return app id
     */
    public String getAppId() {
        return appId;
    }

    /**
     * set the app id
     * @param appId app id to unlink
     */
    public void setAppId(String appId) {
        this.appId = appId;
    }
}
