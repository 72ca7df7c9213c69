/*
 * Fieldless marker; its class is the whole message.
 */
package pritenia.zoleo.events;

public class DeviceFWUpdatedEvent {
}
