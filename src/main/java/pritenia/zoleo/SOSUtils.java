package pritenia.zoleo;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;

import pritenia.ble.BLEManager;
import pritenia.ble.api.BLEApi;
import pritenia.comms.sbd.SOSContactsMT;
import pritenia.core.L;
import pritenia.core.Prefs;
import pritenia.core.SettingsPrefs;

/**
 * Persists SOS contacts and applies the SOS-mode styling to toolbars.
 */
public class SOSUtils {

	private static final String TAG = SOSUtils.class.getSimpleName();

	/**
	 * Ignored when null. Otherwise it writes "sosData5" and an update time, then reloads the
	 * in-memory SOS data.
	 */
	public static void saveSOSContacts(Prefs prefs, SOSContactsMT sosContacts) {
		if(sosContacts != null) {
			L.i(TAG, "Saving SOS contacts to xml prefs: "+sosContacts.getContacts());
			prefs.saveString("sosData5", sosContacts.getContacts());
			prefs.saveLong("sosLastUpdate", System.currentTimeMillis());
			SettingsPrefs.reloadSOSData(prefs);
		}
	}

	/**
	 * Must write the same keys as the SOSContactsMT overload so that both paths reload the same
	 * data.
	 */
	public static void saveSOSContacts(Prefs prefs, String encodedContacts) {
		if(encodedContacts != null) {
			L.i(TAG, "Saving SOS contacts string to xml prefs: "+encodedContacts);
			prefs.saveString("sosData5", encodedContacts);
			prefs.saveLong("sosLastUpdate", System.currentTimeMillis());
			SettingsPrefs.reloadSOSData(prefs);
		}
	}

	// Used to switch the toolbar to sos mode looks/colors
	public static void updateSOSModeToolbar(Context context, Toolbar toolbar, ImageView[] toolbarIcons) {

		// Check for null views (could happen if the activity does not have a toolbar)
		if(context != null && toolbar != null) {
			// Only ACTIVE gets SOS colours. PENDING, SENDING and CANCELLING keep the normal look.
			if (ZoleoDetails.getSosState() == SOSState.ACTIVE) {
				toolbar.setBackgroundColor(ContextCompat.getColor(context, R.color.colorSOSBackground));
				setToolbarTitleAndSubTitleTextColor(toolbar, Color.WHITE);
				tintImageView(toolbarIcons, Color.WHITE);
			} else {
				toolbar.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
				setToolbarTitleAndSubTitleTextColor(toolbar, Color.BLACK);
				tintImageView(toolbarIcons, Color.BLACK);
			}
		} else {
			L.e(TAG, "updateSOSModeToolbar - View or context is null, ignoring");
		}
	}

	private static void tintImageView (ImageView[] toolbarIcons, int color){
		// A null or empty array is a no-op, and null entries are skipped.
		if(toolbarIcons != null && toolbarIcons.length > 0) {
			for(ImageView icon: toolbarIcons) {
				if(icon != null) {
					ImageViewCompat.setImageTintList(icon, ColorStateList.valueOf(color));
				}
			}
		}
	}

	private static void setToolbarTitleAndSubTitleTextColor(Toolbar toolbar, int color) {
		TextView toolbarTitle = toolbar.findViewById(R.id.tvToolbarTitle);
		if (toolbarTitle != null) {
			toolbarTitle.setTextColor(color);
		}

		TextView toolbarSubtitle = toolbar.findViewById(R.id.tvToolbarSubtitle);
		if (toolbarSubtitle != null) {
			toolbarSubtitle.setTextColor(color);
		}
	}

	/**
	 * Asks the Zoleo to download a new SOS contacts list payload over SBD.
	 * Use case: update SOS contacts if they have been changed on another device of this same user.
	 * @return true if the command sent to the Zoleo successfully, false if Bluetooth is disconnected
	 */
	public static boolean requestSOSContactsListOverSBD(Context context) {
		BLEManager bleManager = BLEManager.getInstance(context);
		// Returns false when Bluetooth is disconnected; nothing is sent and the timestamp is left
		// unchanged.
		if(bleManager.isConnected()) {
			BLEApi.sendSOSContactMOMessage(context, bleManager.getNextBLEMessageId(new Prefs(context)));
			// Records when the request was sent, not when the contacts arrive.
			SettingsPrefs.sosContactsLastUpdate = System.currentTimeMillis();
			return true;
		} else {
			return false;
		}
	}

}
