package pritenia.zoleo.events;

/**
 * No fields; MainActivity redraws the status bar on receipt.
 */
public class UpdateStatusBarUIEvent {
}
