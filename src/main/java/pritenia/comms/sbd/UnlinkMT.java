package pritenia.comms.sbd;

import java.util.Map;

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
        if ((int)data.get(41) == 81) {
            appId = ByteUtils.bcdToPhoneNumber((byte[])data.get(67));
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
