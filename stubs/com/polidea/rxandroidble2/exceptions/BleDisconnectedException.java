// Stand-in for rxandroidble2's BleDisconnectedException (a real radio is not here): the link failed
// or ended, with the GATT status Android would report.
package com.polidea.rxandroidble2.exceptions;

public class BleDisconnectedException extends RuntimeException {

    public BleDisconnectedException(String macAddress, int status) {
        super("Disconnected from " + macAddress + " with status " + status + (status == 133 ? " (GATT_ERROR)" : ""));
    }
}
