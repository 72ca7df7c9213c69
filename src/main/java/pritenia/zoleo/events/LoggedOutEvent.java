/*
 * No payload; MainActivity answers it by opening registration.
 */
package pritenia.zoleo.events;

public class LoggedOutEvent {
}
