/*
 * Field-less marker class whose meaning comes only from its type.
 */
package pritenia.ble.events;

public class BLEDisconnectedByRequestEvent {
}
