/*
 * Holds int codes for a transport choice, with zero standing for ANY.
 */
package pritenia.core;

public class AuthTransport
{
    public static final int ANY = 0;
    public static final int INTERNET = 1;
    public static final int SBD = 2;
}
