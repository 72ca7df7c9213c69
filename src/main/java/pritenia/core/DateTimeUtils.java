package pritenia.core;

import android.text.format.DateFormat;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Contains various methods related to date/time.
 */
public class DateTimeUtils
{
    private static final String TAG = DateTimeUtils.class.getSimpleName();

    /**
     * Same shift to UTC as getISO8601DateFromTimestamp, but the Z pattern appends the formatter's
     * zone offset instead of a literal Z.
     */
    @Deprecated
    public static String getUTCDateFromTimestamp(long timestamp)
    {
        Date localDate = new Date(timestamp);
        L.i( TAG, "LocalDate: " + localDate );

        long convertedTimestamp = changeTimezoneOfDate(localDate, TimeZone.getDefault(), TimeZone.getTimeZone("UTC"));
        L.i( TAG, "Converting: " + timestamp + " to UTC as: " + convertedTimestamp );

        SimpleDateFormat gmtDateSimpleDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ", Locale.US);
        String UTCDate = gmtDateSimpleDate.format(new Date(convertedTimestamp));
        L.i( TAG, "UTCDate: " + UTCDate );
        return UTCDate;
    }

    /**
     * Converts the received timestamp to a ISO 8601 date timestamp.
     * @param timestamp The timestamp to convert.
     * @return An ISO 8601 date string.
     */
    public static String getISO8601DateFromTimestamp(long timestamp)
    {
        Date localDate = new Date(timestamp);
        L.i( TAG, "LocalDate: " + localDate );

        // The formatter uses the default zone, so the instant is shifted by the local offset to
        // print UTC clock time; at UTC+2, 12:00 local prints as 10:00.
        long convertedTimestamp = changeTimezoneOfDate(localDate, TimeZone.getDefault(), TimeZone.getTimeZone("UTC"));
        L.i( TAG, "Converting: " + timestamp + " to UTC as: " + convertedTimestamp );

        // The quoted 'Z' is a literal, which only holds because the time was already shifted to
        // UTC above.
        SimpleDateFormat gmtDateSimpleDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        String ISO8601Date = gmtDateSimpleDate.format(new Date(convertedTimestamp));
        L.i( TAG, "ISO 8601 date: " + ISO8601Date );
        return ISO8601Date;
    }

    /**
     * Converts the received Date object between the given time zones.
     * @param date The date to convert.
     * @param tzFrom The time zone to convert from.
     * @param tzTo The time zone to convert to.
     * @return The timestamp in the converted time zone.
     */
    public static long changeTimezoneOfDate(Date date, TimeZone tzFrom, TimeZone tzTo)
    {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        long timeInMillis = calendar.getTimeInMillis();

        // Both offsets are taken at the original instant; going from UTC+2 to UTC subtracts
        // 7,200,000 ms.
        long convertedTime = timeInMillis - (tzFrom.getOffset(timeInMillis) - tzTo.getOffset(timeInMillis));

        Calendar calendar2 = Calendar.getInstance();
        calendar2.setTimeInMillis(convertedTime);

        return calendar2.getTimeInMillis();
    }

    /**
     * Determines how long a period of time between now and next cycle time in minutes.
     * @param currentTimeMillis The current time.
     * @param nextRACycleTime The next cycle time.
     * @return The difference in minutes.
     */
    public static int getDifferenceInMinutes(long currentTimeMillis, long nextRACycleTime)
    {
        long hourAsMilliseconds = 60L * 60 * 1000L;
        // Only the remainder within one hour is kept, so 125 minutes ahead gives 5.
        int diffInMinutes = (int)(((nextRACycleTime - currentTimeMillis) % hourAsMilliseconds) / 60000L);
        L.i( TAG, "getDifferenceInMinutes -> currentTimeMillis: " + currentTimeMillis + ", nextRACycleTime: " + nextRACycleTime +
                ", diffInMinutes: " + Math.max(diffInMinutes, 1) );
        // Results under one minute, including negative ones, become 1.
        return Math.max(diffInMinutes, 1);
    }

    /**
     * Determines what the best date pattern is for the received locale and date pattern by using
     * the Android class DateFormat.
     * @param locale The locale's best date pattern to find.
     * @param pattern The date pattern to use to find the best form of the pattern for the given locale.
     * @return The adjusted date pattern.
     */
    public static String getBestDatePattern(Locale locale, String pattern)
    {
        // The pattern is a skeleton; Android reorders its fields and adds separators to suit the
        // locale.
        return DateFormat.getBestDateTimePattern(locale, pattern);
    }

    /**
     * Converts minutes since midnight to a time string of the current day.
     * @param simpleDateFormat The simple date format object to use that defines the date format.
     * @param minutes The minutes since midnight to convert to string date.
     * @return The string date format converted from minutes.
     */
    public static String getSunriseSunsetAsString(SimpleDateFormat simpleDateFormat, int minutes)
    {
        // Get current date.
        Date date = new Date();

        // Set time fields to zero.
        date.setHours(0);
        // Only hours, minutes and seconds are cleared, so the current milliseconds carry into the
        // result. The later minutes * 1000 * 60 is int math and fits for 0 to 1439 minutes.
        date.setMinutes(0);
        date.setSeconds(0);

        // Add the minutes to the start of the current day.
        return simpleDateFormat.format(new Date(date.getTime() + (minutes * 1000 * 60)));
    }

}
