/*
 * Response event for SMS verification, typed with DeviceAndAPIKeyResponse, that also carries a
 * device id and an API key as public fields.
 */
package pritenia.rest.service.event;

import pritenia.rest.core.base.BaseResponseEvent;
import pritenia.rest.service.model.DeviceAndAPIKeyResponse;

public class SMSVerificationResponseEvent extends BaseResponseEvent<DeviceAndAPIKeyResponse> {
    public String DeviceId;
    public String ApiKey;

    /**
     * The no-argument form leaves both DeviceId and ApiKey null until the setters run.
     */
    public SMSVerificationResponseEvent() {
    }

    public SMSVerificationResponseEvent(String deviceId, String apiKey) {
        DeviceId = deviceId;
        ApiKey = apiKey;
    }

    public String getDeviceId() {
        return DeviceId;
    }

    public void setDeviceId(String deviceId) {
        DeviceId = deviceId;
    }

    public String getApiKey() {
        return ApiKey;
    }

    public void setApiKey(String apiKey) {
        ApiKey = apiKey;
    }
}
