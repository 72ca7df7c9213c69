/*
 * Shows the tips in the shared text-page layout and turns its action button into a continue
 * button. Pressing it saves the flag and starts the main screen in a fresh task.
 */
package pritenia.zoleo;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import pritenia.core.L;
import pritenia.core.Prefs;
import pritenia.zoleo.tabs.MainActivity;

/**
 * Usage tips shown once after sign-up. Continuing saves "tipsShown", so verification and the
 * permissions screen go straight to the main screen from then on.
 */
public class TipsAppActivity extends AppCompatActivity {
    private static final String TAG = TipsAppActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_text_page);
        L.d(TAG, "onCreate");

        ((TextView) findViewById(R.id.tvPageTitle)).setText(R.string.tips_title);
        ((TextView) findViewById(R.id.tvPageText)).setText(R.string.tips_text);

        Button btnContinue = findViewById(R.id.btnPageAction);
        btnContinue.setText(R.string.tips_button_continue);
        btnContinue.setVisibility(View.VISIBLE);
        btnContinue.setOnClickListener(view -> {
            // Saved before leaving, so any later entry finds the flag already set.
            new Prefs(getApplicationContext()).saveBoolean("tipsShown", true);
            Intent i = new Intent(getApplicationContext(), MainActivity.class);
            // NEW_TASK together with CLEAR_TASK discards the whole task, so going back from the
            // main screen does not return to sign-up screens.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(i);
            // Finishing drops this screen as well.
            finish();
        });
    }
}
