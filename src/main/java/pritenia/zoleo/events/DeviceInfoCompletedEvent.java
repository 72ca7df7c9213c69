/*
 * No fields at all; only the type is matched.
 */
package pritenia.zoleo.events;

public class DeviceInfoCompletedEvent {
}
