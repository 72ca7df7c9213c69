/*
 * Carries no data, so a receiver tells it apart by type alone.
 */
package pritenia.zoleo.events;

public class ConnectionLostEvent {
}
