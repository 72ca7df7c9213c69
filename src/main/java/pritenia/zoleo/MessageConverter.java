/*
 * Turns messages from the REST service and from satellite short-burst-data packets into the app's
 * MessageModel. It also reshapes a satellite weather packet into the REST weather response, so
 * both sources can be shown the same way. Each static method takes one decoded input, picks a
 * message type, transport, status and direction, and fills the MessageModel constructor by
 * position. The class keeps no state of its own; at call time it reads the app id, SMS number,
 * email and device IMEI from SettingsPrefs. Three methods tell SMS, email and operator replies
 * apart by the same rule: a counterpart with "@" is EMAIL unless it equals the fixed operator
 * address (GEOS), and anything else is SMS.
 */
package pritenia.zoleo;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Locale;

import pritenia.comms.sbd.AppToAppMO;
import pritenia.comms.sbd.AppToAppMT;
import pritenia.comms.sbd.DeliveryReceiptMT;
import pritenia.comms.sbd.SMSEmailMT;
import pritenia.comms.sbd.WeatherMT;
import pritenia.core.DateTimeUtils;
import pritenia.core.L;
import pritenia.core.MessageContact;
import pritenia.core.MessageDirection;
import pritenia.core.SettingsPrefs;
import pritenia.core.message.MessageData;
import pritenia.core.message.MessageModel;
import pritenia.core.message.MessageStatus;
import pritenia.core.message.MessageTransport;
import pritenia.core.message.MessageType;
import pritenia.rest.service.model.MOMessageListResponse;
import pritenia.rest.service.model.MTMessageListResponse;
import pritenia.rest.service.model.WeatherCurrentConditions;
import pritenia.rest.service.model.WeatherDailyForecast;
import pritenia.rest.service.model.WeatherHourlyForecast;
import pritenia.rest.service.model.WeatherResponse;

public class MessageConverter {
    private static final String TAG = MessageConverter.class.getSimpleName();

    /**
     * Builds an incoming message from one REST list entry. The timestamp is read with
     * Long.parseLong, so a null or non-numeric timestamp throws. The sender is lowercased with the
     * device locale and used as both the reply-to and the display contact, while the local app id
     * fills both own-side fields. alreadyDelivered is passed straight into the model, and the
     * status is always RECEIVED over INTERNET.
     */
    public static MessageModel convertRESTMTMessageResponseToMessageModel(Integer convertedToId,
                                                                          MTMessageListResponse currentMessage,
                                                                          boolean alreadyDelivered) {
        L.d(TAG, "convertRESTMTMessageResponseToMessageModel, sender: " + currentMessage.getSender() + ", text: " + currentMessage.getMessageText());
        // Position strings are parsed only when both are present, so a half-given position leaves
        // both coordinates null.
        Float longitude = null, latitude = null;
        if(currentMessage.getProperties().getLatitude() != null
                && currentMessage.getProperties().getLongitude() != null) {
            latitude = Float.valueOf(currentMessage.getProperties().getLatitude());
            longitude = Float.valueOf(currentMessage.getProperties().getLongitude());
        }

        int messageType = MessageType.APP2APP;
        if(currentMessage.getMessageType().equals(MessageType.REST_SMSEMAILRECEIVE)) {
            if(currentMessage.getSender().contains("@")) {
                if(currentMessage.getSender().equals("operator@sos-service.example")) {
                    messageType = MessageType.GEOS; // operator reply
                } else {
                    messageType = MessageType.EMAIL; // e-mail
                }
            } else {
                messageType = MessageType.SMS; // SMS
            }
        }

        // This check only guards the log line. Integer.valueOf still throws here if totalFragments
        // is not numeric.
        if(currentMessage.getProperties().getFragmentNumber() != null && currentMessage.getProperties().getTotalFragments() != null) {
            L.v(TAG, "REST MT Message type: " + messageType + ", fragment: "
                    + currentMessage.getProperties().getFragmentNumber() + ", totalFragments: "
                    + Integer.valueOf(currentMessage.getProperties().getTotalFragments())
                    + ", EPOCH: " + currentMessage.getProperties().getTimestamp());
        }

        // A given id is reused, so converting an entry again keeps its local id; only a null id
        // draws a new one from MessageData. Missing fragment fields default to part 1 of 1.
        return new MessageModel(convertedToId == null ? MessageData.getNextMessageId() : convertedToId,
                Long.valueOf(currentMessage.getServerMessageId()),
                Long.parseLong(currentMessage.getProperties().getTimestamp()),
                messageType,
                latitude,
                longitude,
                currentMessage.getMessageText(),
                alreadyDelivered,
                SettingsPrefs.myAppId,
                SettingsPrefs.myAppId,
                currentMessage.getSender().toLowerCase(Locale.getDefault()),
                currentMessage.getSender().toLowerCase(Locale.getDefault()),
                currentMessage.getProperties().getFragmentNumber() != null ? Integer.valueOf(currentMessage.getProperties().getFragmentNumber()) : 1,
                currentMessage.getProperties().getTotalFragments() != null ? Integer.valueOf(currentMessage.getProperties().getTotalFragments()) : 1,
                MessageTransport.INTERNET,
                MessageStatus.RECEIVED,
                SettingsPrefs.getMyZoleoAuthedIMEI(),
                null,
                MessageDirection.MT_MESSAGE);
    }

    public static MessageModel convertCheckInSBDMOMessageToMessageModel(Context context, int messageDisplayID, AppToAppMO mo) {
        L.d(TAG, "convertCheckInSBDMOMessageToMessageModel, lat: " + mo.getLatitude() + ", long: " + mo.getLongitude());
        String messageText = context.getString(R.string.checkin_text_imOK);
        if(mo.getLatitude() != null && mo.getLongitude() != null) {
            // 400/400 marks a position that could not be determined
            if(mo.getLatitude() == 400 && mo.getLongitude() == 400) {
                messageText = context.getString(R.string.checkin_text_imOKLocationNotDetermined);
                // Nulling the marker on the packet itself means the model built below stores no
                // position. The caller's packet also loses the marker after this call.
                mo.setLatitude(null);
                mo.setLongitude(null);
            } else {
                // String.format without a locale uses the default format locale, so the decimal
                // separator follows the device setting.
                messageText = String.format(context.getString(R.string.checkin_text_imOKWithLocation), mo.getLatitude(), mo.getLongitude());
            }
        }


        return new MessageModel(messageDisplayID,
                null,
                mo.getTimestamp(),
                MessageType.CHECKIN,
                mo.getLatitude(),
                mo.getLongitude(),
                messageText,
                true,
                MessageContact.CHECKIN,
                MessageContact.CHECKIN,
                MessageContact.CHECKIN,
                MessageContact.CHECKIN,
                Integer.valueOf(1),
                Integer.valueOf(1),
                MessageTransport.SATELLITE,
                MessageStatus.SENDING,
                SettingsPrefs.getMyConnectedZoleoIMEI(),
                null,
                MessageDirection.MO_MESSAGE);
    }

    /**
     * Builds an incoming satellite app-to-app message with the fields copied from the packet. The
     * segment number and total are taken as given, with no default of 1 as in the REST path. The
     * sender's app id fills both app-id fields, and the sender number is not lowercased here. The
     * delivered flag is false, and the status is RECEIVED over SATELLITE.
     */
    public static MessageModel convertSBDMTMessageResponseToMessageModel(int messageDisplayID, AppToAppMT currentMessage) {
        L.d(TAG, "convertSBDMTMessageResponseToMessageModel, sender: " + currentMessage.getSenderNumber() + ", text: " + currentMessage.getMessageText());

        return new MessageModel(messageDisplayID,
                null,
                currentMessage.getTimestamp(),
                MessageType.APP2APP,
                currentMessage.getLatitude(),
                currentMessage.getLongitude(),
                currentMessage.getMessageText(),
                false,
                currentMessage.getAppId(),
                currentMessage.getAppId(),
                currentMessage.getSenderNumber(), // incoming message source
                currentMessage.getSenderNumber(),
                currentMessage.getSegmentNumber(),
                currentMessage.getTotalSegments(),
                MessageTransport.SATELLITE,
                MessageStatus.RECEIVED,
                SettingsPrefs.getMyConnectedZoleoIMEI(),
                null,
                MessageDirection.MT_MESSAGE);
    }

    /**
     * Builds a delivery receipt that arrived by satellite. It has no position or text, is marked
     * delivered, and is always part 1 of 1. The log line prints the whole receipt object, not a
     * text field.
     */
    public static MessageModel convertSBDMTDeliveryReceiptResponseToMessageModel(int messageDisplayID, DeliveryReceiptMT currentMessage) {
        L.d(TAG, "convertSBDMTDeliveryReceiptResponseToMessageModel, sender: " + currentMessage.getSenderNumber() + ", text: " + currentMessage);

        return new MessageModel(messageDisplayID,
                null,
                currentMessage.getTimestamp(),
                MessageType.DELIVERY_RECEIPT,
                null,
                null,
                null,
                true,
                SettingsPrefs.myAppId,
                SettingsPrefs.myAppId,
                currentMessage.getSenderNumber(), // incoming message source
                currentMessage.getSenderNumber(),
                Integer.valueOf(1),
                Integer.valueOf(1),
                MessageTransport.SATELLITE,
                MessageStatus.RECEIVED,
                SettingsPrefs.getMyConnectedZoleoIMEI(),
                null,
                MessageDirection.MT_MESSAGE);
    }

    /**
     * Builds an SMS, email or operator-reply message that arrived by satellite, with the type
     * chosen by the shared "@" rule. A null sender number throws before anything is built.
     */
    public static MessageModel convertSBDMTSMSEmailMessageResponseToMessageModel(int messageDisplayID, SMSEmailMT currentMessage) {
        L.d(TAG, "convertSBDMTSMSEmailMessageResponseToMessageModel, sender: " + currentMessage.getSenderNumber() + ", text: " + currentMessage.getMessageText());
        int messageType;
        if(currentMessage.getSenderNumber().contains("@")) {
            if(currentMessage.getSenderNumber().equals("operator@sos-service.example")) {
                messageType = MessageType.GEOS; // operator reply
            } else {
                messageType = MessageType.EMAIL; // e-mail
            }
        } else {
            messageType = MessageType.SMS; // SMS
        }

        // For SMS the user's own SMS number is the source; EMAIL and GEOS both use the user's
        // lowercased email. The lowercased sender serves as reply-to and display contact, and no
        // position is carried.
        return new MessageModel(messageDisplayID,
                null,
                currentMessage.getTimestamp(),
                messageType,
                null,
                null,
                currentMessage.getMessageText(),
                false,
                SettingsPrefs.myAppId,
                messageType == MessageType.SMS ? SettingsPrefs.myZoleoSMS : SettingsPrefs.myZoleoEmail.toLowerCase(Locale.getDefault()),      // current user message source
                currentMessage.getSenderNumber().toLowerCase(Locale.getDefault()), // incoming message reply to
                currentMessage.getSenderNumber().toLowerCase(Locale.getDefault()), // user display for response
                Integer.valueOf(1),
                Integer.valueOf(1),
                MessageTransport.SATELLITE,
                MessageStatus.RECEIVED,
                SettingsPrefs.getMyConnectedZoleoIMEI(),
                null,
                MessageDirection.MT_MESSAGE);
    }

    /**
     * Rebuilds a message the user sent from a REST MO list entry. The position comes from the
     * property strings when both are set, otherwise from the entry's position object. The status
     * is always SENT with direction MO, and a missing timestamp becomes 0. Missing fragment fields
     * become null, not 1 as in the MT path. For check-ins the entry passed in is changed in place:
     * its sender, recipients, destinations and text are all rewritten.
     */
    public static MessageModel convertRESTMOMessageResponseToMessageModel(Context context, Integer convertedToId, MOMessageListResponse mOMessageListResponse, boolean alreadyDelivered) {

        L.d(TAG, "convertRESTMOMessageResponseToMessageModel, destination: " + mOMessageListResponse.getProperties().getDestinations() + ", recipient: " + mOMessageListResponse.getRecipients() + ", text: " + mOMessageListResponse.getMessageText());
        Float longitude = null, latitude = null;
        if(mOMessageListResponse.getProperties().getLatitude() != null
                && mOMessageListResponse.getProperties().getLongitude() != null) {
            latitude = Float.valueOf(mOMessageListResponse.getProperties().getLatitude());
            longitude = Float.valueOf(mOMessageListResponse.getProperties().getLongitude());
        } else if(mOMessageListResponse.getPosition() != null) {
            latitude = mOMessageListResponse.getPosition().getLatitude();
            longitude = mOMessageListResponse.getPosition().getLongitude();
        }

        // Defaults to internet when no bearer is given. Only an "IridiumSbd" bearer selects satellite;
        // "HTTP" and unknown bearers use internet.
        int transport = MessageTransport.INTERNET;
        if(mOMessageListResponse.getProperties() != null && mOMessageListResponse.getProperties().getBearer() != null) {
            // The switch compares strings exactly and is case-sensitive, so any other spelling of
            // the satellite bearer falls to the default INTERNET.
            switch(mOMessageListResponse.getProperties().getBearer()) {
                case Bearer.IRIDIUMSBD:
                    transport = MessageTransport.SATELLITE;
                    break;
                case Bearer.HTTP:
                default:
                    transport = MessageTransport.INTERNET;
                    break;
            }
        }

        int messageType = MessageType.APP2APP;
        // getMessageType() must not be null, or equals throws. The SMS/email rule is applied to
        // the recipients string.
        if(mOMessageListResponse.getMessageType().equals(MessageType.REST_SMSEMAILSEND)) {
            if(mOMessageListResponse.getRecipients().contains("@")) {
                if(mOMessageListResponse.getRecipients().equals("operator@sos-service.example")) {
                    messageType = MessageType.GEOS; // operator reply
                } else {
                    messageType = MessageType.EMAIL; // e-mail
                }
            } else {
                messageType = MessageType.SMS; // SMS
            }
        } else if(mOMessageListResponse.getMessageType().equals(MessageType.REST_CHECKIN)) {
            messageType = MessageType.CHECKIN;
            mOMessageListResponse.getProperties().setSender(MessageContact.CHECKIN);
            mOMessageListResponse.setRecipients(MessageContact.CHECKIN);
            mOMessageListResponse.getProperties().setDestinations(MessageContact.CHECKIN);
            if(latitude == null & longitude == null) {
                mOMessageListResponse.setMessageText(context.getString(R.string.checkin_text_imOK));
            } else {
                // With latitude 45.5 and longitude -73.6, these values are formatted into the
                // location resource using the default locale.
                mOMessageListResponse.setMessageText(String.format(Locale.getDefault(), context.getString(R.string.checkin_text_imOKWithLocation), latitude, longitude));
            }
        }
        // EMAIL and GEOS take their counterpart from recipients; SMS, APP2APP and CHECKIN take it
        // from the destinations property. For a check-in both were set to CHECKIN above, so either
        // source gives the same value.
        return new MessageModel(convertedToId == null ? MessageData.getNextMessageId() : convertedToId,
                Long.valueOf(mOMessageListResponse.getServerMessageId()),
                mOMessageListResponse.getProperties().getTimestamp() != null ? Long.parseLong(mOMessageListResponse.getProperties().getTimestamp()) : 0,
                messageType,
                latitude,
                longitude,
                mOMessageListResponse.getMessageText(),
                alreadyDelivered,
                SettingsPrefs.myAppId,
                messageType != MessageType.EMAIL && messageType != MessageType.GEOS ? mOMessageListResponse.getProperties().getDestinations() : mOMessageListResponse.getRecipients(),
                SettingsPrefs.myAppId,
                messageType != MessageType.EMAIL && messageType != MessageType.GEOS ? mOMessageListResponse.getProperties().getDestinations() : mOMessageListResponse.getRecipients(),
                mOMessageListResponse.getProperties() != null && mOMessageListResponse.getProperties().getFragmentNumber() != null ? Integer.valueOf(mOMessageListResponse.getProperties().getFragmentNumber()) : null,
                mOMessageListResponse.getProperties() != null && mOMessageListResponse.getProperties().getTotalFragments() != null ? Integer.valueOf(mOMessageListResponse.getProperties().getTotalFragments()) : null,
                transport,
                MessageStatus.SENT,
                SettingsPrefs.getMyConnectedZoleoIMEI(),
                null,
                MessageDirection.MO_MESSAGE);
    }

    /**
     * Converts a satellite weather packet into a REST WeatherResponse and returns null for null
     * input. Integer icon and precipitation codes are mapped to names through WeatherUtils.
     * Exactly 5 daily and 12 hourly entries are read, so shorter arrays in the packet throw
     * ArrayIndexOutOfBoundsException.
     */
    public static WeatherResponse convertSBDMTWeatherToRESTWeatherResponse(WeatherMT weather) {
        if(weather == null) {
            return null;
        }

        WeatherResponse restWeather = new WeatherResponse();
        restWeather.setCity(weather.getCity());

        WeatherCurrentConditions currentConditions = new WeatherCurrentConditions();
        currentConditions.setIcon(WeatherUtils.getIconNameFromInt(weather.getWeatherModelCurrent().getCurrentIcon()));
        currentConditions.setTemperature(weather.getWeatherModelCurrent().getCurrentTemperature());
        currentConditions.setApparentTemperature(weather.getWeatherModelCurrent().getCurrentApparentTemperature());
        currentConditions.setWindSpeed(weather.getWeatherModelCurrent().getCurrentWindSpeed());
        currentConditions.setWindBearing(weather.getWeatherModelCurrent().getCurrentWindBearing());
        currentConditions.setVisibility(weather.getWeatherModelCurrent().getCurrentVisibility());
        currentConditions.setUvIndex(weather.getWeatherModelCurrent().getCurrentUVIndex());
        currentConditions.setSummary(weather.getWeatherModelCurrent().getCurrentSummary());
        restWeather.setCurrentConditions(currentConditions);

        WeatherDailyForecast[] dailyForecasts = new WeatherDailyForecast[5];
        // The array is attached before it is filled. Later writes to its slots are still seen
        // through the same reference.
        restWeather.setDailyForecast(dailyForecasts);
        // The formatter is created once per call and shared by every sunrise and sunset conversion
        // below. US locale keeps the pattern output independent of the device language.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssz", Locale.US);
        for(int i = 0; i < 5; i ++) {
            dailyForecasts[i] = new WeatherDailyForecast();
            dailyForecasts[i].setIcon(WeatherUtils.getIconNameFromInt(weather.getWeatherModelDaily()[i].getDailyIcon()));
            dailyForecasts[i].setTemperatureLow(weather.getWeatherModelDaily()[i].getDailyTemperatureLow());
            dailyForecasts[i].setTemperatureHigh(weather.getWeatherModelDaily()[i].getDailyTemperatureHigh());
            // 2047 marks an unknown sunrise/sunset
            if(weather.getWeatherModelDaily()[i].getDailySunrise() != 2047) {
                dailyForecasts[i].setSunriseTime(DateTimeUtils.getSunriseSunsetAsString(sdf, weather.getWeatherModelDaily()[i].getDailySunrise()));
            } else {
                // An explicit null leaves the time absent instead of formatting the marker value
                // as a time.
                dailyForecasts[i].setSunriseTime(null);
            }

            if(weather.getWeatherModelDaily()[i].getDailySunset() != 2047) {
                dailyForecasts[i].setSunsetTime(DateTimeUtils.getSunriseSunsetAsString(sdf, weather.getWeatherModelDaily()[i].getDailySunset()));
            } else {
                dailyForecasts[i].setSunsetTime(null);
            }

            dailyForecasts[i].setPrecipitationProbability(weather.getWeatherModelDaily()[i].getDailyPrecipitationProbability());
            dailyForecasts[i].setPrecipitationType(WeatherUtils.getPrecipitationTypeFromInt(weather.getWeatherModelDaily()[i].getDailyPrecipitationType()));
            dailyForecasts[i].setPrecipitationIntensity(weather.getWeatherModelDaily()[i].getDailyPrecipitationIntensity());
            dailyForecasts[i].setPrecipitationAccumulation(weather.getWeatherModelDaily()[i].getDailyPrecipitationAccumulation());
        }

        // Twelve hourly slots are filled from the packet. The hourly wind bearing is stored in the
        // response's wind direction field.
        WeatherHourlyForecast[] hourlyForecasts = new WeatherHourlyForecast[12];
        for(int j = 0; j < 12; j ++) {
            hourlyForecasts[j] = new WeatherHourlyForecast();
            hourlyForecasts[j].setIcon(WeatherUtils.getIconNameFromInt(weather.getWeatherModelHourly()[j].getHourlyIcon()));
            hourlyForecasts[j].setTemperature(weather.getWeatherModelHourly()[j].getHourlyTemperature());
            hourlyForecasts[j].setWindSpeed(weather.getWeatherModelHourly()[j].getHourlyWindSpeed());
            hourlyForecasts[j].setWindDirection(weather.getWeatherModelHourly()[j].getHourlyWindBearing());
            hourlyForecasts[j].setPrecipitationProbability(weather.getWeatherModelHourly()[j].getHourlyPrecipitationProbability());
            hourlyForecasts[j].setPrecipitationType(WeatherUtils.getPrecipitationTypeFromInt(weather.getWeatherModelHourly()[j].getHourlyPrecipitationType()));
            hourlyForecasts[j].setPrecipitationIntensity(weather.getWeatherModelHourly()[j].getHourlyPrecipitationIntensity());
            hourlyForecasts[j].setUvIndex(weather.getWeatherModelHourly()[j].getHourlyUVIndex());
            hourlyForecasts[j].setVisibility(weather.getWeatherModelHourly()[j].getHourlyVisibility());
            hourlyForecasts[j].setPrecipitationAccumulation(weather.getWeatherModelHourly()[j].getHourlyPrecipitationAccumulation());
            restWeather.setHourlyForecast(hourlyForecasts);
        }

        return restWeather;
    }
}
