/*
 * Has no fields; receivers match on the type alone.
 */
package pritenia.zoleo.events;

public class ContactSyncCompletedEvent {
}
