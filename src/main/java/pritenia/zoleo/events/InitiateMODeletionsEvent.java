/*
 * Has no state; the type alone is the signal.
 */
package pritenia.zoleo.events;

public class InitiateMODeletionsEvent {
}
