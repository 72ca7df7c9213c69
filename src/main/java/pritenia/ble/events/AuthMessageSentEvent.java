/*
 * Field-less marker class; an instance conveys information only through its type.
 */
package pritenia.ble.events;

public class AuthMessageSentEvent {

}
