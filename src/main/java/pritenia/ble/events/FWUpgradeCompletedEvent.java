/*
 * Empty marker class; only its type distinguishes an instance.
 */
package pritenia.ble.events;

public class FWUpgradeCompletedEvent {
}
