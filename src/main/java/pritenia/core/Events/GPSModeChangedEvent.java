/*
 * Event type with no fields, so the event's class alone signals the change.
 */
package pritenia.core.Events;

public class GPSModeChangedEvent {
}
