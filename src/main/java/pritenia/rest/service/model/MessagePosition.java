package pritenia.rest.service.model;

import com.google.gson.annotations.SerializedName;

/**
 * Where a message was sent from, in decimal degrees. MOMessageRequest sends it as "Position" and
 * MOMessageListResponse reads it back.
 */
public class MessagePosition {
    @SerializedName("Latitude")
    private Float latitude;

    @SerializedName("Longitude")
    private Float longitude;

    public MessagePosition(Float latitude, Float longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public Float getLatitude() {
        return latitude;
    }

    public Float getLongitude() {
        return longitude;
    }
}
