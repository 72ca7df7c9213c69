/*
 * Carries no data; receivers match on the class alone.
 */
package pritenia.zoleo.events;

public class SatelliteModemOffEvent {
}
