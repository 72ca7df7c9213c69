/*
 * Carries no data; receivers match on the type alone.
 */
package pritenia.zoleo.events;

public class VolumeLevelChangedEvent {
}
