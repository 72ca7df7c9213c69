/*
 * Constants for the REST layer: HTTP status codes, a ready-made error body and two
 * message-direction path segments.
 */
package pritenia.rest.core;

public class RestCode {
    public static final int SUCCESS            = 200;
    public static final int ACTION_SUCCEEDED   = 204;
    public static final int ACTION_FAILED      = 400;
    public static final int ACTION_ACCEPTED    = 202;

    /**
     * A ready-made JSON error body with a single reason field.
     */
    public static final String RESPONSE_905    = "{\"reason\":\"905 - Phone number already in use for another application.\"}";

    /**
     * These match the momessages and mtmessages segments in the Api210 paths and can fill
     * deleteMessage's messageDirection parameter.
     */
    public static final String MOMESSAGES      = "momessages";
    public static final String MTMESSAGES      = "mtmessages";
}
