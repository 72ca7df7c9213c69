/*
 * Shows the settings About page: the installed app version, links that open the privacy policy,
 * terms and licenses screens, and a back icon that posts a navigation request on EventBus. While
 * started, it listens for SOS updates and refreshes the toolbar through SOSUtils, first in onStart
 * and again on each update, passing the back icon along with the toolbar.
 */
package pritenia.zoleo.tabs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import pritenia.core.L;
import pritenia.zoleo.R;
import pritenia.zoleo.SOSUtils;
import pritenia.zoleo.TermsAndConditionsMoreActivity;
import pritenia.zoleo.events.SOSUpdatedEvent;
import pritenia.zoleo.events.SettingsTransactionEvent;

public class SettingsAboutFragment extends Fragment {
    private static final String TAG = "SettingsAboutFragment";
    private Toolbar toolbar;
    private ImageView ivBack;

    public SettingsAboutFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        L.i(TAG, "onCreateView");

        View rootView = inflater.inflate(R.layout.fragment_settings_about, container, false);
        toolbar = rootView.findViewById(R.id.aboutToolbar);
        ivBack = rootView.findViewById(R.id.ivBack);

        ivBack.setOnClickListener(v -> {
            // Back is handled by whoever receives the SETTINGS_BACK_TAG request, not by this
            // fragment.
            EventBus.getDefault().post(new SettingsTransactionEvent(SettingsContainerFragment.SETTINGS_BACK_TAG, false));
        });

        TextView appVersionValue = rootView.findViewById(R.id.tvAppVersionValue);
        // The version is shown as versionName, a hyphen, then versionCode. If there is no context
        // or the package lookup fails, the text keeps its value from the layout.
        try {
            Context context = getContext();
            if (context != null) {
                PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                appVersionValue.setText(pInfo.versionName + "-" + pInfo.versionCode);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        TextView tvPrivacyPolicy = rootView.findViewById(R.id.tvPrivacyPolicy);
        tvPrivacyPolicy.setOnClickListener(v -> {
            // Show Privacy Policy
            startActivity(new Intent(getContext(), PrivacyPolicyActivity.class));
        });

        TextView tvTermsAndConditions = rootView.findViewById(R.id.tvTermsAndConditions);
        tvTermsAndConditions.setOnClickListener(v -> {
            // Show Terms and Conditions
            Intent intent = new Intent(getContext(), TermsAndConditionsMoreActivity.class);
            // Marks this launch with the boolean extra extra_nav_via_settings set to true.
            intent.putExtra("extra_nav_via_settings", true);
            startActivity(intent);
        });

        TextView tvLicenses = rootView.findViewById(R.id.tvLicenses);
        tvLicenses.setOnClickListener(v -> {
            // Show Licenses
            startActivity(new Intent(getContext(), LicensesActivity.class));
        });
        return rootView;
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
        // Registers once for SOS updates, then applies the current SOS mode to the toolbar with
        // the back icon included.
        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this);
        SOSUtils.updateSOSModeToolbar(getContext(), toolbar, new ImageView[]{ivBack});
    }

    @Override
    public void onStop() {
        L.i(TAG, "onStop");
        // Unregistering here pairs with the registration in onStart, so SOS updates reach this
        // fragment only while it is started.
        if (EventBus.getDefault().isRegistered(this)) EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public void onDestroy() {
        L.v(TAG, "onDestroy");
        super.onDestroy();
    }

    /**
     * Moves the toolbar refresh onto the UI thread and skips it when the activity is missing or
     * finishing, since EventBus may deliver on another thread.
     */
    @SuppressWarnings("unused")
    @Subscribe
    public void onSOSUpdatedEvent(SOSUpdatedEvent event) {
        L.i(TAG, "received SOSUpdatedEvent");
        Activity activity = getActivity();
        if ((activity != null) && !activity.isFinishing()) {
            activity.runOnUiThread(() -> SOSUtils.updateSOSModeToolbar(getContext(), toolbar, new ImageView[]{ivBack}));
        }
    }
}
