/*
 * Shows a screen whose button asks for contacts and fine location permissions, then moves on
 * whatever the answer, since accepted, denied and permanently denied all call launchNext.
 * launchNext opens the tips screen while the tipsShown preference is false or missing, and
 * otherwise opens MainActivity in a fresh task.
 */
package pritenia.zoleo;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.kotlinpermissions.KotlinPermissions;

import pritenia.core.L;
import pritenia.core.Prefs;
import pritenia.zoleo.tabs.MainActivity;

public class PermissionsActivity extends AppCompatActivity {
    private static final String TAG = PermissionsActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permissions);
        L.d(TAG, "onCreate");

        final PermissionsActivity act = this;
        final Button btnRequestPermissions = findViewById(R.id.btnRequestPermissions);
        // The permission request starts only on a button tap, not when the screen opens.
        btnRequestPermissions.setOnClickListener(view -> {
            KotlinPermissions.with(act)
                    .permissions(Manifest.permission.READ_CONTACTS, Manifest.permission.ACCESS_FINE_LOCATION)
                    .onAccepted(permissions -> {
                        L.d(TAG, "Permission Accepted: " + TextUtils.join(", ", permissions));
                        launchNext();
                    })
                    .onDenied(permissionsList -> {
                        L.d(TAG, "Permission denied: " + TextUtils.join(", ", permissionsList));
                        launchNext();
                    })
                    .onForeverDenied(permissionsList -> {
                        L.d(TAG, "Permission forever denied: " + TextUtils.join(", ", permissionsList));
                        launchNext();
                    })
                    .ask();
        });
    }

    private void launchNext() {

        Prefs p = new Prefs(getApplicationContext());
        // A missing preference counts as false, and this class never sets it, so the tips screen
        // keeps opening until other code does.
        if (!p.getBoolean("tipsShown", false)) {
            // Tips opens with no flags, so the existing back stack is kept.
            startActivity(new Intent(getApplicationContext(), TipsAppActivity.class));
        } else {
            Intent i = new Intent(getApplicationContext(), MainActivity.class);
            // NEW_TASK with CLEAR_TASK empties the back stack, so pressing back in MainActivity
            // cannot return to this screen.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(i);
        }
        // Finished in both branches, so this screen is never kept on the stack.
        finish();
    }
}
