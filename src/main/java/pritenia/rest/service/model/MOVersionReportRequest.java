/*
 * Version-report form of MOMessageRequest that passes null text, position and destination to the
 * parent and supplies VersionReportProperties as its properties; toString prints only type, time
 * and properties.
 */
package pritenia.rest.service.model;

public class MOVersionReportRequest extends MOMessageRequest {
    public MOVersionReportRequest() {}

    public MOVersionReportRequest(String messageType,
                                              String dateTimeUTC,
                                              VersionReportProperties properties) {
        super(messageType, dateTimeUTC, null, null, properties, null);
    }

    @Override
    public String toString() {
        return "messageType:\t" + this.getMessageType() +
                "\ndateTimeUTC:\t" + this.getDateTimeUTC() +
                "\nproperties:\t" + (this.getProperties() == null ? "" : this.getProperties().toString());
    }
}
