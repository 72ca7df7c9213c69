/*
 * Has no fields, so it is matched by type alone.
 */
package pritenia.zoleo.events;

public class SBDActionProgressTerminatedEvent {
}
