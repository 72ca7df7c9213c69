/*
 * Adds device firmware, hardware, IMEI and application version strings plus a UTC report time to
 * the inherited message metadata. Because it extends MessageProperties, one JSON object can fill
 * both sets of keys in a single instance.
 */
package pritenia.rest.service.model;

import com.google.gson.annotations.SerializedName;

public class VersionReportProperties extends MessageProperties {
    @SerializedName("DeviceFirmwareRevision")
    private String deviceFirmwareRevision;

    @SerializedName("DeviceHardwareRevision")
    private String deviceHardwareRevision;

    @SerializedName("DeviceIMEI")
    private String deviceIMEI;

    @SerializedName("ApplicationVersion")
    private String applicationVersion;

    /**
     * This UTC text and the inherited epoch timestamp are separate values; neither is derived from
     * the other here.
     */
    @SerializedName("RevisionReportDateTimeUTC")
    private String revisionReportDateTimeUTC;

    public VersionReportProperties() {

    }

    /**
     * Of the parent's fields only timestamp is filled, through setTimestamp because the parent
     * field is private; the implicit super() leaves the other inherited fields null.
     */
    public VersionReportProperties(String deviceFirmwareRevision, String deviceHardwareRevision, String deviceIMEI, String applicationVersion, String revisionReportDateTimeUTC, String timestamp) {
        this.deviceFirmwareRevision = deviceFirmwareRevision;
        this.deviceHardwareRevision = deviceHardwareRevision;
        this.deviceIMEI = deviceIMEI;
        this.applicationVersion = applicationVersion;
        this.revisionReportDateTimeUTC = revisionReportDateTimeUTC;
        this.setTimestamp(timestamp);
    }

    public String getDeviceFirmwareRevision() {
        return deviceFirmwareRevision;
    }

    public void setDeviceFirmwareRevision(String deviceFirmwareRevision) {
        this.deviceFirmwareRevision = deviceFirmwareRevision;
    }

    public String getDeviceHardwareRevision() {
        return deviceHardwareRevision;
    }

    public void setDeviceHardwareRevision(String deviceHardwareRevision) {
        this.deviceHardwareRevision = deviceHardwareRevision;
    }

    public String getDeviceIMEI() {
        return deviceIMEI;
    }

    public void setDeviceIMEI(String deviceIMEI) {
        this.deviceIMEI = deviceIMEI;
    }

    public String getApplicationVersion() {
        return applicationVersion;
    }

    public void setApplicationVersion(String applicationVersion) {
        this.applicationVersion = applicationVersion;
    }

    public String getRevisionReportDateTimeUTC() {
        return revisionReportDateTimeUTC;
    }

    public void setRevisionReportDateTimeUTC(String revisionReportDateTimeUTC) {
        this.revisionReportDateTimeUTC = revisionReportDateTimeUTC;
    }

    /**
     * Overrides the parent's toString and prints only the version fields, so inherited values such
     * as sender or timestamp do not appear.
     */
    public String toString() {
        return "deviceFirmwareRevision:\t" + deviceFirmwareRevision + "\n" + "deviceHardwareRevision:\t" + deviceHardwareRevision + "\n" + "deviceIMEI:\t" + deviceIMEI + "\n" + "applicationVersion:\t" + applicationVersion + "\n" + "RevisionReportDateTimeUTC:\t" + revisionReportDateTimeUTC;
    }
}
