/*
 * Holds one message's metadata as strings under the JSON keys named in the annotations, so Gson
 * maps keys such as "SenderNumber" onto differently named fields like sender. Every value stays a
 * String, including coordinates and the epoch timestamp, so callers parse them themselves.
 * VersionReportProperties extends this class, and its constructor can reach timestamp only through
 * setTimestamp because these fields are private.
 */
package pritenia.rest.service.model;

import com.google.gson.annotations.SerializedName;

public class MessageProperties {
    @SerializedName("FragmentNumber")
    private String fragmentNumber;

    @SerializedName("TotalFragments")
    private String totalFragments;

    @SerializedName("DestinationNumber")
    private String destinations;

    @SerializedName("SenderNumber")
    private String sender;

    /**
     * Gson matches on the annotation value, not the field name, so the key text must stay exactly
     * as the payload spells it even if the field is renamed.
     */
    @SerializedName("EpochMiliseconds")
    private String timestamp;

    @SerializedName("SenderLatitude")
    private String latitude;

    @SerializedName("SenderLongitude")
    private String longitude;

    @SerializedName("DestinationEmailAddress")
    private String destinationEmailAddress;

    @SerializedName("Bearer")
    private String bearer;

    @SerializedName("SuccessFail")
    private String code;

    /**
     * Gson can use this no-argument constructor and then fill fields by reflection; keep it when
     * adding other constructors.
     */
    public MessageProperties() {

    }

    /**
     * Sets the seven core fields only; destinationEmailAddress, bearer and code stay null until
     * JSON or their setters supply them.
     */
    public MessageProperties(String fragmentNumber, String totalFragments, String destinations, String sender, String timestamp, String latitude, String longitude) {
        this.fragmentNumber = fragmentNumber;
        this.totalFragments = totalFragments;
        this.destinations = destinations;
        this.sender = sender;
        this.timestamp = timestamp;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public String getFragmentNumber() {

        return fragmentNumber;
    }

    public void setFragmentNumber(String fragmentNumber) {
        this.fragmentNumber = fragmentNumber;
    }

    public String getTotalFragments() {
        return totalFragments;
    }

    public void setTotalFragments(String totalFragments) {
        this.totalFragments = totalFragments;
    }

    public String getDestinations() {
        return destinations;
    }

    public void setDestinations(String destinations) {
        this.destinations = destinations;
    }

    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * Builds tab-separated label and value lines for the fragment, destination, sender, timestamp
     * and bearer fields; a null field prints as the text "null". Latitude, longitude, email
     * address and code are not included.
     */
    public String toString() {
        return "fragmentNumber:\t" + fragmentNumber + "\n" + "totalFragments:\t" + totalFragments + "\n" +
                "destinations:\t" + destinations + "\n" + "sender:\t" + sender + "\n" + "timestamp:\t" + timestamp
                 + "\n" + "bearer:\t" + bearer;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public String getDestinationEmailAddress() {
        return destinationEmailAddress;
    }

    public void setDestinationEmailAddress(String destinationEmailAddress) {
        this.destinationEmailAddress = destinationEmailAddress;
    }

    public String getBearer() {
        return bearer;
    }

    public void setBearer(String bearer) {
        this.bearer = bearer;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }
}
