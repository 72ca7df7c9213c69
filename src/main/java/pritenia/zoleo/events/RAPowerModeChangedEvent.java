/*
 * No payload; MainActivity refreshes the status bar on receipt.
 */
package pritenia.zoleo.events;

public class RAPowerModeChangedEvent {
}
