/*
 * Reports a disconnect for a device MAC, with two boolean flags naming kinds of error.
 */
package pritenia.ble.events;

public class BLEDisconnectedExceptionEvent {
    public String deviceMAC;
    /**
     * Both false initializers are replaced by the arguments of the sole constructor.
     */
    public boolean isBleAlreadyConnectedError = false;
    public boolean isBleGatt133Error = false;
    public BLEDisconnectedExceptionEvent(String deviceMAC, boolean isBleAlreadyConnectedError, boolean isBleGatt133Error) {
        this.deviceMAC = deviceMAC;
        this.isBleAlreadyConnectedError = isBleAlreadyConnectedError;
        this.isBleGatt133Error = isBleGatt133Error;
    }
}
