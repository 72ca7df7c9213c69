/*
 * Wraps one device id that Gson serializes under "deviceId"; no getter exposes it.
 */
package pritenia.rest.service.model;

import com.google.gson.annotations.SerializedName;

public class UnlinkRequest {
    @SerializedName("deviceId")
    private String deviceId;

    public UnlinkRequest() {
    }

    public UnlinkRequest(String deviceId) {
        this.deviceId = deviceId;
    }

    public String toString() {
        return "deviceId:\t" + deviceId;
    }
}
