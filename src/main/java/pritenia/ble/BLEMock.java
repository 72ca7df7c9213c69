/*
 * Global switch that makes BLEManager simulate scans and connections without Bluetooth.
 */
package pritenia.ble;

public class BLEMock {

    public static boolean mockResponses;

}
