/*
 * Fills the shared text page layout with the privacy title and text; there is no other state or
 * behaviour.
 */
package pritenia.zoleo.tabs;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import pritenia.zoleo.R;

/**
 * The privacy policy, opened from the about settings.
 */
public class PrivacyPolicyActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This is the same layout as the help page, so both TextView ids must stay in it.
        setContentView(R.layout.activity_text_page);

        ((TextView) findViewById(R.id.tvPageTitle)).setText(R.string.privacy_title);
        ((TextView) findViewById(R.id.tvPageText)).setText(R.string.privacy_text);
    }
}
