/*
 * Immutable record of an integer reason code and a retry delay in seconds for scanning.
 */
package pritenia.ble.events;

public class BLEScanExceptionEvent {
    public final int reason;
    public final long retryScanInSeconds;

    public BLEScanExceptionEvent(int reason, long retryScanInSeconds) {
        this.reason = reason;
        this.retryScanInSeconds = retryScanInSeconds;
    }
}
