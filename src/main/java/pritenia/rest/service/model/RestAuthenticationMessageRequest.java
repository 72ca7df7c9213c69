/*
 * Carries an encrypted device payload, its initialisation vector and a protocol version as
 * strings, which Gson writes and reads under the annotated keys.
 */
package pritenia.rest.service.model;

import com.google.gson.annotations.SerializedName;

public class RestAuthenticationMessageRequest {
    @SerializedName("DeviceEncryptedPayload")
    private String deviceEncryptedPayload;

    /**
     * The field iv travels as "InitialisationVector"; this class treats the payload and the vector
     * only as opaque text.
     */
    @SerializedName("InitialisationVector")
    private String iv;

    @SerializedName("ProtocolVersion")
    private String protocolVersion;

    public RestAuthenticationMessageRequest() {

    }

    public RestAuthenticationMessageRequest(String deviceEncryptedPayload, String iv, String protocolVersion) {
        this.deviceEncryptedPayload = deviceEncryptedPayload;
        this.iv = iv;
        this.protocolVersion = protocolVersion;
    }

    public String getDeviceEncryptedPayload() {
        return deviceEncryptedPayload;
    }

    public void setDeviceEncryptedPayload(String deviceEncryptedPayload) {
        this.deviceEncryptedPayload = deviceEncryptedPayload;
    }

    public String getIv() {
        return iv;
    }

    public void setIv(String iv) {
        this.iv = iv;
    }

    public String getProtocolVersion() {
        return protocolVersion;
    }

    public void setProtocolVersion(String protocolVersion) {
        this.protocolVersion = protocolVersion;
    }

    /**
     * Prints only the payload, not the vector or the protocol version.
     */
    public String toString() {
        return "deviceEncryptedPayload:\t" + deviceEncryptedPayload;
    }
}
