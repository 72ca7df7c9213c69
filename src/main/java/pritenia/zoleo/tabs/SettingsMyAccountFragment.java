/*
 * Runs the account settings screen. It shows the saved name and phone number, lets the user edit
 * the name in a dialog, opens RegistrationActivity to change the number, copies values on long
 * press, deletes the account and refreshes contacts. Server calls go through Api210RestClient, and
 * their results come back later as EventBus events. The fragment only receives those events
 * between onStart and onStop, and each handler moves its work onto the UI thread. Dialog widgets
 * are kept in fields so the response handlers can switch progress bars and dismiss the dialog that
 * is showing.
 */
package pritenia.zoleo.tabs;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.kotlinpermissions.KotlinPermissions;

import java.net.HttpURLConnection;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import pritenia.core.L;
import pritenia.core.NetworkUtils;
import pritenia.core.Prefs;
import pritenia.core.SettingsPrefs;
import pritenia.core.SystemUtils;
import pritenia.rest.service.client.Api210RestClient;
import pritenia.rest.service.event.ChangeFriendlyNameResponseEvent;
import pritenia.rest.service.event.DeleteAccountResponseEvent;
import pritenia.zoleo.R;
import pritenia.zoleo.RegistrationActivity;
import pritenia.zoleo.SOSUtils;
import pritenia.zoleo.events.ContactSyncCompletedEvent;
import pritenia.zoleo.events.ContactSyncFailedEvent;
import pritenia.zoleo.events.SOSUpdatedEvent;
import pritenia.zoleo.events.SettingsTransactionEvent;
import pritenia.zoleo.events.StatusBarVisibilityChangedEvent;
import pritenia.zoleo.utils.AlertUtils;
import pritenia.zoleo.utils.ContactUtils;

public class SettingsMyAccountFragment extends Fragment {
    private static final String TAG = SettingsMyAccountFragment.class.getSimpleName();
    private ImageView ivBack;
    private Toolbar toolbar;
    private TextView tvMyAccountNameValue;
    private TextView tvMyAccountPhoneNumberValue;
    private TextView tvRefreshContacts;
    private ProgressBar contactRefreshProgressBar;
    private Prefs mPrefs;
    /**
     * Set true only by the forever-denied callback. It is cleared on accept, on plain denial, or
     * in onStart when the permission is granted. While it is true, the refresh button offers the
     * system settings screen instead of asking again.
     */
    private boolean contactsPermanentlyDenied;
    private String mFriendlyName;
    private String mPhoneNumber;
    /**
     * Holds the value between the OK tap and the response. It is copied into mFriendlyName only on
     * an HTTP 204.
     */
    private String mNewFriendlyName;  //new friendly name object for updating the server

    //for change name
    private EditText etUserName;
    /**
     * These change-name widgets are reassigned each time showChangeNameDialog runs, so they always
     * refer to the most recent dialog.
     */
    private Button   changeNameBtnOK;
    private ProgressBar changeNameProgressBar;
    private AlertDialog  changeNameDialog;

    //for delete account
    private Button deleteBtnOK;
    /**
     * These delete widgets are likewise replaced on every showReallyDeleteAccountDialog call.
     */
    private ProgressBar deleteProgressBar;
    private AlertDialog  deleteDialog;

    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        L.i(TAG, "onCreateView");
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        final View view = inflater.inflate(R.layout.fragment_settings_myaccount, container, false);

        final Context context = getContext();
        // Without a context the view is returned with no listeners and mPrefs stays null, so
        // updateValuesFromPrefs later does nothing.
        if (context != null) {

            mPrefs = new Prefs(context.getApplicationContext());
            ivBack = view.findViewById(R.id.ivBack);
            ivBack.setOnClickListener(v -> {
                // Back navigation is posted as an event rather than handled here; the container's
                // subscriber receives the back tag.
                EventBus.getDefault().post(new SettingsTransactionEvent(SettingsContainerFragment.SETTINGS_BACK_TAG, false));
            });

            toolbar = view.findViewById(R.id.myAccountToolbar);
            tvMyAccountNameValue = view.findViewById(R.id.tvMyAccountNameValue);
            TextView tvAccountNameLabel = view.findViewById(R.id.tvAccountNameLabel);
            tvMyAccountPhoneNumberValue = view.findViewById(R.id.tvMyAccountPhoneNumberValue);
            TextView tvMyAccountPhoneNumberLabel = view.findViewById(R.id.tvMyAccountPhoneNumberLabel);

            // The label and the value share the same handlers, so tapping either one opens the
            // same action.
            tvMyAccountNameValue.setOnClickListener(v -> showChangeNameDialog());
            tvAccountNameLabel.setOnClickListener(v -> showChangeNameDialog());
            tvMyAccountPhoneNumberValue.setOnClickListener(v -> launchRegistration(getContext()));
            tvMyAccountPhoneNumberLabel.setOnClickListener(v -> launchRegistration(getContext()));
            // Copies the cached mFriendlyName, last loaded by updateValuesFromPrefs. Returning
            // true marks the long press as handled, so the tap listener does not also fire.
            tvMyAccountNameValue.setOnLongClickListener(v -> {
                if (getContext() != null) {
                    ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText(getString(R.string.myAccountSettings_text_name), mFriendlyName);
                    // getSystemService can return null; the toast appears only after a clip is
                    // actually set.
                    if (clipboard != null) {
                        clipboard.setPrimaryClip(clip);
                        Toast.makeText(getContext(), getString(R.string.messaging_text_copied), Toast.LENGTH_SHORT).show();
                    }
                    return true;
                }
                return false;
            });
            // Copies SettingsPrefs.myAppId, not the mPhoneNumber shown in the view.
            tvMyAccountPhoneNumberValue.setOnLongClickListener(v -> {
                if (getContext() != null) {
                    ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText(getString(R.string.myAccountSettings_text_phoneNumber),
                            SettingsPrefs.myAppId);
                    if (clipboard != null) {
                        clipboard.setPrimaryClip(clip);
                        Toast.makeText(getContext(), getString(R.string.messaging_text_copied), Toast.LENGTH_SHORT).show();
                    }
                    return true;
                }
                return false;
            });

            TextView tvDeleteAccount = view.findViewById(R.id.tvDeleteAccount);
            tvDeleteAccount.setOnClickListener(v -> showReallyDeleteAccountDialog());
            tvRefreshContacts = view.findViewById(R.id.tvRefreshContacts);
            contactRefreshProgressBar = view.findViewById(R.id.contactRefreshProgressBar);
            tvRefreshContacts.setOnClickListener(v -> {
                // The network is checked first; when offline only an error dialog appears, and
                // neither the permission request nor the sync runs.
                if (NetworkUtils.isNetworkAvailable(getContext())) {

                    // A sync starts only from the onAccepted callback, so a denial never reaches
                    // startContactSync.
                    if (!contactsPermanentlyDenied) {
                        if (getActivity() != null) {
                            KotlinPermissions
                                    .with(getActivity())
                                    .permissions(Manifest.permission.READ_CONTACTS)
                                    .onAccepted(
                                            permissionsResult -> {
                                                L.d(TAG, "Permission Accepted: " + TextUtils.join(", ", permissionsResult));
                                                contactsPermanentlyDenied = false;
                                                startContactSync();
                                            })
                                    .onDenied(
                                            permissionsResult -> {
                                                L.d(TAG, "Permission denied: " + TextUtils.join(", ", permissionsResult));
                                                // A plain denial leaves the flag false, so the next
                                                // tap asks for the permission again.
                                                contactsPermanentlyDenied = false;
                                            })
                                    .onForeverDenied(
                                            permissionsResult -> {
                                                L.d(TAG, "Permission forever denied: " + TextUtils.join(", ", permissionsResult));
                                                // After this, later taps take the else branch and
                                                // show the open-settings dialog.
                                                contactsPermanentlyDenied = true;
                                            })
                                    .ask();
                        }
                    } else {
                        // The OK action opens system settings with the context captured in
                        // onCreateView; the cancel action is null.
                        AlertUtils.showOKCancelDialogWithAction(getContext(), getString(R.string.permission_text_contactPermissionRequired),
                                getString(R.string.permission_text_contactPermanentlyDenied),
                                getString(R.string.permission_text_openSettings),
                                getString(R.string.general_text_cancel),
                                new Runnable() {
                                    @Override
                                    public void run() { SystemUtils.openSettings(context); }
                                },
                                null);
                    }
                } else {
                    AlertUtils.showOKDialog(getContext(), getString(R.string.title_text_error), getString(R.string.general_text_noInternet));
                }
            });
        }
        return view;
    }

    //perform a contact sync
    private void startContactSync() {
        // Throttles syncs using lastContactSyncTime in milliseconds. Its default is 0, so the
        // first sync always passes. Example: last sync at 1,000,000 and now 1,020,000 gives
        // 20,000, which is not over 30,000, so an error dialog appears and no sync starts.
        if (tvRefreshContacts != null) {
            if (getContext() != null) {
                //last contact sync must be more than 30 sec ago
                long lastContactSyncTime = new Prefs(getContext()).getLong("lastContactSyncTime", 0);
                L.i(TAG, "Last contact sync time: " + lastContactSyncTime);
                if ((System.currentTimeMillis() - lastContactSyncTime) > (30 * 1000)) { //30 sec delay
                    L.i(TAG, "Enough time passed or hash changed, performing contact sync");
                    contactRefreshProgressBar.setVisibility(View.VISIBLE);
                    // INVISIBLE rather than GONE keeps the text's space in the layout while the
                    // spinner shows. The busy state stays until a contact-sync event handler calls
                    // stopContactSync.
                    tvRefreshContacts.setVisibility(View.INVISIBLE);
                    ContactUtils.contactSync(true, new Prefs(getContext()), getContext());
                } else {
                    L.i(TAG, "Skipping contact sync, too early");
                    AlertUtils.showOKDialog(getContext(), getString(R.string.title_text_error), getString(R.string.myAccountSettings_text_notEnoughTimeElapsed));
                }
            } else {
                L.e(TAG, "Context is null, skipping contact refresh");
            }
        } else {
            L.e(TAG, "tvRefreshContacts was null, skipping refreshContacts request");
        }
    }

    /**
     * Reverses the busy state of startContactSync. The null guard covers the case where
     * onCreateView had no context and the views were never looked up.
     */
    private void stopContactSync() {
        if (tvRefreshContacts != null) {
            contactRefreshProgressBar.setVisibility(View.GONE);
            tvRefreshContacts.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only sets the extra to true and starts the activity; what the flag changes is up to
     * RegistrationActivity.
     */
    private void launchRegistration(Context context) {
        Intent i = new Intent(context, RegistrationActivity.class);
        i.putExtra("extra_ischangenumber", true);
        startActivity(i);
    }

    /**
     * Uses buttons from the custom layout instead of builder buttons, so tapping Yes does not
     * close the dialog. It stays open with a spinner until onDeleteAccountResponseEvent dismisses
     * it.
     */
    private void showReallyDeleteAccountDialog() {
        final Context context = getContext();
        if (context != null) {
            // ContextThemeWrapper applies AppTheme to the dialog regardless of the host's theme.
            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.AppTheme));
            View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_ok_cancel, null);
            deleteProgressBar = view.findViewById(R.id.progressBar);
            deleteBtnOK = view.findViewById(R.id.btnOK);
            deleteBtnOK.setText(R.string.general_text_yes);
            deleteBtnOK.setAllCaps(true);
            Button btnCancel = view.findViewById(R.id.btnCancel);
            btnCancel.setText(getText(R.string.general_text_no));
            builder.setMessage(getText(R.string.myAccount_text_deleteConfirmation));
            builder.setTitle(getText(R.string.myAccount_text_confirmAccountDeletion));
            builder.setView(view);

            btnCancel.setOnClickListener(v -> {
                // Cancelling also cancels the pending request; onDeleteAccountResponseEvent
                // ignores events flagged as canceled.
                if ((deleteDialog != null) && (deleteDialog.isShowing())) {
                    Api210RestClient.getInstance(context).cancelRequest();
                    deleteDialog.dismiss();
                }
            });

            deleteBtnOK.setOnClickListener(v -> {
                // Hiding Yes while the spinner shows allows one tap per dialog; the button is not
                // restored because every non-canceled response dismisses the dialog.
                Api210RestClient.getInstance(context).deleteAccount(SettingsPrefs.messagingAccountDeviceId);
                deleteProgressBar.setVisibility(View.VISIBLE);
                deleteBtnOK.setVisibility(View.GONE);
            });

            // show() returns the dialog, which is kept so Cancel and the response handler can
            // dismiss it.
            deleteDialog = builder.show();
        }
    }

    /**
     * Built like the delete dialog, but a failed response restores the input, so the user can
     * retry in the same dialog.
     */
    private void showChangeNameDialog() {
        final Context context = getContext();
        if (context != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.AppTheme));
            View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_change_name, null);
            etUserName = view.findViewById(R.id.etUserName);
            changeNameProgressBar = view.findViewById(R.id.progressBar);
            changeNameBtnOK = view.findViewById(R.id.btnOK);
            Button btnCancel = view.findViewById(R.id.btnCancel);

            // Any edit clears the error that an empty submit set on the field.
            etUserName.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(final CharSequence s, final int i, final int i1, final int i2) { }
                @Override
                public void onTextChanged(final CharSequence s, final int i, final int i1, final int i2) { etUserName.setError(null); }
                @Override
                public void afterTextChanged(final Editable editable) { }
            });

            builder.setMessage(getText(R.string.myAccountSettings_text_enterNewName));
            builder.setTitle(getText(R.string.myAccountSettings_text_changeName));
            builder.setView(view);

            btnCancel.setOnClickListener(v -> {
                if ((changeNameDialog != null) && (changeNameDialog.isShowing())) {
                    Api210RestClient.getInstance(context).cancelRequest();
                    changeNameDialog.dismiss();
                }
            });

            changeNameBtnOK.setOnClickListener(v -> {
                // Only empty text is rejected; whitespace such as two spaces has length 2 and is
                // sent as is.
                if (etUserName.getText().toString().length() > 0) {
                    mNewFriendlyName = etUserName.getText().toString();
                    // The pending name is stored before the request so the response handler can
                    // promote it.
                    Api210RestClient.getInstance(context).changeFriendlyName(SettingsPrefs.messagingAccountDeviceId, mNewFriendlyName);
                    changeNameProgressBar.setVisibility(View.VISIBLE);
                    changeNameBtnOK.setVisibility(View.GONE);
                    // The input is hidden while waiting and shown again only when the response is
                    // not 204.
                    etUserName.setVisibility(View.GONE);
                } else {
                    etUserName.setError(getText(R.string.registration_error_invalidUserName));
                }
            });
            changeNameDialog = builder.show();
        }
    }

    /**
     * Reads myAccountName and myAccountPhoneNumber, both defaulting to an empty string. It caches
     * them in fields used by the long-press copy and writes them to the views. It is skipped
     * entirely if onCreateView had no context.
     */
    private void updateValuesFromPrefs() {
        if ((mPrefs != null)) {
            if (tvMyAccountNameValue != null) {
                mFriendlyName = mPrefs.getString("myAccountName", "");
                tvMyAccountNameValue.setText(mFriendlyName);
            }
            if (tvMyAccountPhoneNumberValue != null) {
                mPhoneNumber = mPrefs.getString("myAccountPhoneNumber", "");
                tvMyAccountPhoneNumberValue.setText(mPhoneNumber);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        L.i(TAG, "onResume");
    }

    @Override
    public void onStart() {
        super.onStart();
        L.i(TAG, "onStart");
        // Guarded because registering an already registered subscriber throws in EventBus; onStop
        // undoes it, so events arrive only while the fragment is started.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        // check contacts permission
        Context context = getContext();
        // Only clears the flag and never sets it. A forever denial lasts until the permission is
        // granted, for example in system settings, and the fragment starts again.
        if (context != null && ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            contactsPermanentlyDenied = false;
        }
        // Reloaded on each start, so pref values written while the fragment was stopped appear on
        // return.
        updateValuesFromPrefs();
        // Applied on each start and again whenever SOSUpdatedEvent arrives.
        SOSUtils.updateSOSModeToolbar(getContext(), toolbar, new ImageView[] { ivBack });
    }

    @Override
    public void onStop() {
        L.i(TAG, "onStop");
        // Mirrors the guarded registration in onStart before the superclass stops the fragment.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onStop();
    }

    @Override
    public void onDestroy() {
        L.v(TAG, "onDestroy");
        super.onDestroy();
    }

    @Subscribe
    public void onStatusBarVisibilityChangedEvent(StatusBarVisibilityChangedEvent event) {
        L.i(TAG, "received onStatusBarVisibilityChangedEvent: visibility: " + event.visibility);
        final Activity activity = getActivity();
        if (activity != null && !activity.isFinishing()) {
        }
    }

    @Subscribe
    public void onChangeFriendlyNameResponseEvent(ChangeFriendlyNameResponseEvent event) {
        L.i(TAG, "received ChangeNumberResponseEvent: " + event.getCode());
        final Activity activity = getActivity();
        if (activity != null && !activity.isFinishing() && !event.isCanceled()) {
            activity.runOnUiThread(() -> {
                if (event.getCode() == HttpURLConnection.HTTP_NO_CONTENT) {
                    mFriendlyName = mNewFriendlyName;
                    mPrefs.saveString("myAccountName", mFriendlyName);
                    updateValuesFromPrefs();
                    if ((changeNameDialog != null) && (changeNameDialog.isShowing())) {
                        changeNameDialog.dismiss();
                    }
                } else {
                    // changeNameProgressBar is null until the dialog has been built at least once,
                    // so the restore is skipped in that case.
                    if (changeNameProgressBar != null) {
                        changeNameProgressBar.setVisibility(View.GONE);
                        changeNameBtnOK.setVisibility(View.VISIBLE);
                        etUserName.setVisibility(View.VISIBLE);
                    }
                    AlertUtils.showOKDialog(activity, getString(R.string.title_text_error),
                            getString(R.string.general_text_errorCommunicatingWithServer));
                }
            });
        }
    }

    @Subscribe
    public void onDeleteAccountResponseEvent(DeleteAccountResponseEvent event) {
        L.i(TAG, "received DeleteAccountResponseEvent: " + event.getCode());
        final Activity activity = getActivity();
        if (activity != null && !activity.isFinishing() && !event.isCanceled()) {
            activity.runOnUiThread(() -> {
                if (event.getCode() != HttpURLConnection.HTTP_NO_CONTENT) {
                    AlertUtils.showOKDialog(activity, getString(R.string.title_text_error),
                            getString(R.string.general_text_errorCommunicatingWithServer));
                }
                if ((deleteDialog != null) && (deleteDialog.isShowing())) {
                    deleteDialog.dismiss();
                }
            });
        }
    }

    @Subscribe
    public void onSOSUpdatedEvent(SOSUpdatedEvent event) {
        L.i(TAG, "received SOSUpdatedEvent");
        final Activity activity = getActivity();
        if (activity != null && !activity.isFinishing()) {
            activity.runOnUiThread(() -> {
                SOSUtils.updateSOSModeToolbar(getContext(), toolbar, new ImageView[] { ivBack });
            });
        }
    }

    @Subscribe
    public void onContactSyncCompletedEvent(ContactSyncCompletedEvent event) {
        L.i(TAG, "received ContactSyncCompletedEvent");
        final Activity activity = getActivity();
        if (activity != null && !activity.isFinishing()) {
            activity.runOnUiThread(() -> {
                stopContactSync();
                AlertUtils.showOKDialog(getContext(), null, getString(R.string.myAccountSettings_text_contactUpdateCompleted));
            });
        }
    }

    @Subscribe
    public void onContactSyncFailedEvent(ContactSyncFailedEvent event) {
        L.i(TAG, "received ContactSyncFailedEvent");
        final Activity activity = getActivity();
        if (activity != null && !activity.isFinishing()) {
            activity.runOnUiThread(() -> {
                stopContactSync();
            });
        }
    }
}
