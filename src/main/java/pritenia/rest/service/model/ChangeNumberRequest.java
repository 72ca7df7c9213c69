package pritenia.rest.service.model;

import com.google.gson.annotations.SerializedName;

/**
 * Asks for a verification code to move the account of deviceId to a new phone number. It goes to
 * zoleosignup like ZoleoSignupRequest, with the same keys: a device id and no code is what marks
 * it as a change of number.
 */
public class ChangeNumberRequest {
    @SerializedName("DeviceId")
    private String deviceId;

    @SerializedName("PhoneNumber")
    private String phone;

    public ChangeNumberRequest(String deviceId, String phone) {
        this.deviceId = deviceId;
        this.phone = phone;
    }
}
