/*
 * Decodes a packed byte array into four two-bit battery fields and returns them in a mutable
 * model. getStateFromBits reads the bytes as one signed big-endian integer. It takes the lowest
 * eight bits as four 2-bit fields, from least to most significant: presence, discharging, charging
 * and level. Each constant group lists the four values, 0 to 3, that one field can hold.
 */
package pritenia.core;

import java.math.BigInteger;

public class ZoleoBatteryPowerState {

    public static final int BATTERY_LEVEL_STATE_UNKNOWN = 0;
    public static final int BATTERY_LEVEL_STATE_NOT_SUPPORTED = 1;
    public static final int BATTERY_LEVEL_STATE_GOOD = 2;
    public static final int BATTERY_LEVEL_STATE_CRITICALLY_LOW = 3;

    public static final int CHARGE_UNKNOWN = 0;
    public static final int CHARGE_NOT_CHARGEABLE = 1;
    public static final int CHARGE_NOT_CHARGING = 2;
    public static final int CHARGE_IS_CHARGING = 3;

    public static final int DISCHARGE_UNKNOWN = 0;
    public static final int DISCHARGE_NOT_SUPPORTED = 1;
    public static final int DISCHARGE_NOT_DISCHARGING = 2;
    public static final int DISCHARGE_IS_DISCHARGING = 3;

    public static final int PRESENCE_UNKNOWN = 0;
    public static final int PRESENCE_NOT_SUPPORTED = 1;
    public static final int PRESENCE_NOT_PRESENT = 2;
    public static final int PRESENCE_IS_PRESENT = 3;

    /**
     * Only the lowest eight bits, which come from the last byte, are read, and any earlier bytes
     * are ignored. A negative byte still gives fields from 0 to 3, because BigInteger masks and
     * shifts in two's complement. For example, the byte 0xE7 (binary 11 10 01 11) gives presence
     * 3, discharging 1, charging 2 and level 3. An empty array makes the BigInteger constructor
     * throw NumberFormatException.
     */
    public static BatteryPowerStateModel getStateFromBits(byte[] value) {
        BigInteger bigInteger = new BigInteger(value);

        int batteryPresentRecord = bigInteger.and(BigInteger.valueOf(3)).intValue();
        BigInteger tmp = bigInteger.shiftRight(2);
        int batteryDischargingRecord = tmp.and(BigInteger.valueOf(3)).intValue();
        tmp = tmp.shiftRight(2);
        int batteryChargingRecord = tmp.and(BigInteger.valueOf(3)).intValue();
        tmp = tmp.shiftRight(2);
        int batteryLevelRecord = tmp.and(BigInteger.valueOf(3)).intValue();

        return new BatteryPowerStateModel(batteryPresentRecord, batteryDischargingRecord, batteryChargingRecord, batteryLevelRecord);
    }


    /**
     * Holds the four decoded fields. Values from getStateFromBits are always between 0 and 3 and
     * match the outer constant groups, but the setters accept any int.
     */
    public static class BatteryPowerStateModel {
        private int batteryPresentState;
        private int batteryDischargingState;
        private int batteryChargingState;
        private int batteryLevelState;

        public BatteryPowerStateModel(int batteryPresentState, int batteryDischargingState, int batteryChargingState, int batteryLevelState) {
            this.batteryPresentState = batteryPresentState;
            this.batteryDischargingState = batteryDischargingState;
            this.batteryChargingState = batteryChargingState;
            this.batteryLevelState = batteryLevelState;
        }

        public int getBatteryPresentState() {
            return batteryPresentState;
        }

        public void setBatteryPresentState(int batteryPresentState) {
            this.batteryPresentState = batteryPresentState;
        }

        public int getBatteryDischargingState() {
            return batteryDischargingState;
        }

        public void setBatteryDischargingState(int batteryDischargingState) {
            this.batteryDischargingState = batteryDischargingState;
        }

        public int getBatteryChargingState() {
            return batteryChargingState;
        }

        public void setBatteryChargingState(int batteryChargingState) {
            this.batteryChargingState = batteryChargingState;
        }

        public int getBatteryLevelState() {
            return batteryLevelState;
        }

        public void setBatteryLevelState(int batteryLevelState) {
            this.batteryLevelState = batteryLevelState;
        }
    }

}
