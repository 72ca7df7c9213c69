/*
 * Builds a signup payload of phone number, display name, push notification token, verification
 * code and an optional device id, which Gson sends under the annotated keys. Both argument
 * constructors hard-code the phone type to "android". The no-argument constructor leaves every
 * field null for Gson or the setters to fill.
 */
package pritenia.rest.service.model;

import com.google.gson.annotations.SerializedName;

public class ZoleoSignupRequest {
    @SerializedName("PhoneNumber")
    private String phone;

    @SerializedName("FriendlyName")
    private String friendlyName;

    /**
     * The field fcmToken is sent as "NotificationToken"; rename only the Java field, never the
     * annotation value, to keep the wire format.
     */
    @SerializedName("NotificationToken")
    private String fcmToken;

    @SerializedName("PhoneType")
    private String phoneType;

    @SerializedName("Code")
    private String verificationCode;

    @SerializedName("DeviceId")
    private String deviceId;

    public ZoleoSignupRequest(){

    }

    /**
     * This form leaves deviceId null, and Gson by default omits null fields from its output, so
     * the key is absent from the request.
     */
    public ZoleoSignupRequest(String phone, String friendlyName, String fcmToken, String verificationCode) {
        this.phone = phone;
        this.phoneType = "android";
        this.fcmToken = fcmToken;
        this.friendlyName = friendlyName;
        this.verificationCode = verificationCode;
    }

    public ZoleoSignupRequest(String phone, String friendlyName, String fcmToken, String verificationCode, String deviceId) {
        this.phone = phone;
        this.phoneType = "android";
        this.fcmToken = fcmToken;
        this.friendlyName = friendlyName;
        this.verificationCode = verificationCode;
        this.deviceId = deviceId;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    public void setFriendlyName(String friendlyName) {
        this.friendlyName = friendlyName;
    }

    public String getPhoneType() {
        return phoneType;
    }

    public void setPhoneType(String phoneType) {
        this.phoneType = phoneType;
    }

    public String getFcmToken() {
        return fcmToken;
    }

    public void setFcmToken(String fcmToken) {
        this.fcmToken = fcmToken;
    }

    public String getVerificationCode() {
        return verificationCode;
    }

    public void setVerificationCode(String verificationCode) {
        this.verificationCode = verificationCode;
    }

    /**
     * Prints only the phone number and friendly name; the token, verification code and device id
     * are left out.
     */
    public String toString() {
        return "phone:\t" + phone + "\n" + "friendlyName:\t" + friendlyName;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }
}
