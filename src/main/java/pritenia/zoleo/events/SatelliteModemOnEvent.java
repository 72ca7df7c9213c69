/*
 * Fieldless; only the event type carries meaning.
 */
package pritenia.zoleo.events;

public class SatelliteModemOnEvent {
}
