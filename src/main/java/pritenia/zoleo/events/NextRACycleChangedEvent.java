/*
 * No fields; MainActivity refreshes the status bar on receipt.
 */
package pritenia.zoleo.events;

public class NextRACycleChangedEvent {
}
