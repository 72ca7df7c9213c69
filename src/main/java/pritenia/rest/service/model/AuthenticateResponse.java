package pritenia.rest.service.model;

import com.google.gson.annotations.SerializedName;

/**
 * The backend's answer to the device's encrypted auth data. The IV and payload are Base64 text
 * for the device to decrypt; code 0 means the link was accepted, any other value is one of the
 * AuthResponseCode failures and comes with empty IV and payload.
 */
public class AuthenticateResponse {
    @SerializedName("InitialisationVector")
    private String iv;

    @SerializedName("EncryptedPayload")
    private String encryptedPayload;

    @SerializedName("Code")
    private int code;

    public AuthenticateResponse(String iv, String encryptedPayload, int code) {
        this.iv = iv;
        this.encryptedPayload = encryptedPayload;
        this.code = code;
    }

    public String getIv() {
        return iv;
    }

    public String getEncryptedPayload() {
        return encryptedPayload;
    }

    public int getCode() {
        return code;
    }
}
