// Stand-in for rxandroidble2's BleAlreadyConnectedException (a real radio is not here): a second
// connection was asked of a device that is connecting or connected.
package com.polidea.rxandroidble2.exceptions;

public class BleAlreadyConnectedException extends RuntimeException {

    public BleAlreadyConnectedException(String macAddress) {
        super("Already connected to device with MAC address " + macAddress);
    }
}
