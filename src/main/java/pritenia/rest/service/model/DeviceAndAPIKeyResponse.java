package pritenia.rest.service.model;

import com.google.gson.annotations.SerializedName;

/**
 * Returned once a phone number is verified: the account's device id and the api key that
 * authorizes its later requests.
 */
public class DeviceAndAPIKeyResponse {
    @SerializedName("DeviceId")
    private String deviceId;

    @SerializedName("ApiKey")
    private String apiKey;

    public DeviceAndAPIKeyResponse(String deviceId, String apiKey) {
        this.deviceId = deviceId;
        this.apiKey = apiKey;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getApiKey() {
        return apiKey;
    }
}
