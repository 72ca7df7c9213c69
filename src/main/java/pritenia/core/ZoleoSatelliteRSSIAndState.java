/*
 * Decodes a packed byte array into a 4-bit signal strength and a 1-bit modem on/off flag, and
 * returns them in a mutable model. The flag's two possible values are the two constants declared
 * here.
 */
package pritenia.core;

import java.math.BigInteger;

public class ZoleoSatelliteRSSIAndState {
    private final String TAG = ZoleoSatelliteRSSIAndState.class.getSimpleName();

    public static final int SATELLITE_MODEM_OFF = 0;
    public static final int SATELLITE_MODEM_ON = 1;

    /**
     * The low four bits give rssi from 0 to 15, and bit 4 gives the status. For example, the byte
     * 0x1A gives rssi 10 and status 1. Only the last byte affects the result, and an empty array
     * throws NumberFormatException.
     */
    public static SatelliteModemInfoModel getStateFromBits(byte[] value) {
        BigInteger bigInteger = new BigInteger(value);

        int rssi = bigInteger.and(BigInteger.valueOf(0x0F)).intValue();
        int connectionStatus = bigInteger.shiftRight(4).and(BigInteger.valueOf(0x01)).intValue();

        return new SatelliteModemInfoModel(rssi,connectionStatus);
    }

    public static class SatelliteModemInfoModel {
        private int rssi;
        private int connectionStatus;

        public SatelliteModemInfoModel(int rssi, int connectionStatus) {
            this.rssi = rssi;
            this.connectionStatus = connectionStatus;
        }

        public int getRssi() {
            return rssi;
        }

        public void setRssi(int rssi) {
            this.rssi = rssi;
        }

        public int getConnectionStatus() {
            return connectionStatus;
        }

        public void setConnectionStatus(int connectionStatus) {
            this.connectionStatus = connectionStatus;
        }
    }

}
