/*
 * Static phone number helpers: a length and letter check, parsing with libphonenumber's Android
 * port to reformat a number or split off its country code, and digit rewriting that turns an
 * international access code or a local leading zero into a "+" form. Every parsing method builds a
 * new PhoneNumberUtil from the context. On a parse failure it logs and falls back to the input or
 * an empty string.
 */
package pritenia.core;

import android.content.Context;

import io.michaelrocks.libphonenumber.android.NumberParseException;
import io.michaelrocks.libphonenumber.android.PhoneNumberUtil;
import io.michaelrocks.libphonenumber.android.Phonenumber;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PhoneUtils {
    private static final String TAG = PhoneUtils.class.getSimpleName();

    //JUST SOME BASIC VALIDATION
    public static boolean isValidPhoneNumber(String num) {
        L.d(TAG, "Validating phone number; " + num);
        // Needs at least four characters and no ASCII letters: "1234" passes, while "123" and
        // "12a4" fail. Spaces and punctuation are allowed, and a null num throws.
        return (num.length() > 3 && isNumber(num));
    }

    //CHECKS THAT THE STRING CONTAINS NO LETTERS
    public static boolean isNumber(String num) {
        // Only a-z and A-Z count as letters, so digits, symbols and other scripts all pass.
        final Pattern numberRegEx = Pattern.compile("[a-zA-Z]+");
        Matcher matcher = numberRegEx.matcher(num);
        return !matcher.find();
    }

    //RETURNS THE NUMBER IN ITS ORIGINAL FORMAT
    public static String getOriginalNumber(Context context, String number) {
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.createInstance(context);
        Phonenumber.PhoneNumber internationalPhoneNumber = null;
        String originalNumber = null;
        try {
            // Parses with the device locale's country as the default region, so a number without
            // "+" is read as a national number of that country.
            internationalPhoneNumber = phoneUtil.parse(number, Locale.getDefault().getCountry());
            originalNumber = phoneUtil.formatInOriginalFormat(internationalPhoneNumber, Locale.getDefault().getCountry());
            L.i(TAG,"International number: " + number + " -> Original number: " + originalNumber);
            return originalNumber;
        } catch (NumberParseException e) {
            L.e(TAG,"getOriginalNumber Failed: " + number);
            e.printStackTrace();
        }
        return number;
    }

    //RETURNS THE PREFIX NUMBER
    public static String getCountryPrefix(Context context, String number) {
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.createInstance(context);
        Phonenumber.PhoneNumber internationalPhoneNumber;
        try {
            // With a null region, libphonenumber accepts only numbers starting with "+":
            // "+61412345678" gives "61", and anything else fails and yields "".
            internationalPhoneNumber = phoneUtil.parse(number, null);
            return String.valueOf(internationalPhoneNumber.getCountryCode());
        } catch (NumberParseException e) {
            L.e(TAG,"getCountryPrefix Failed: " + number);
            L.e(TAG,"NumberParseException was thrown: " + e.toString());
        }
        return "";
    }

    //RETURN THE PHONE NUMBER WITH THE COUNTRY PREFIX REMOVED
    public static String getPhoneWithoutCountryPrefix(Context context, String number) {
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.createInstance(context);
        Phonenumber.PhoneNumber internationalPhoneNumber;
        try {
            // Same null-region rule; the national number is a long, so "+61412345678" gives
            // "412345678".
            internationalPhoneNumber = phoneUtil.parse(number, null).clearCountryCode();
            return String.valueOf(internationalPhoneNumber.getNationalNumber());
        } catch (NumberParseException e) {
            L.e(TAG,"NumberParseException was thrown: " + e.toString());
        }
        return "";
    }

    //APPLY THE PREFIX NUMBER. IF ALREADY HAS + IGNORE
    public static String applyCountryPrefix(String number) {
        String result;
        // A "+" anywhere means the number is already international. All non-digits are dropped and
        // one "+" is put in front, so "+1 (555) 010" gives "+1555010".
        if (number.contains("+")) {
            result = number.replaceAll("\\D", "");
            return "+" + result;
        } else {
            result = number.replaceAll("\\D", "");
            // Access codes are checked longest first because "0011" also starts with "00". So
            // "0011 61 4" gives "+614", whereas testing "00" first would give "+11614".
            if (result.startsWith("0011")) {
                //replace 0011 with +
                result = result.replaceFirst("0011", "+");
                return result;
            } else if (result.startsWith("011")) {
                //replace 011 with +
                result = result.replaceFirst("011", "+");
                return result;
            } else if (result.startsWith("00")) {
                //replace 00 with +
                result = result.replaceFirst("00", "+");
                return result;
            } else {
                // With no access code, one leading trunk zero is dropped and the registered prefix
                // is put in front, so "0412 345" becomes "412345" before the prefix.
                if (result.startsWith("0")) {
                    result = result.replaceFirst("0","");
                }
                return SettingsPrefs.registeredPrefix + result;
            }
        }
    }

    /**
     * Unlike applyCountryPrefix, this keeps non-digit characters and adds no "+".
     */
    public static String convertToInternationalBaseWithoutPrefix(String number, String localPrefix) {
        // This removes localPrefix only where the number starts with it. Then one leading "0" is
        // dropped, e.g. "610412" with "61" gives "412".
        String result = number.startsWith(localPrefix) ? number.substring(localPrefix.length()) : number;//remove prefix
        if (result.startsWith("0")) {
            result = result.replaceFirst("0","");
        }
        return result;
    }
}
