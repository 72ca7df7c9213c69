/*
 * Two string bearer labels, HTTP and IRIDIUMSBD, shared as constants.
 */
package pritenia.zoleo;

public class Bearer {
    public static final String HTTP = "HTTP";
    public static final String IRIDIUMSBD = "IridiumSbd";
}
