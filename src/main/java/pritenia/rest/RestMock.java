/*
 * Holds one static, mutable boolean that is shared by the whole process and is false until some
 * caller sets it.
 */
package pritenia.rest;

public class RestMock {
    public static boolean mockResponses;
}
