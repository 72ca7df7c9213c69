/*
 * Holds the last known state of the connected device in static fields for the whole process. Raw
 * one-byte payloads are decoded through ZoleoBatteryPowerState and ZoleoSatelliteRSSIAndState, and
 * other values come in through plain setters. A few setters post EventBus events, and only when a
 * value really changes: modem on/off transitions, a new RA power mode, or a newly computed next RA
 * cycle. sendWeatherRequestbySBD in WeatherUtils reads and lowers availableSlots, which
 * setAvailableSlots caps at MO_QUEUE_OTHER_MAX.
 */
package pritenia.zoleo;

import java.util.Date;
import java.util.TimeZone;

import org.greenrobot.eventbus.EventBus;

import pritenia.core.ByteUtils;
import pritenia.core.DateTimeUtils;
import pritenia.core.L;
import pritenia.core.ZoleoBatteryPowerState;
import pritenia.core.ZoleoSatelliteRSSIAndState;
import pritenia.zoleo.events.NextRACycleChangedEvent;
import pritenia.zoleo.events.RAPowerModeChangedEvent;
import pritenia.zoleo.events.SatelliteModemOffEvent;
import pritenia.zoleo.events.SatelliteModemOnEvent;

public class ZoleoDetails {

	private static final String TAG = "ZoleoDetails";

	public static final byte BATTERY_LEVEL_LOW_PERCENT = 10;
	private static boolean authed;

	/**
	 * Stays -1 until a level has been received or set.
	 */
	private static int batteryLevel = -1; //0-100%
	private static ZoleoBatteryPowerState.BatteryPowerStateModel batteryPowerState = new ZoleoBatteryPowerState.BatteryPowerStateModel(0, 0, 0, 0);

	private static int satelliteRSSI = 0;
	private static int satelliteConnectionStatus = 0;

	private static int raPowerMode = 0;
	private static int messageIndicatorMode = 1;

	private static int ledBrightnessConfig = 1;

	/**
	 * Holds the time the class was loaded until setNextRACycle or setNextRACycleLocal replaces it.
	 */
	private static Date nextRACycleLocal = new Date(System.currentTimeMillis());

	private static Date deviceCurrentTimestampDate;

	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms. The L suffix makes the product a long.
	 */
	private static final long ONE_DAY_IN_MILLIS = 24 * 60 * 60 * 1000L;

	private static byte[] systemAlerts;

	private static int sosState = 0;
	private static Date lastSuccessfulMessageCheck = new Date(System.currentTimeMillis());

	private static boolean embedLocationWithCheckin = true;
	private static int volumeLevel = 1;

	private static final int MO_QUEUE_OTHER_MAX = 20;
	private static int availableSlots;
	private static int activeAuthMethod = 0;

	private static int pendingMOs;
	private static int pendingMTs;
	private static boolean awaitingDeleteMTResponse = false;
	private static boolean awaitingCheckInResponse = false;

	public static int getBatteryLevel() {
		return batteryLevel;
	}

	public static void setBatteryLevel(int batteryLevel) {
		ZoleoDetails.batteryLevel = batteryLevel;
	}

	/**
	 * Only a payload of exactly one byte is accepted; anything else is logged and the previous
	 * level is kept. The byte is signed, so raw values above 127 would be read as negative.
	 */
	public static void setBatteryLevel(byte[] data) {
		if (data != null && data.length == 1) {
			batteryLevel = data[0];
			L.v(TAG, "updating status bar battery level to: " + batteryLevel);
		} else {
			L.e(TAG, "updateBatteryLevel - Invalid data received: " + (data == null ? "null" : ByteUtils.bytesToHexString(data)));
		}
	}

	public static void setBatteryPowerState(byte[] data) {
		if (data != null && data.length == 1) {
			batteryPowerState = ZoleoBatteryPowerState.getStateFromBits(data);
			L.v(TAG, "updating status bar battery power state to presence: " + batteryPowerState.getBatteryPresentState() + ", charge: "
					+ batteryPowerState.getBatteryChargingState() + ", discharge: " + batteryPowerState.getBatteryDischargingState()
					+ ", level state: " + batteryPowerState.getBatteryLevelState());
		} else {
			L.e(TAG, "setBatteryPowerState - Invalid data received: " + (data == null ? "null" : ByteUtils.bytesToHexString(data)));
		}
	}

	public static ZoleoBatteryPowerState.BatteryPowerStateModel getBatteryPowerState() {
		return batteryPowerState;
	}

	public static void setBatteryPowerState(ZoleoBatteryPowerState.BatteryPowerStateModel batteryPowerState) {
		ZoleoDetails.batteryPowerState = batteryPowerState;
	}

	public static void setDeviceAuth(boolean authed) {
		ZoleoDetails.authed = authed;
		L.v(TAG, "updating auth to: " + authed);
	}

	public static boolean isDeviceAuthed() {
		return authed;
	}

	public static void setRSSIAndModemState(byte[] data) {
		if (data != null && data.length == 1) {
			ZoleoSatelliteRSSIAndState.SatelliteModemInfoModel satelliteModemInfoModel = ZoleoSatelliteRSSIAndState.getStateFromBits(data);
			satelliteRSSI = satelliteModemInfoModel.getRssi();

			// The stored status is compared with the new one before it is overwritten, so moving
			// the assignment above this check would stop both events. Events fire only for 1→0 and
			// 0→1; other status values change the field silently.
			if (satelliteConnectionStatus == 1 && satelliteModemInfoModel.getConnectionStatus() == 0) {
				EventBus.getDefault().post(new SatelliteModemOffEvent());
			} else if (satelliteConnectionStatus == 0 && satelliteModemInfoModel.getConnectionStatus() == 1) {
				EventBus.getDefault().post(new SatelliteModemOnEvent());
			}
			satelliteConnectionStatus = satelliteModemInfoModel.getConnectionStatus();
			L.v(TAG, "updating status bar satellite rssi to: " + satelliteRSSI
					+ ", status: " + satelliteConnectionStatus);
		} else {
			L.e(TAG, "setRSSIAndModemState - Invalid data received: " + (data == null ? "null" : ByteUtils.bytesToHexString(data)));
		}
	}

	public static int getSatelliteRSSI() {
		return satelliteRSSI;
	}

	public static void setSatelliteRSSI(int satelliteRSSI) {
		ZoleoDetails.satelliteRSSI = satelliteRSSI;
	}

	public static int getSatelliteConnectionStatus() {
		return satelliteConnectionStatus;
	}

	public static void setSatelliteConnectionStatus(int satelliteConnectionStatus) {
		ZoleoDetails.satelliteConnectionStatus = satelliteConnectionStatus;
	}

	public static void setRAPowerMode(int mode) {
		L.v(TAG, "Setting RA power mode to : " + mode);
		// Setting the same mode again posts no event.
		if (mode != raPowerMode) {
			raPowerMode = mode;
			EventBus.getDefault().post(new RAPowerModeChangedEvent());
		}
	}

	public static int getRaPowerMode() {
		return raPowerMode;
	}

	public static void setNextRACycle(int epochNow, int hour, int minute, int second) {
		// epochNow is in seconds. Multiplying by 1000L widens to long before the multiply, so
		// large epochs do not overflow int.
		Date nowDate = new Date(epochNow * 1000L);
		deviceCurrentTimestampDate = new Date(epochNow * 1000L);
		Date deviceNow = new Date(DateTimeUtils.changeTimezoneOfDate(nowDate, TimeZone.getDefault(), TimeZone.getTimeZone("GMT")));

		//Device time is shifted to GMT so that it can be compared with the hour, min, and sec
		//that come in GMT; if that time has already passed today, the next cycle is tomorrow
		if (hour < deviceNow.getHours()
				|| hour <= deviceNow.getHours() && minute < deviceNow.getMinutes()
				|| hour <= deviceNow.getHours() && minute <= deviceNow.getMinutes() && second < deviceNow.getSeconds()) {
			// A target time equal to the current time counts as not yet passed and stays on today.
			// For example, at 14:30:00 GMT, hour 9 moves to tomorrow at 09:00:00, while hour 14
			// and minute 45 stay today at 14:45:00.
			deviceNow.setTime(deviceNow.getTime() + ONE_DAY_IN_MILLIS);
		}

		// Only the time of day is replaced. The date chosen above, today or tomorrow, is kept.
		deviceNow.setHours(hour);
		deviceNow.setMinutes(minute);
		deviceNow.setSeconds(second);

		Date localRACycle = new Date(DateTimeUtils.changeTimezoneOfDate(deviceNow, TimeZone.getTimeZone("GMT"), TimeZone.getDefault()));
		//Set on local time, just for display purpose
		nextRACycleLocal = localRACycle;
		L.v(TAG, "Next RA cycle GMT: " + deviceNow.toString());
		L.v(TAG, "Next RA cycle Local: " + nextRACycleLocal.toString());

		// Posted on every call, even when the computed cycle is unchanged.
		EventBus.getDefault().post(new NextRACycleChangedEvent());
	}

	public static Date getNextRACycleLocal() {
		return nextRACycleLocal;
	}

	public static void setNextRACycleLocal(Date nextRACycleLocal) {
		ZoleoDetails.nextRACycleLocal = nextRACycleLocal;
	}

	public static Date getDeviceCurrentTimestampDate() {
		return deviceCurrentTimestampDate;
	}

	public static void setDeviceCurrentTimestampDate(Date deviceCurrentTimestampDate) {
		ZoleoDetails.deviceCurrentTimestampDate = deviceCurrentTimestampDate;
	}

	public static byte[] getSystemAlerts() {
		// Returns the same array reference that was stored, so changes made by a caller are seen
		// here.
		return systemAlerts;
	}

	public static void setSystemAlerts(byte[] systemAlerts) {
		ZoleoDetails.systemAlerts = systemAlerts;
	}

	public static int getSosState() {
		return sosState;
	}

	public static void setSosState(int sosState) {
		ZoleoDetails.sosState = sosState;
	}

	public static boolean getEmbedLocationWithCheckin() {
		return embedLocationWithCheckin;
	}

	public static void setEmbedLocationWithCheckin(boolean embedLocationWithCheckin) {
		ZoleoDetails.embedLocationWithCheckin = embedLocationWithCheckin;
	}

	public static Date getLastSuccessfulMessageCheck() {
		return lastSuccessfulMessageCheck;
	}

	public static void setLastSuccessfulMessageCheck(Date lastSuccessfulMessageCheck) {
		ZoleoDetails.lastSuccessfulMessageCheck = lastSuccessfulMessageCheck;
	}

	public static void setVolumeLevel(int volumeLevel) {
		ZoleoDetails.volumeLevel = volumeLevel;
	}

	public static int getVolumeLevel() {
		return volumeLevel;
	}

	/**
	 * Sets both counts in one call, so a reader does not mix a new outgoing count with an old
	 * incoming one.
	 */
	public static void setPendingMOMTCounts(int pendingOutgoingMessages, int pendingIncomingMessages) {
		ZoleoDetails.pendingMOs = pendingOutgoingMessages;
		ZoleoDetails.pendingMTs = pendingIncomingMessages;
	}

	public static int getPendingMOs() {
		return pendingMOs;
	}

	public static void setPendingMOs(int pendingMOs) {
		ZoleoDetails.pendingMOs = pendingMOs;
	}

	public static int getPendingMTs() {
		return pendingMTs;
	}

	public static void setPendingMTs(int pendingMTs) {
		ZoleoDetails.pendingMTs = pendingMTs;
	}

	public static int getAvailableSlots() {
		return availableSlots;
	}

	public static void setAvailableSlots(int availableSlots) {
		// Only the upper bound is clamped. For example, 25 is stored as 20, while lower values,
		// including those reached by decrementing, are stored as given.
		if (availableSlots > MO_QUEUE_OTHER_MAX) {
			availableSlots = MO_QUEUE_OTHER_MAX;
		}
		// The parameter has already been clamped here, so both the field and the log show the
		// capped value.
		ZoleoDetails.availableSlots = availableSlots;
		L.v(TAG, "ZOLEO Available Slots set to: " + availableSlots);
	}

	public static boolean isAwaitingDeleteMTResponse() {
		return awaitingDeleteMTResponse;
	}

	public static void setAwaitingDeleteMTResponse(boolean awaitingDeleteMTResponse) {
		ZoleoDetails.awaitingDeleteMTResponse = awaitingDeleteMTResponse;
	}

	public static boolean isAwaitingCheckInResponse() {
		return awaitingCheckInResponse;
	}

	public static void setAwaitingCheckInResponse(boolean value) {
		L.d(TAG, "setAwaitingCheckInResponse -> " + value);
		// Logged before the assignment so every change of this flag appears in the debug log.
		awaitingCheckInResponse = value;
	}

	public static int getMessageIndicatorMode() {
		return messageIndicatorMode;
	}

	/**
	 * Stores the message indicator mode.
	 */
	public static void setMessageIndicatorMode(int messageIndicatorMode) {
		ZoleoDetails.messageIndicatorMode = messageIndicatorMode;
	}

	public static int getLedBrightnessConfig() {
		return ledBrightnessConfig;
	}

	public static void setLedBrightnessConfig(int ledBrightnessConfig) {
		ZoleoDetails.ledBrightnessConfig = ledBrightnessConfig;
	}

	public static int getActiveAuthMethod() {
		return activeAuthMethod;
	}

	public static void setActiveAuthMethod(int activeAuthMethod) {
		ZoleoDetails.activeAuthMethod = activeAuthMethod;
	}
}
