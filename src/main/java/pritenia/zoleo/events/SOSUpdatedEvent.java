/*
 * No payload; MainActivity repaints the status bar colour and icons.
 */
package pritenia.zoleo.events;

public class SOSUpdatedEvent {
}
