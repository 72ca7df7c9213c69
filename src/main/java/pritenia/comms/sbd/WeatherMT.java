/*
 * Decodes a mobile-terminated weather message map into a current-conditions model, five daily
 * models and twelve hourly models, plus a city name and summary text. fromMap checks the message
 * type, then reads the current, daily and hourly forecasts as bit-packed byte arrays. Each array
 * becomes one big-endian two's-complement BigInteger, and its fields are taken off from the least
 * significant end with a mask and a right shift. The results are stored in fields that callers
 * read through the getters. The setters and the three-argument constructor fill the same fields
 * directly, without any decoding.
 */
package pritenia.comms.sbd;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import pritenia.comms.messagepack.M2MField;
import pritenia.comms.messagepack.M2MMessageType;
import pritenia.comms.model.WeatherModelCurrent;
import pritenia.comms.model.WeatherModelDaily;
import pritenia.comms.model.WeatherModelHourly;

/**
 * Mobile Terminated (MT) message processor for weather update responses
 */
public class WeatherMT {
    private static final String TAG = WeatherMT.class.getSimpleName();
    /**
     * Replaced by a fresh object on each fromMap call whose message type matches; it stays null
     * until then unless set through the constructor or the setter.
     */
    private WeatherModelCurrent weatherModelCurrent;
    /**
     * Holds five entries after a matching fromMap call; every entry stays null when the daily
     * bytes were absent.
     */
    private WeatherModelDaily[] weatherModelDaily;
    /**
     * Holds twelve entries after a matching fromMap call; every entry stays null when the hourly
     * bytes were absent.
     */
    private WeatherModelHourly[] weatherModelHourly;
    /**
     * Filled only by fromMap or setCity; the three-argument constructor leaves it null.
     */
    private String city;

    /**
     * Constructor
     */
    public WeatherMT() { }

    /**
     * Constructor
     * @param current WeatherModelCurrent
     * @param daily WeatherModelDaily[]
     * @param hourly WeatherModelHourly[]
     */
    public WeatherMT(WeatherModelCurrent current, WeatherModelDaily[] daily, WeatherModelHourly[] hourly) {
        // The arrays are stored as given, so later changes the caller makes to them show through
        // the getters.
        this.weatherModelCurrent = current;
        this.weatherModelDaily = daily;
        this.weatherModelHourly = hourly;
    }

    /**
     * Parse the data from a map
     * @param data Map
     */
    public boolean fromMap(Map<Integer, Object> data) {
        // Stays false when the message type differs, and the method then leaves every field
        // untouched.
        boolean retVal = false;
        // The int cast unboxes the type value, so a map without that key throws
        // NullPointerException and a non-Integer value throws ClassCastException before any field
        // changes.
        if ((int)data.get(M2MField.MESSAGE_TYPE_SBD) == M2MMessageType.WEATHER_MT_V1) {//Weather update

            weatherModelCurrent = new WeatherModelCurrent();

            byte[] currentBytes = null;

            // The current forecast may arrive as a String, whose UTF-8 bytes are then decoded, or
            // as a raw byte array. The daily and hourly fields accept only byte arrays, and any
            // other type there throws ClassCastException.
            if (data.get(M2MField.CURRENTFORECAST) != null && data.get(M2MField.CURRENTFORECAST) instanceof String)
            {
                // string payload: convert to bytes
                final String currentBytesStr = (String) data.get(M2MField.CURRENTFORECAST);
                if (currentBytesStr != null) {
                    currentBytes = currentBytesStr.getBytes(StandardCharsets.UTF_8);
                }
            }
            else
            {
                currentBytes = (byte[]) data.get(M2MField.CURRENTFORECAST);
            }

            final byte[] dailyBytes = (byte[]) data.get(M2MField.DAILYFORECAST);
            final byte[] hourlyBytes = (byte[]) data.get(M2MField.HOURLYFORECAST);

            // print these out, for debugging...
            System.out.println("Daily Forecast");
            // Each byte is masked with 0xFF so that negative bytes print as two hex digits, not as
            // a sign-extended int. For example, byte -1 prints as FF, and byte 10 gives "a", which
            // is padded and printed as 0A.
            if (dailyBytes != null) {
                for (final byte b : dailyBytes) {
                    String hex = Integer.toHexString(b & 0xFF);

                    if (hex.length() == 1) {
                        // could use a for loop, but we're only converting 1 byte
                        hex = "0" + hex;
                    }

                    System.out.print(hex.toUpperCase() + " ");
                }

                System.out.println();
            }

            System.out.println("Hourly Forecast");
            // Same hex dump as above for the hourly bytes, written to standard output on every
            // matching call.
            if (hourlyBytes != null) {
                for (final byte b : hourlyBytes) {
                    String hex = Integer.toHexString(b & 0xFF);

                    if (hex.length() == 1) {
                        // could use a for loop, but we're only converting 1 byte
                        hex = "0" + hex;
                    }

                    System.out.print(hex.toUpperCase() + " ");
                }
                System.out.println();
            }

            // Cast without a type check, so a non-String location throws ClassCastException; a
            // missing key leaves city null.
            this.city = (String) data.get(M2MField.FORECASTLOCATION);

            weatherModelCurrent.setCurrentSummary((String) data.get(M2MField.CURRENTSUMMARY));

            // A null current payload leaves the new model with only its summary set.
            if (currentBytes != null) {

                // An empty array makes the BigInteger constructor throw NumberFormatException. A
                // set top bit makes the value negative, but and and shiftRight follow
                // two's-complement rules, so the positive masks still return the raw bits.
                final BigInteger currentBits = new BigInteger(currentBytes);

                // UV Index
                BigInteger remainingBits = currentBits;
                // From the least significant end, the current record holds UV index 4 bits,
                // visibility 5, wind bearing 9, wind speed 10, apparent temperature 8, icon 4 and
                // temperature 8, 48 bits in all. Each step first shifts by the width of the field
                // just read.
                BigInteger mask = BigInteger.valueOf(0x0F);
                BigInteger field = remainingBits.and(mask);
                weatherModelCurrent.setCurrentUVIndex(field.intValue());

                // Visibility
                remainingBits = remainingBits.shiftRight(4);
                mask = BigInteger.valueOf(0x1F);
                field = remainingBits.and(mask);
                weatherModelCurrent.setCurrentVisibility(field.intValue());

                // Wind Bearing
                remainingBits = remainingBits.shiftRight(5);
                mask = BigInteger.valueOf(0x1FF);
                field = remainingBits.and(mask);
                weatherModelCurrent.setCurrentWindBearing(field.intValue());

                // Wind Speed
                remainingBits = remainingBits.shiftRight(9);
                mask = BigInteger.valueOf(0x3FF);
                field = remainingBits.and(mask);
                weatherModelCurrent.setCurrentWindSpeed(field.intValue());

                // Apparent Temperature
                remainingBits = remainingBits.shiftRight(10);
                mask = BigInteger.valueOf(0xFF);
                field = remainingBits.and(mask);
                // Temperatures are stored with an offset of 100, so raw values 0 to 255 map to
                // -100 to 155; raw 120 gives 20.
                weatherModelCurrent.setCurrentApparentTemperature(field.intValue() - 100);

                // Current Icon
                remainingBits = remainingBits.shiftRight(8);
                mask = BigInteger.valueOf(0x0F);
                field = remainingBits.and(mask);
                weatherModelCurrent.setCurrentIcon(field.intValue());

                // Current Temperature
                remainingBits = remainingBits.shiftRight(4);
                mask = BigInteger.valueOf(0xFF);
                field = remainingBits.and(mask);
                weatherModelCurrent.setCurrentTemperature(field.intValue() - 100);

            }

            // Five days of daily information
            // Start at day five, working our way to day one so that we can use the right shift
            // over and over to pull out the data
            weatherModelDaily = new WeatherModelDaily[5];

            // A null daily payload leaves all five entries null.
            if (dailyBytes != null) {
                BigInteger dayBits = new BigInteger(dailyBytes);
                // The three lowest bits are skipped before the first day. Each day takes 73 bits,
                // so five days plus these 3 bits fill 368 bits, exactly 46 bytes.
                dayBits = dayBits.shiftRight(3);

                // The least significant record is day index 4, so index 0 comes from the most
                // significant bits of the payload.
                for (int x = 4; x >= 0; x--) {
                    weatherModelDaily[x] = new WeatherModelDaily();

                    BigInteger mask = BigInteger.valueOf(0xFF);
                    weatherModelDaily[x].setDailyPrecipitationAccumulation(dayBits.and(mask).intValue());

                    dayBits = dayBits.shiftRight(8);
                    mask = BigInteger.valueOf(0x1FFF);
                    weatherModelDaily[x].setDailyPrecipitationIntensity(dayBits.and(mask).intValue());

                    // The intensity is 13 bits wide. The next field starts at bit 21 of the day.
                    dayBits = dayBits.shiftRight(13);
                    mask = BigInteger.valueOf(0x07);
                    weatherModelDaily[x].setDailyPrecipitationType(dayBits.and(mask).intValue());

                    dayBits = dayBits.shiftRight(3);
                    mask = BigInteger.valueOf(0x7F);
                    weatherModelDaily[x].setDailyPrecipitationProbability(dayBits.and(mask).intValue());

                    dayBits = dayBits.shiftRight(7);
                    mask = BigInteger.valueOf(0x07FF);
                    weatherModelDaily[x].setDailySunset(dayBits.and(mask).intValue());

                    dayBits = dayBits.shiftRight(11);
                    mask = BigInteger.valueOf(0x07FF);
                    weatherModelDaily[x].setDailySunrise(dayBits.and(mask).intValue());

                    dayBits = dayBits.shiftRight(11);
                    mask = BigInteger.valueOf(0xFF);
                    weatherModelDaily[x].setDailyTemperatureHigh(dayBits.and(mask).intValue() - 100);

                    dayBits = dayBits.shiftRight(8);
                    mask = BigInteger.valueOf(0xFF);
                    weatherModelDaily[x].setDailyTemperatureLow(dayBits.and(mask).intValue() - 100);

                    dayBits = dayBits.shiftRight(8);
                    mask = BigInteger.valueOf(0x0F);
                    weatherModelDaily[x].setDailyIcon(dayBits.and(mask).intValue());

                    // Drops the icon bits so that the next pass starts at the record of the next
                    // earlier day.
                    dayBits = dayBits.shiftRight(4);
                }
            }

            // Twelve hours of forecast data
            // this is bit packing...
            weatherModelHourly = new WeatherModelHourly[12];

            // A null hourly payload leaves all twelve entries null.
            if (hourlyBytes != null) {
                // No padding is skipped here. Each hour takes 70 bits: visibility 5, UV 4,
                // accumulation 8, intensity 12, type 3, probability 7, bearing 9, speed 10,
                // temperature 8 and icon 4. Twelve hours therefore fill 840 bits, exactly 105
                // bytes.
                BigInteger hourBits = new BigInteger(hourlyBytes);
                // Index 11 is decoded first from the low end, so index 0 is the most significant
                // record.
                for (int x = 11; x >= 0; x--) {
                    weatherModelHourly[x] = new WeatherModelHourly();

                    BigInteger mask = BigInteger.valueOf(0x1F);
                    weatherModelHourly[x].setHourlyVisibility(hourBits.and(mask).intValue());

                    hourBits = hourBits.shiftRight(5);
                    mask = BigInteger.valueOf(0x0F);
                    weatherModelHourly[x].setHourlyUVIndex(hourBits.and(mask).intValue());

                    hourBits = hourBits.shiftRight(4);
                    mask = BigInteger.valueOf(0xFF);//255 out of 256 (0-255 index)
                    weatherModelHourly[x].setHourlyPrecipitationAccumulation(hourBits.and(mask).intValue());

                    hourBits = hourBits.shiftRight(8);
                    mask = BigInteger.valueOf(0xFFF);
                    weatherModelHourly[x].setHourlyPrecipitationIntensity(hourBits.and(mask).intValue());

                    hourBits = hourBits.shiftRight(12);
                    mask = BigInteger.valueOf(0x07);
                    weatherModelHourly[x].setHourlyPrecipitationType(hourBits.and(mask).intValue());

                    hourBits = hourBits.shiftRight(3);
                    mask = BigInteger.valueOf(0x7F);
                    weatherModelHourly[x].setHourlyPrecipitationProbability(hourBits.and(mask).intValue());

                    hourBits = hourBits.shiftRight(7);
                    mask = BigInteger.valueOf(0x01FF);
                    weatherModelHourly[x].setHourlyWindBearing(hourBits.and(mask).intValue());

                    hourBits = hourBits.shiftRight(9);
                    mask = BigInteger.valueOf(0x03FF);
                    weatherModelHourly[x].setHourlyWindSpeed(hourBits.and(mask).intValue());

                    hourBits = hourBits.shiftRight(10);
                    mask = BigInteger.valueOf(0xFF);
                    // Same offset of 100 as the current and daily temperatures; raw 0 gives -100.
                    weatherModelHourly[x].setHourlyTemperature(hourBits.and(mask).intValue() - 100);

                    hourBits = hourBits.shiftRight(8);
                    mask = BigInteger.valueOf(0x0F);
                    weatherModelHourly[x].setHourlyIcon(hourBits.and(mask).intValue());

                    // Drops the icon bits so that the next pass starts at the record of the next
                    // earlier hour.
                    hourBits = hourBits.shiftRight(4);
                }
            }

            // True is returned once the type matches, even when all three forecast payloads were
            // absent.
            retVal = true;
        }

        return retVal;
    }

    /**
     * get the current weather model
     * @return WeatherModelCurrent weatherModelCurrent
     */
    public WeatherModelCurrent getWeatherModelCurrent() {
        return weatherModelCurrent;
    }

    /**
     * set the current weather model
     * @param weatherModelCurrent weatherModelCurrent
     */
    public void setWeatherModelCurrent(WeatherModelCurrent weatherModelCurrent) {
        this.weatherModelCurrent = weatherModelCurrent;
    }

    /**
     * get the daily weather model
     * @return WeatherModelDaily[] weatherModelDaily
     */
    public WeatherModelDaily[] getWeatherModelDaily() {
        // Returns the stored array itself, so changes to its entries affect this object.
        return weatherModelDaily;
    }

    /**
     * set the daily weather model
     * @param weatherModelDaily weatherModelDaily
     */
    public void setWeatherModelDaily(WeatherModelDaily[] weatherModelDaily) {
        this.weatherModelDaily = weatherModelDaily;
    }

    /**
     * get the hourly weather model
     * @return WeatherModelHourly[] weatherModelHourly
     */
    public WeatherModelHourly[] getWeatherModelHourly() { return weatherModelHourly; }

    /**
     * set the hourly weather model
     * @param weatherModelHourly weatherModelHourly
     */
    public void setWeatherModelHourly(WeatherModelHourly[] weatherModelHourly) {
        this.weatherModelHourly = weatherModelHourly;
    }


    /**
     * get the city for which the weather model was generated
     * @return city string
     */
    public String getCity() {
        return city;
    }


    /**
     * set the city for which the weather model was generated
     * @param city city string
     */
    public void setCity(String city) {
        this.city = city;
    }
}
