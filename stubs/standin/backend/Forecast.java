// Stand-in for the weather forecast provider behind the backend: a forecast worked out from the
// position, the time and the language alone. Temperatures follow latitude, season and hour; sun
// times follow the solar declination; the day's clouds, wind and precipitation are drawn from a
// generator seeded by place and time, so a request always gets the same answer for that place
// and hour. It answers over REST (WeatherResponse) and over the satellite (the packed MT map).
package standin.backend;

import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.TimeZone;

import pritenia.comms.messagepack.M2MField;
import pritenia.comms.messagepack.M2MMessageType;
import pritenia.rest.service.model.WeatherCurrentConditions;
import pritenia.rest.service.model.WeatherDailyForecast;
import pritenia.rest.service.model.WeatherHourlyForecast;
import pritenia.rest.service.model.WeatherResponse;

class Forecast {
    private static final long HOUR = 3_600_000L;
    private static final long DAY = 24 * HOUR;
    /** Icon codes 1-10 as the app numbers them. */
    private static final String[] ICONS = {"", "ClearDay", "ClearNight", "Rain", "Snow", "Sleet", "Wind", "Fog", "Cloudy", "PartlyCloudyDay", "PartlyCloudyNight"};
    private static final String[] PRECIPITATION_TYPES = {"None", "Rain", "Snow", "Sleet"};
    /** The hours ahead the app shows its twelve hourly forecasts for. */
    private static final int[] HOURS_AHEAD = {2, 4, 6, 8, 10, 12, 14, 20, 26, 32, 38, 44};
    private static final Map<String, String[]> SUMMARIES = new HashMap<>();

    static {
        SUMMARIES.put("en", new String[]{"", "Clear", "Clear", "Rain", "Snow", "Sleet", "Windy", "Fog", "Cloudy", "Partly cloudy", "Partly cloudy"});
        SUMMARIES.put("fr", new String[]{"", "Dégagé", "Dégagé", "Pluie", "Neige", "Grésil", "Venteux", "Brouillard", "Nuageux", "Partiellement nuageux", "Partiellement nuageux"});
        SUMMARIES.put("es", new String[]{"", "Despejado", "Despejado", "Lluvia", "Nieve", "Aguanieve", "Ventoso", "Niebla", "Nublado", "Parcialmente nublado", "Parcialmente nublado"});
    }

    /** What is forecast for one hour, or (with low, high and sun times) for one day. */
    private static final class Slot {
        int icon, temperature, apparentTemperature, windSpeed10, windBearing, visibility, uvIndex;
        int precipitationProbability, precipitationType, precipitationIntensity, precipitationAccumulation;
        int low, high, sunrise = 2047, sunset = 2047;
        long time;
    }

    private final double latitude;
    private final double longitude;
    private final String[] summaries;
    private final Slot current;
    private final Slot[] daily = new Slot[5];
    private final Slot[] hourly = new Slot[HOURS_AHEAD.length];

    Forecast(double latitude, double longitude, String language, long now) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.summaries = SUMMARIES.getOrDefault(language, SUMMARIES.get("en"));
        current = slot(now, false);
        for (int i = 0; i < daily.length; i++) {
            // Each day at its local solar noon.
            long dayStart = Math.floorDiv(now, DAY) * DAY + i * DAY;
            daily[i] = slot(dayStart + (long) ((12 - longitude / 15) * HOUR), true);
        }
        for (int i = 0; i < hourly.length; i++) {
            hourly[i] = slot(now + HOURS_AHEAD[i] * HOUR, false);
        }
    }

    private Slot slot(long time, boolean wholeDay) {
        Slot slot = new Slot();
        slot.time = time;
        long day = Math.floorDiv(time, DAY);
        Random random = new Random(Objects.hash(Math.round(latitude * 4), Math.round(longitude * 4), wholeDay ? day : Math.floorDiv(time, 6 * HOUR)));
        int dayOfYear = LocalDate.ofEpochDay(day).getDayOfYear();
        double lat = Math.toRadians(latitude);
        double declination = Math.toRadians(23.44 * Math.sin(2 * Math.PI * (284 + dayOfYear) / 365));
        double solarHour = ((time - day * DAY) / (double) HOUR + longitude / 15 + 48) % 24;
        double sunHeight = Math.sin(lat) * Math.sin(declination)
                + Math.cos(lat) * Math.cos(declination) * Math.cos(Math.toRadians(15 * (solarHour - 12)));
        boolean daytime = sunHeight > 0;

        double mean = 27 - 0.45 * Math.abs(latitude) + 0.3 * latitude * Math.cos(2 * Math.PI * (dayOfYear - 196) / 365) + 3 * random.nextGaussian();
        slot.low = (int) Math.round(mean - 5);
        slot.high = (int) Math.round(mean + 5);
        slot.temperature = (int) Math.round(mean + 5 * Math.sin(2 * Math.PI * (solarHour - 9) / 24));
        slot.windSpeed10 = 10 + random.nextInt(130);
        slot.windBearing = random.nextInt(360);
        slot.apparentTemperature = slot.temperature - slot.windSpeed10 / 30;

        double hourAngle = -Math.tan(lat) * Math.tan(declination);
        if (Math.abs(hourAngle) < 1) {
            int halfDay = (int) Math.round(4 * Math.toDegrees(Math.acos(hourAngle)));
            slot.sunrise = 720 - halfDay;
            slot.sunset = 720 + halfDay;
        }

        int cloud = random.nextInt(101);
        slot.precipitationProbability = random.nextInt(101) * cloud / 100;
        if (slot.precipitationProbability >= 50) {
            int cold = wholeDay ? slot.low : slot.temperature;
            slot.precipitationType = cold <= -1 ? 2 : cold <= 2 ? 3 : 1;
            slot.precipitationIntensity = 1 + random.nextInt(wholeDay ? 30 : 60);
            slot.precipitationAccumulation = slot.precipitationType == 1 ? 0 : slot.precipitationIntensity * 3;
            slot.icon = slot.precipitationType + 2;
        } else if (slot.windSpeed10 > 120) {
            slot.icon = 6;
        } else if (cloud > 90 && slot.windSpeed10 < 20) {
            slot.icon = 7;
        } else if (cloud > 60) {
            slot.icon = 8;
        } else if (cloud > 25) {
            slot.icon = daytime ? 9 : 10;
        } else {
            slot.icon = daytime ? 1 : 2;
        }
        slot.visibility = slot.icon == 7 ? 1 : slot.precipitationType > 0 ? 5 : 10 + random.nextInt(20);
        slot.uvIndex = (int) Math.round(11 * Math.max(0, sunHeight) * (200 - cloud) / 200);
        return slot;
    }

    /** A coordinate pair stands for the place name a provider would give. */
    private String city() {
        return String.format(Locale.US, "%.2f, %.2f", latitude, longitude);
    }

    /** The UTC time of a solar time of day, taken from the daily slot at solar noon. */
    private String sunTime(Slot day, int solarMinutes) {
        if (solarMinutes == 2047) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssz", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(new Date(day.time + (solarMinutes - 720) * 60_000L));
    }

    WeatherResponse toResponse() {
        WeatherCurrentConditions conditions = new WeatherCurrentConditions(current.temperature, ICONS[current.icon], current.apparentTemperature,
                current.windSpeed10, current.windBearing, current.visibility, current.uvIndex, summaries[current.icon]);
        WeatherDailyForecast[] days = new WeatherDailyForecast[daily.length];
        for (int i = 0; i < daily.length; i++) {
            Slot d = daily[i];
            days[i] = new WeatherDailyForecast(ICONS[d.icon], summaries[d.icon], d.low, d.high, sunTime(d, d.sunrise), sunTime(d, d.sunset),
                    d.precipitationProbability, PRECIPITATION_TYPES[d.precipitationType], d.precipitationIntensity);
            days[i].setPrecipitationAccumulation(d.precipitationAccumulation);
        }
        WeatherHourlyForecast[] hours = new WeatherHourlyForecast[hourly.length];
        for (int i = 0; i < hourly.length; i++) {
            Slot h = hourly[i];
            hours[i] = new WeatherHourlyForecast();
            hours[i].setIcon(ICONS[h.icon]);
            hours[i].setTemperature(h.temperature);
            hours[i].setWindSpeed(h.windSpeed10);
            hours[i].setWindDirection(h.windBearing);
            hours[i].setPrecipitationProbability(h.precipitationProbability);
            hours[i].setPrecipitationType(PRECIPITATION_TYPES[h.precipitationType]);
            hours[i].setPrecipitationIntensity(h.precipitationIntensity);
            hours[i].setPrecipitationAccumulation(h.precipitationAccumulation);
            hours[i].setUvIndex(h.uvIndex);
            hours[i].setVisibility(h.visibility);
        }
        return new WeatherResponse(days, conditions, hours, city(), null);
    }

    /** The same forecast as the weather MT (87): bit fields packed as WeatherMT.fromMap reads them. */
    Map<Integer, Object> toMT() {
        Slot c = current;
        BigInteger currentBits = pack(BigInteger.ZERO, 8, c.temperature + 100, 4, c.icon, 8, c.apparentTemperature + 100,
                10, c.windSpeed10, 9, c.windBearing, 5, c.visibility, 4, c.uvIndex);
        BigInteger dailyBits = BigInteger.ZERO;
        for (Slot d : daily) {
            dailyBits = pack(dailyBits, 4, d.icon, 8, d.low + 100, 8, d.high + 100, 11, d.sunrise, 11, d.sunset,
                    7, d.precipitationProbability, 3, d.precipitationType, 13, d.precipitationIntensity, 8, d.precipitationAccumulation);
        }
        BigInteger hourlyBits = BigInteger.ZERO;
        for (Slot h : hourly) {
            hourlyBits = pack(hourlyBits, 4, h.icon, 8, h.temperature + 100, 10, h.windSpeed10, 9, h.windBearing, 7, h.precipitationProbability,
                    3, h.precipitationType, 12, h.precipitationIntensity, 8, h.precipitationAccumulation, 4, h.uvIndex, 5, h.visibility);
        }
        Map<Integer, Object> map = new HashMap<>();
        map.put(M2MField.MESSAGE_TYPE_SBD, M2MMessageType.WEATHER_MT_V1);
        map.put(M2MField.CURRENTFORECAST, currentBits.toByteArray());
        map.put(M2MField.DAILYFORECAST, dailyBits.shiftLeft(3).toByteArray());
        map.put(M2MField.HOURLYFORECAST, hourlyBits.toByteArray());
        map.put(M2MField.FORECASTLOCATION, city());
        map.put(M2MField.CURRENTSUMMARY, summaries[c.icon]);
        return map;
    }

    /** Appends fields, given as (width in bits, value) pairs, below the bits already there. */
    private static BigInteger pack(BigInteger bits, int... widthsAndValues) {
        for (int i = 0; i < widthsAndValues.length; i += 2) {
            int width = widthsAndValues[i];
            bits = bits.shiftLeft(width).or(BigInteger.valueOf(widthsAndValues[i + 1] & ((1 << width) - 1)));
        }
        return bits;
    }
}
