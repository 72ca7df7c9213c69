/*
 * Hosts the settings screens in one container view and switches between them when a
 * SettingsTransactionEvent is posted, keeping the int code of the shown screen in
 * currentFragmentTag. Each screen is committed under the name TAG plus its code, used both as the
 * fragment tag and as the back-stack entry name, so popBackStack can find the screen below by that
 * name. Back presses arrive through the MainActivity listener list and pop one level at a time.
 * Link loss and Bluetooth disconnect events send the screens that need a linked device back to the
 * parent screen. Bus handlers run only between onStart and onStop.
 */
package pritenia.zoleo.tabs;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import pritenia.ble.events.BLEDisconnectedByRequestEvent;
import pritenia.ble.events.BLEDisconnectedExceptionEvent;
import pritenia.core.Events.LinkedStateChangedEvent;
import pritenia.core.L;
import pritenia.zoleo.R;
import pritenia.zoleo.events.SettingsTransactionEvent;

/**
 * Implements BackPressedListener so MainActivity can offer it a back press before handling the
 * press itself.
 */
public class SettingsContainerFragment extends Fragment implements BackPressedListener {
	private static final String TAG = SettingsContainerFragment.class.getSimpleName();

	/**
	 * These are the codes carried in SettingsTransactionEvent.fragmentTag. The screen codes 0 to
	 * 10 are also appended to TAG to form tags, so 7 gives "SettingsContainerFragment7". The value
	 * 99 is a command to go back one level, not a screen, and is never stored in
	 * currentFragmentTag.
	 */
	public static final int SETTINGS_BACK_TAG = 99;
	public static final int NOTIFICATION_SETTINGS_TAG = 1;
	public static final int ABOUT_TAG = 2;
	public static final int MYACCOUNT_SETTINGS_TAG = 3;
	public static final int FOLLOWMEMESSAGING_SETTINGS_TAG = 4;
	public static final int MYCONNECTEDZOLEODEVICE_SETTINGS_TAG = 5;
	public static final int HELP_SETTINGS_TAG = 6;
	public static final int CHECKINANDSOS_SETTINGS_TAG = 7;
	public static final int SOS_SETTINGS_TAG = 8;
	public static final int CHECKIN_SETTINGS_TAG = 9;
	public static final int ABOUTMYDEVICE_SETTINGS_TAG = 10;
	/**
	 * The parent list screen and the starting value of currentFragmentTag; while it is current,
	 * back presses and the back command pop nothing.
	 */
	public static final int SETTINGS_PARENT_TAG = 0;

	/**
	 * Holds the last fragment handed to setView or found by popBackStack. onCreateView shows it
	 * again when the view is rebuilt, so a rebuilt view keeps its screen.
	 */
	private Fragment fragment;

	/**
	 * Code of the screen on top. Only setView and popBackStack write it, and it decides back
	 * handling, pop targets and the reset check.
	 */
	private int currentFragmentTag = SETTINGS_PARENT_TAG;


	public static SettingsContainerFragment newInstance() {
		return new SettingsContainerFragment();
	}


	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		L.v(TAG, "onCreateView");

		View view = inflater.inflate(R.layout.fragment_container_settings, container, false);

		// Only the first view build creates the parent screen. Later builds put the last screen
		// back with isDeepLink false, so no deep-link stack is rebuilt.
		if(fragment == null) {
			fragment = new SettingsParentFragment();
		}
		setView(false, fragment);

		return view;
	}

	@Override
	public void onStart() {
		super.onStart();
		L.v(TAG, "onStart");

		// Guarded because onStart can run more than once, and EventBus throws if the same
		// subscriber registers twice.
		if (!EventBus.getDefault().isRegistered(this)) {
			L.d(TAG, "Registering eventbus");
			EventBus.getDefault().register(this);
		}

		// The host must be MainActivity, otherwise the cast throws.
		FragmentActivity activity = getActivity();
		if (activity != null) {
			((MainActivity)activity).addBackPressedListener(this);
		}
	}

	@Override
	public void onStop() {
		L.v(TAG, "onStop");

		// While stopped, posted transaction events are not delivered here, so they change no
		// screen.
		if (EventBus.getDefault().isRegistered(this)) {
			L.d(TAG, "UnRegistering eventbus");
			EventBus.getDefault().unregister(this);
		}

		// Removing the listener here keeps back presses from reaching a stopped container.
		FragmentActivity activity = getActivity();
		if (activity != null) {
			((MainActivity)activity).removeBackPressedListener(this);
		}

		super.onStop();
	}


	@Override
	public void onResume() {
		super.onResume();
		L.v(TAG, "onResume");
	}

	@Override
	public void onPause() {
		L.v(TAG, "onPause");
		super.onPause();
	}

	@Override
	public void onDestroy() {
		L.v(TAG, "onDestroy");

		super.onDestroy();
	}



	@Override
	public boolean onBackPressed() {
		L.v(TAG, "onBackPressed");

		// A container that is hidden, or not the user-visible page, lets the press through even
		// when a child screen is on top.
		if (getUserVisibleHint() && isVisible()) {
			L.d(TAG, "Back Pressed - Settings Visible");

			// Example: on SOS (8) a press pops to Check-in/SOS (7) and returns true, a second
			// press pops to the parent (0), and a third returns false.
			if(currentFragmentTag != SETTINGS_PARENT_TAG) {
				L.d(TAG, "Resetting to parent fragment");
				// not on the parent fragment, so pop from backstack
				popBackStack();
				// true is returned if we've intercepted the back press and are going to previous fragment
				return true;
			}
		} else {
			L.d(TAG, "Container NOT Visible - ignoring");
		}

		// false lets the activity handle the back press
		return false;
	}

	/**
	 * Pops one entry and moves currentFragmentTag to the logical parent of the screen that was
	 * popped. SOS and Check-in return to the Check-in/SOS screen. About-my-device returns to the
	 * connected-device screen. Everything else returns to the parent screen.
	 */
	private void popBackStack() {
		L.d(TAG, "Popping backstack");

		// With no fragment manager or an empty back stack, currentFragmentTag is left as it was.
		if (getFragmentManager() != null) {
			if (getFragmentManager().getBackStackEntryCount() > 0) {

				// The target comes from the code being left, not from the stack. It only matches
				// when setView built the stack in that order, for example a deep-linked SOS with
				// the parent and Check-in/SOS entries below it.
				switch (currentFragmentTag) {
					case SOS_SETTINGS_TAG:
					case CHECKIN_SETTINGS_TAG:
						// popBackStackImmediate finishes the pop before the lookup, so
						// findFragmentByTag sees the screen that is now on top.
						getFragmentManager().popBackStackImmediate();
						fragment = getFragmentManager().findFragmentByTag(TAG + CHECKINANDSOS_SETTINGS_TAG);
						currentFragmentTag = CHECKINANDSOS_SETTINGS_TAG;
						break;
					case ABOUTMYDEVICE_SETTINGS_TAG:
						getFragmentManager().popBackStackImmediate();
						fragment = getFragmentManager().findFragmentByTag(TAG + MYCONNECTEDZOLEODEVICE_SETTINGS_TAG);
						currentFragmentTag = MYCONNECTEDZOLEODEVICE_SETTINGS_TAG;
						break;
					default:
						getFragmentManager().popBackStackImmediate();
						fragment = getFragmentManager().findFragmentByTag(TAG + SETTINGS_PARENT_TAG);
						currentFragmentTag = SETTINGS_PARENT_TAG;
						break;
				}

			} else {
				L.e(TAG, "back stack error, no fragments");
			}
		}
	}

	/**
	 * Replaces the container content with the given fragment and sets currentFragmentTag from its
	 * class. Every screen, the parent included, is added to the back stack under the same tag it
	 * is looked up by. If there is no fragment manager, nothing changes.
	 */
	private void setView(boolean isDeepLink, Fragment fragment) {
		L.v(TAG, "setView: " + fragment.getId());

		if (getFragmentManager() != null) {
			this.fragment = fragment;

			FragmentTransaction fragmentTransaction;

			if (fragment instanceof SettingsParentFragment) {
				L.d(TAG, "fragment instanceof SettingsParentFragment");

				// Emptying the stack first leaves the parent as the only entry, so one pop from
				// any first-level screen lands on it.
				clearBackStack();

				fragmentTransaction = getFragmentManager().beginTransaction();

				currentFragmentTag = SETTINGS_PARENT_TAG;
			} else if (fragment instanceof SettingsNotificationsFragment) {
				L.d(TAG, "fragment instanceof SettingsNotificationsFragment");

				fragmentTransaction = getFragmentManager().beginTransaction();

				currentFragmentTag = NOTIFICATION_SETTINGS_TAG;
			} else if (fragment instanceof SettingsAboutFragment) {
				L.d(TAG, "fragment instanceof SettingsAboutFragment");

				fragmentTransaction = getFragmentManager().beginTransaction();

				currentFragmentTag = ABOUT_TAG;
			} else if (fragment instanceof SettingsMyAccountFragment) {
				L.d(TAG, "fragment instanceof SettingsMyAccountFragment");

				fragmentTransaction = getFragmentManager().beginTransaction();

				currentFragmentTag = MYACCOUNT_SETTINGS_TAG;
			} else if (fragment instanceof SettingsFollowMeMessagingFragment) {
				L.d(TAG, "fragment instanceof SettingsFollowMeMessagingFragment");

				fragmentTransaction = getFragmentManager().beginTransaction();

				currentFragmentTag = FOLLOWMEMESSAGING_SETTINGS_TAG;
			} else if (fragment instanceof SettingsMyConnectedZoleoDeviceFragment) {
				L.d(TAG, "fragment instanceof SettingsMyConnectedZoleoDeviceFragment");

				fragmentTransaction = getFragmentManager().beginTransaction();

				currentFragmentTag = MYCONNECTEDZOLEODEVICE_SETTINGS_TAG;
			} else if (fragment instanceof SettingsAboutMyDeviceFragment) {
				L.d(TAG, "fragment instanceof SettingsAboutMyDeviceFragment");

				fragmentTransaction = getFragmentManager().beginTransaction();

				currentFragmentTag = ABOUTMYDEVICE_SETTINGS_TAG;
			} else if (fragment instanceof SettingsCheckInAndSOSFragment) {
				L.d(TAG, "fragment instanceof SettingsCheckInAndSOSFragment");

				fragmentTransaction = getFragmentManager().beginTransaction();

				currentFragmentTag = CHECKINANDSOS_SETTINGS_TAG;
			} else if (fragment instanceof SettingsSOSFragment) {
				L.d(TAG, "fragment instanceof SettingsSOSFragment");

				// A deep link can open SOS with nothing below it, so the stack is rebuilt as
				// parent, then Check-in/SOS, then SOS, giving back navigation 8 to 7 to 0. Each
				// screen gets its own commit so that each one is a separate back-stack entry.
				if(isDeepLink) {
					L.d(TAG, "DeepLink requested - SettingsSOSFragment");

					// The clear is queued ahead of the two commits below, so the old entries go
					// first.
					clearBackStack();

					// put the parent and check-in/SOS screens underneath so back navigation goes through them
					FragmentTransaction parentFragTransaction = getFragmentManager().beginTransaction();
					parentFragTransaction.replace(R.id.flSettingsContainer, new SettingsParentFragment(), TAG + SETTINGS_PARENT_TAG)
							.setTransition(FragmentTransaction.TRANSIT_NONE)
							.addToBackStack(TAG + SETTINGS_PARENT_TAG);
					parentFragTransaction.commitAllowingStateLoss();


					FragmentTransaction checkinSOSFragTransaction = getFragmentManager().beginTransaction();
					checkinSOSFragTransaction.replace(R.id.flSettingsContainer, new SettingsCheckInAndSOSFragment(), TAG + CHECKINANDSOS_SETTINGS_TAG)
							.setTransition(FragmentTransaction.TRANSIT_NONE)
							.addToBackStack(TAG + CHECKINANDSOS_SETTINGS_TAG);
					checkinSOSFragTransaction.commitAllowingStateLoss();
				} else {
					L.d(TAG, "NOT A DeepLink - SettingsSOSFragment");
				}

				fragmentTransaction = getFragmentManager().beginTransaction();

				currentFragmentTag = SOS_SETTINGS_TAG;
			} else if (fragment instanceof SettingsCheckInFragment) {
				L.d(TAG, "fragment instanceof SettingsCheckInFragment");

				// Same rebuild as the SOS deep link, ending with Check-in (9) on top.
				if(isDeepLink) {
					L.d(TAG, "DeepLink requested - SettingsCheckInFragment");

					clearBackStack();

					// put the parent and check-in/SOS screens underneath so back navigation goes through them
					FragmentTransaction parentFragTransaction = getFragmentManager().beginTransaction();
					parentFragTransaction.replace(R.id.flSettingsContainer, new SettingsParentFragment(), TAG + SETTINGS_PARENT_TAG)
							.setTransition(FragmentTransaction.TRANSIT_NONE)
							.addToBackStack(TAG + SETTINGS_PARENT_TAG);
					parentFragTransaction.commitAllowingStateLoss();


					FragmentTransaction checkinSOSFragTransaction = getFragmentManager().beginTransaction();
					checkinSOSFragTransaction.replace(R.id.flSettingsContainer, new SettingsCheckInAndSOSFragment(), TAG + CHECKINANDSOS_SETTINGS_TAG)
							.setTransition(FragmentTransaction.TRANSIT_NONE)
							.addToBackStack(TAG + CHECKINANDSOS_SETTINGS_TAG);
					checkinSOSFragTransaction.commitAllowingStateLoss();
				} else {
					L.d(TAG, "NOT A DeepLink - SettingsCheckInFragment");
				}

				fragmentTransaction = getFragmentManager().beginTransaction();

				currentFragmentTag = CHECKIN_SETTINGS_TAG;
			} else if (fragment instanceof SettingsHelpFragment) {
				L.d(TAG, "fragment instanceof SettingsHelpFragment");

				fragmentTransaction = getFragmentManager().beginTransaction();

				currentFragmentTag = HELP_SETTINGS_TAG;
			} else {
				// An unmatched type keeps the previous currentFragmentTag, so the new fragment is
				// tagged with the previous screen's code.
				L.e(TAG, "Unknown fragment type requested");

				fragmentTransaction = getFragmentManager().beginTransaction();
			}

			// The tag is built from currentFragmentTag, so currentFragmentTag must be set before this
			// point.
			fragmentTransaction.replace(R.id.flSettingsContainer, fragment, TAG + currentFragmentTag)
					.setTransition(FragmentTransaction.TRANSIT_NONE)
					.addToBackStack(TAG + currentFragmentTag);
			// commitAllowingStateLoss lets the switch happen even after the activity has saved its
			// state, but the change is lost if that saved state is later restored.
			fragmentTransaction.commitAllowingStateLoss();
		}
	}

	private void clearBackStack() {
		// clear back stack
		L.d(TAG, "Clearing backstack cos SETTINGS_PARENT_TAG called or clear requested");
		if (getFragmentManager() != null) {
			// Once the state is saved, popping would throw; the stack is then left as it is.
			if (!getFragmentManager().isStateSaved()) {
				// A null name with INCLUSIVE removes every entry. The pop is asynchronous and runs
				// in order with the transactions committed after it.
				getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
			}
		} else {
			L.e(TAG, "Fragment manager is null");
		}
	}


	/**
	 * EventBus calls this on the posting thread, so the switch is moved to the UI thread. With no
	 * activity the event is dropped.
	 */
	@Subscribe
	public void onSettingsTransactionEvent(SettingsTransactionEvent event) {
		L.i(TAG, "SettingsTransactionEvent received: " + getFragmentTagDescription(event.fragmentTag));

		Activity activity = getActivity();
		if (activity != null) {
			activity.runOnUiThread(() -> {
				if (event.fragmentTag == NOTIFICATION_SETTINGS_TAG) {
					setView(false, new SettingsNotificationsFragment());
				} else if (event.fragmentTag == ABOUT_TAG) {
					setView(false, new SettingsAboutFragment());
				} else if (event.fragmentTag == MYACCOUNT_SETTINGS_TAG) {
					setView(false, new SettingsMyAccountFragment());
				} else if (event.fragmentTag == MYCONNECTEDZOLEODEVICE_SETTINGS_TAG) {
					setView(false, new SettingsMyConnectedZoleoDeviceFragment());
				} else if (event.fragmentTag == FOLLOWMEMESSAGING_SETTINGS_TAG) {
					setView(false, new SettingsFollowMeMessagingFragment());
				} else if (event.fragmentTag == ABOUTMYDEVICE_SETTINGS_TAG) {
					setView(false, new SettingsAboutMyDeviceFragment());
				} else if (event.fragmentTag == CHECKINANDSOS_SETTINGS_TAG) {
					// The deepLink flag is passed only for codes 7 to 9. setView acts on it only
					// for SOS and Check-in, so for Check-in/SOS itself it changes nothing.
					setView(event.deepLink, new SettingsCheckInAndSOSFragment());
				} else if (event.fragmentTag == SOS_SETTINGS_TAG) {
					setView(event.deepLink, new SettingsSOSFragment());
				} else if (event.fragmentTag == CHECKIN_SETTINGS_TAG) {
					setView(event.deepLink, new SettingsCheckInFragment());
				} else if (event.fragmentTag == HELP_SETTINGS_TAG) {
					setView(false, new SettingsHelpFragment());

					// pop on back
				} else if (event.fragmentTag == SETTINGS_BACK_TAG) {
					// At the parent there is nothing to pop, so the back command is ignored.
					if (currentFragmentTag != SETTINGS_PARENT_TAG) {
						popBackStack();
					}
					// clear back stack and go back to parent
				} else if (event.fragmentTag == SETTINGS_PARENT_TAG) {
					// A new parent clears the whole stack through setView. Codes with no branch
					// here, including 6's neighbours outside 0 to 10 and 99, do nothing.
					setView(false, new SettingsParentFragment());
				}
			});
		}
	}


	/**
	 * Sends the six listed screens, which show linked or connected device data, back to the
	 * parent; other screens stay put. It calls onSettingsTransactionEvent directly rather than
	 * through the bus, and since it already runs on the UI thread, runOnUiThread there executes at
	 * once.
	 */
	private void checkIfSettingsShouldReset() {
		L.d(TAG, "checkIfSettingsShouldReset()");

		if (currentFragmentTag == SettingsContainerFragment.MYCONNECTEDZOLEODEVICE_SETTINGS_TAG ||
				currentFragmentTag == SettingsContainerFragment.CHECKINANDSOS_SETTINGS_TAG ||
				currentFragmentTag == SettingsContainerFragment.CHECKIN_SETTINGS_TAG ||
				currentFragmentTag == SettingsContainerFragment.SOS_SETTINGS_TAG ||
				currentFragmentTag == SettingsContainerFragment.ABOUTMYDEVICE_SETTINGS_TAG ||
				currentFragmentTag == SettingsContainerFragment.FOLLOWMEMESSAGING_SETTINGS_TAG
		) {
			L.d(TAG, "checkIfSettingsShouldReset - linked screen so resetting");
			L.i(TAG, "Currently on " + getFragmentTagDescription(currentFragmentTag) + ", popping to parent settings");
			onSettingsTransactionEvent(new SettingsTransactionEvent(SETTINGS_PARENT_TAG, false));
		} else {
			L.d(TAG, "checkIfSettingsShouldReset - not resetting");
		}
	}

	@Subscribe
	public void onLinkedStateChangedEvent(LinkedStateChangedEvent event) {
		L.i(TAG, "LinkedStateChangedEvent received: " + event.linked);

		Activity activity = getActivity();
		// Only a change to unlinked triggers the reset; a new link leaves the screens as they are.
		if (activity != null && !event.linked) {
			if (!activity.isFinishing()) {
				activity.runOnUiThread(this::checkIfSettingsShouldReset);
			}
		}
	}

	/**
	 * Any disconnect applies the same reset check, whatever the device MAC.
	 */
	@Subscribe
	public void onBLEDisconnectedExceptionEvent(BLEDisconnectedExceptionEvent event) {
		L.i(TAG, "BLEDisconnectedExceptionEvent received: " + event.deviceMAC);

		Activity activity = getActivity();

		if (activity != null) {
			if (!activity.isFinishing()) {
				activity.runOnUiThread(this::checkIfSettingsShouldReset);
			}
		}
	}

	/**
	 * A disconnect made on request is treated the same as a failure.
	 */
	@Subscribe
	public void onBLEDisconnectedByRequestEvent(BLEDisconnectedByRequestEvent event) {
		L.i(TAG, "BLEDisconnectedByRequestEvent received");

		Activity activity = getActivity();

		if (activity != null) {
			if (!activity.isFinishing()) {
				activity.runOnUiThread(this::checkIfSettingsShouldReset);
			}
		}
	}

	/**
	 * Maps a code to its constant name, for log lines only. Code 6 (help) has no case and logs as
	 * UNKNOWN, as does any other unlisted number.
	 */
	private String getFragmentTagDescription(int tag) {
		String tagDesc;

		switch(tag) {
			case SETTINGS_BACK_TAG:
				tagDesc = "SETTINGS_BACK_TAG";
				break;
			case NOTIFICATION_SETTINGS_TAG:
				tagDesc = "NOTIFICATION_SETTINGS_TAG";
				break;
			case ABOUT_TAG:
				tagDesc = "ABOUT_TAG";
				break;
			case MYACCOUNT_SETTINGS_TAG:
				tagDesc = "MYACCOUNT_SETTINGS_TAG";
				break;
			case FOLLOWMEMESSAGING_SETTINGS_TAG:
				tagDesc = "FOLLOWMEMESSAGING_SETTINGS_TAG";
				break;
			case MYCONNECTEDZOLEODEVICE_SETTINGS_TAG:
				tagDesc = "MYCONNECTEDZOLEODEVICE_SETTINGS_TAG";
				break;
			case CHECKINANDSOS_SETTINGS_TAG:
				tagDesc = "CHECKINANDSOS_SETTINGS_TAG";
				break;
			case ABOUTMYDEVICE_SETTINGS_TAG:
				tagDesc = "ABOUTMYDEVICE_SETTINGS_TAG";
				break;
			case SOS_SETTINGS_TAG:
				tagDesc = "SOS_SETTINGS_TAG";
				break;
			case CHECKIN_SETTINGS_TAG:
				tagDesc = "CHECKIN_SETTINGS_TAG";
				break;
			case SETTINGS_PARENT_TAG:
				tagDesc = "SETTINGS_PARENT_TAG";
				break;
			default:
				tagDesc = "UNKNOWN";
		}

		return tagDesc;
	}
}
