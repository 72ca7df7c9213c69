package pritenia.ble;

/**
 * A device seen in a BLE scan: its advertised name, MAC address and signal strength.
 */
public class BLEDevice {
    private final String name;
    private final String macAddress;
    private final int rssi;

    public BLEDevice(String name, String macAddress, int rssi) {
        this.name = name;
        this.macAddress = macAddress;
        this.rssi = rssi;
    }

    public String getName() {
        return name;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public int getRssi() {
        return rssi;
    }
}
