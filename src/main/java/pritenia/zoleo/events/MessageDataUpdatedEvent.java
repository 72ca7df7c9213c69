/*
 * Carries no data; only its type is matched.
 */
package pritenia.zoleo.events;

public class MessageDataUpdatedEvent {
}
