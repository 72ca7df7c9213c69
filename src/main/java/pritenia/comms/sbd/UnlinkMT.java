package pritenia.comms.sbd;

import java.util.Map;

import pritenia.comms.messagepack.M2MField;
import pritenia.comms.messagepack.M2MMessageType;
import pritenia.core.ByteUtils;
import pritenia.core.L;

/**
 * Mobile Terminated (MT) message processor for app unlink responses
 */
public class UnlinkMT {
    private static final String TAG = UnlinkMT.class.getSimpleName();
    private String appId;

    /**
     * Constructor
     */
    public UnlinkMT() { }

    /**
     * Constructor
     * @param appId app id
     */
    public UnlinkMT(String appId) {
        this.appId = appId;
    }


    /**
     * parse the object from the map
     * @param data map with data
     */
    public boolean fromMap(Map<Integer, Object> data) {
        boolean retVal = false;
        // Returns true only for message type 81. A missing key 41 throws on unboxing rather than
        // returning false.
        if ((int)data.get(M2MField.MESSAGE_TYPE_SBD) == M2MMessageType.UNLINK_MT) {
            appId = ByteUtils.bcdToPhoneNumber((byte[])data.get(M2MField.APPID));
            retVal = true;
        } else {
            // The app id is left unchanged when false is returned.
            L.e(TAG, "Failed to process map, invalid data: " + data.toString());
        }

        return retVal;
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
     * @param appId app id
     */
    public void setAppId(String appId) {
        this.appId = appId;
    }
}
