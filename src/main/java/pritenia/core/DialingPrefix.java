package pritenia.core;

/**
 * Dialing prefix for different phone numbers.
 */
public class DialingPrefix
{
    /**
     * Prefixes include the plus sign, the same form bcdToPhoneNumber returns.
     */
    public static final String NORTHAMERICA_CANADA = "+1";
    public static final String AUSTRALIA = "+61";
}
