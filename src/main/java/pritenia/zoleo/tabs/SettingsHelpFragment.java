/*
 * Builds the help screen in settings and wires its rows. The back arrow posts a settings
 * transaction event, the help row opens a help activity, and the support row opens a mail composer
 * prefilled with account details. The log row zips the logs directory on a background thread and
 * then offers the archive as an email attachment. Event bus registration runs from onStart to
 * onStop, so SOS updates restyle the toolbar only while the screen is started.
 */
package pritenia.zoleo.tabs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import java.io.File;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import pritenia.core.FileUtils;
import pritenia.core.L;
import pritenia.core.Prefs;
import pritenia.core.SettingsPrefs;
import pritenia.zoleo.R;
import pritenia.zoleo.SOSUtils;
import pritenia.zoleo.events.SOSUpdatedEvent;
import pritenia.zoleo.events.SettingsTransactionEvent;
import pritenia.zoleo.events.StatusBarVisibilityChangedEvent;
import pritenia.zoleo.utils.PrefixUtils;

public class SettingsHelpFragment extends Fragment {

	private static final String TAG = SettingsHelpFragment.class.getSimpleName();

	private ImageView mivBack;
	private Toolbar mToolbar;
	private Prefs prefs;
	ProgressBar mProgressBar;
	TextView mtvEmailLogs;


	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		L.i(TAG, "onCreateView");

		View v = inflater.inflate(R.layout.fragment_settings_help, container, false);

		// prefs stays null when there is no context, and the support email click reads it later.
		if (getContext() != null) {
			prefs = new Prefs(getContext());
		}

		// init view
		mToolbar = v.findViewById(R.id.toolbar);
		mivBack = v.findViewById(R.id.ivBack);
		mivBack.setOnClickListener((View view) -> {
				// Only posts the back tag here; whoever receives the event does the navigation.
				EventBus.getDefault().post(new SettingsTransactionEvent(SettingsContainerFragment.SETTINGS_BACK_TAG, false));
			});

		//help
		v.findViewById(R.id.tvHelp).setOnClickListener((View view) -> {
				startActivity(new Intent(getContext(), HelpActivity.class));
			});

		//email support
		v.findViewById(R.id.clSupportEmail).setOnClickListener((View view) -> {
				// ACTION_SENDTO with a mailto URI limits the chooser to mail apps. The address
				// depends on the registered prefix.
				Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
					"mailto", PrefixUtils.getSupportEmailForRegisteredPrefix(
						getContext(), SettingsPrefs.registeredPrefix), null));
				// Add the subject
				emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.about_text_supportRequest));
				String message;

				// Linked users also get the device IMEI, email and SMS number. For example, an
				// unlinked body is "\n\nAccount Name : X\nPhone Number: Y\n\n". The leading blank
				// lines leave room for the user to type above the details.
				if (SettingsPrefs.isLinked()) {
					message = "\n\n" + "Account Name : " + prefs.getString("myAccountName", "")
					          + "\nPhone Number: " + SettingsPrefs.myAppId
					          + "\nDevice IMEI: " + SettingsPrefs.getMyConnectedZoleoIMEI()
					          + "\nEmail address: " + SettingsPrefs.myZoleoEmail
					          + "\nSMS number: " + SettingsPrefs.myZoleoSMS + "\n\n";
				} else {
					message = "\n\n" + "Account Name : " + prefs.getString("myAccountName", "") + "\nPhone Number: " + SettingsPrefs.myAppId + "\n\n";
				}

				// Add the message
				emailIntent.putExtra(Intent.EXTRA_TEXT, message);

				startActivity(Intent.createChooser(emailIntent, getString(R.string.about_text_sendSupportEmail)));
			});

		((TextView) v.findViewById(R.id.tvSupportEmail)).setText(PrefixUtils.getSupportEmailForRegisteredPrefix(getContext(), SettingsPrefs.registeredPrefix));

		mProgressBar = v.findViewById(R.id.progressBar);
		mtvEmailLogs = v.findViewById(R.id.tvEmailLogs);
		mtvEmailLogs.setOnClickListener(view -> {
				// Swapping the label for the spinner keeps the user from starting a second zip
				// while one runs. onPostExecute swaps them back on the UI thread.
				mProgressBar.setVisibility(View.VISIBLE);
				mtvEmailLogs.setVisibility(View.INVISIBLE);
				AsyncTask<Void, Void, Void> zipFileTask = new AsyncTask<Void, Void, Void>() {
					@Override
					protected void onPostExecute(Void aVoid) {
						mProgressBar.setVisibility(View.INVISIBLE);
						mtvEmailLogs.setVisibility(View.VISIBLE);
					}

					@Override
					protected Void doInBackground(Void... voids) {
						generateZipFile();
						return null;
					}
				};
				// THREAD_POOL_EXECUTOR runs the zip alongside other AsyncTasks instead of queuing
				// it on the default serial executor.
				zipFileTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			});
		return v;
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
		// EventBus throws if the same subscriber registers twice, so registration is checked
		// first.
		if (!EventBus.getDefault().isRegistered(this))
			EventBus.getDefault().register(this);
		// Refreshes the toolbar here because SOS events posted while the fragment was stopped were
		// never received.
		SOSUtils.updateSOSModeToolbar(getContext(), mToolbar, new ImageView[]{mivBack});
	}

	@Override
	public void onStop() {
		L.i(TAG, "onStop");
		if (EventBus.getDefault().isRegistered(this))
			EventBus.getDefault().unregister(this);

		super.onStop();
	}

	@Override
	public void onDestroy() {
		L.v(TAG, "onDestroy");
		super.onDestroy();
	}

	/**
	 * Runs on the AsyncTask worker thread and returns quietly if the fragment has lost its
	 * context.
	 */
	final void generateZipFile() {
		Context context = getContext();
		if (context == null) return;
		String publicAttachmentsDirPath = context.getFilesDir().getPath() + File.separator + "zips" + File.separator;

		File dir = new File(publicAttachmentsDirPath);
		// mkdirs returns false when the directory already exists, so its result is only logged.
		L.d(TAG, "Creating zips dir: " + dir.mkdirs());

		// The timestamp makes each archive name unique, for example
		// files/zips/<name>1700000000000.zip.
		final String outputFileName = publicAttachmentsDirPath + context.getString(R.string.zipped_log_filename) + System.currentTimeMillis() + ".zip";
		String logsDirPath = context.getFilesDir().getAbsolutePath() + File.separator + "logs" + File.separator;
		L.i(TAG, "Zipping files at: " + logsDirPath);
		L.i(TAG, "Zipping files to: " + outputFileName);
		// An attachment is offered only when zipping succeeds; a failure leaves no chooser and no
		// message.
		boolean zipSuccess = FileUtils.zipTarAndTxtFilesWithPasswordAtPath(logsDirPath, outputFileName);

		if (zipSuccess) {
			L.i(TAG, "Zip completed, attaching to email");
			attachToEmail(outputFileName);
		}
	}

	private void attachToEmail(String logsZipPath) {
		L.i(TAG, "Attaching zip file from: " + logsZipPath);
		Context context = getContext();
		if (context == null) return;
		File zipFile = new File(logsZipPath);
		// The authority must match a FileProvider declared for the app, and its paths must cover
		// the zips directory. Otherwise getUriForFile throws IllegalArgumentException.
		Uri uri = FileProvider.getUriForFile(context, "pritenia.zoleo.fileprovider", zipFile);

		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		// The read grant lets the chosen mail app open the content URI without storage
		// permissions.
		intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.putExtra(Intent.EXTRA_STREAM, uri);
		intent.putExtra(Intent.EXTRA_EMAIL, new String[]{PrefixUtils.getSupportEmailForRegisteredPrefix(getContext(), SettingsPrefs.registeredPrefix)});
		intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.about_text_supportRequest));

		startActivity(Intent.createChooser(intent, getString(R.string.about_text_sendSupportEmail)));
	}

	@Subscribe
	public void onStatusBarVisibilityChangedEvent(final StatusBarVisibilityChangedEvent event) {
		L.i(TAG, "received onStatusBarVisibilityChangedEvent: visibility: " + event.visibility);
		Activity activity = getActivity();
		if (activity == null || activity.isFinishing()) return;
	}

	@Subscribe
	public void onSOSUpdatedEvent(final SOSUpdatedEvent event) {
		L.i(TAG, "received SOSUpdatedEvent");
		Activity activity = getActivity();
		if (activity == null || activity.isFinishing()) return;

		// EventBus's default mode delivers on the posting thread, so the toolbar update is moved
		// to the UI thread.
		activity.runOnUiThread(() -> SOSUtils.updateSOSModeToolbar(getContext(), mToolbar, new ImageView[]{mivBack}));
	}

}
