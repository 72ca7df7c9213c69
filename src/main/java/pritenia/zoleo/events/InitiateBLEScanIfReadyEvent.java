/*
 * Carries nothing; subscribers react to the type itself.
 */
package pritenia.zoleo.events;

public class InitiateBLEScanIfReadyEvent {
}
