/*
 * Gson-mapped model of device info: two escalation-contact arrays (SOS and check-in), three
 * strings describing a linked device, and the device's friendly name. Each field's SerializedName
 * fixes the PascalCase JSON key that Gson reads and writes, so a Java field can be renamed freely,
 * but changing an annotation value breaks the mapping. Plain getters and setters expose every
 * field, and toString gives a tab-separated dump with one field per line.
 */
package pritenia.rest.service.model;

import com.google.gson.annotations.SerializedName;

public class DeviceInfoResponse {
    /**
     * Either contact array stays null when its JSON key is absent, which is why toString checks
     * for null before reading the length.
     */
    @SerializedName("SosEscalationContacts")
    private EscalationContact[] sosEscalationContacts;

    @SerializedName("CheckInContacts")
    private EscalationContact[] checkInContacts;

    /**
     * The three linked-device strings are independent; none is checked against or derived from the
     * others.
     */
    @SerializedName("LinkedDeviceId")
    private String linkedDeviceId;

    @SerializedName("LinkedDeviceSms")
    private String linkedDeviceSms;

    @SerializedName("LinkedDeviceEmail")
    private String linkedDeviceEmail;

    @SerializedName("DeviceFriendlyName")
    private String deviceFriendlyName;

    /**
     * Stores the given references as they are; the arrays are not copied, so the caller and this
     * object share them.
     */
    public DeviceInfoResponse(EscalationContact[] sosEscalationContacts,
                              EscalationContact[] checkInContacts,
                              String linkedDeviceId,
                              String linkedDeviceSms,
                              String linkedDeviceEmail,
                              String deviceFriendlyName) {
        this.sosEscalationContacts = sosEscalationContacts;
        this.checkInContacts = checkInContacts;
        this.linkedDeviceId = linkedDeviceId;
        this.linkedDeviceSms = linkedDeviceSms;
        this.linkedDeviceEmail = linkedDeviceEmail;
        this.deviceFriendlyName = deviceFriendlyName;
    }

    public EscalationContact[] getSosEscalationContacts() {
        return sosEscalationContacts;
    }

    public void setSosEscalationContacts(EscalationContact[] sosEscalationContacts) {
        this.sosEscalationContacts = sosEscalationContacts;
    }

    public EscalationContact[] getCheckInContacts() {
        return checkInContacts;
    }

    public void setCheckInContacts(EscalationContact[] checkInContacts) {
        this.checkInContacts = checkInContacts;
    }

    public String getLinkedDeviceId() {
        return linkedDeviceId;
    }

    public void setLinkedDeviceId(String linkedDeviceId) {
        this.linkedDeviceId = linkedDeviceId;
    }

    public String getLinkedDeviceSms() {
        return linkedDeviceSms;
    }

    public void setLinkedDeviceSms(String linkedDeviceSms) {
        this.linkedDeviceSms = linkedDeviceSms;
    }

    public String getLinkedDeviceEmail() {
        return linkedDeviceEmail;
    }

    public void setLinkedDeviceEmail(String linkedDeviceEmail) {
        this.linkedDeviceEmail = linkedDeviceEmail;
    }

    public String getDeviceFriendlyName() {
        return deviceFriendlyName;
    }

    public void setDeviceFriendlyName(String deviceFriendlyName) {
        this.deviceFriendlyName = deviceFriendlyName;
    }

    @Override
    public String toString() {
        // Arrays print their length or the word null, not their contents; for example, two SOS
        // contacts and no check-in array print "SOSEscalationContacts size:" followed by a tab and
        // 2, then "CheckInContacts size:" followed by a tab and null. String fields are
        // concatenated directly, so a null string also prints as null.
        return "SOSEscalationContacts size:\t" + (sosEscalationContacts == null ? "null" : sosEscalationContacts.length) +
                "\nCheckInContacts size:\t" + (checkInContacts == null ? "null" : checkInContacts.length) +
                "\nlinkedDeviceId:\t" + linkedDeviceId +
                "\nlinkedDeviceSms:\t" + linkedDeviceSms +
                "\nlinkedDeviceEmail:\t" + linkedDeviceEmail +
                "\ndeviceFriendlyName:\t" + deviceFriendlyName;
    }
}
