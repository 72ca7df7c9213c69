/*
 * An empty type whose class alone carries its meaning.
 */
package pritenia.zoleo.events;

public class ContactSyncFailedEvent {
}
