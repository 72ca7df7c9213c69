/*
 * Shows the terms title and text in the shared text-page layout with no accept action, so it never
 * changes eulaAccepted.
 */
package pritenia.zoleo;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The terms, shown from the settings for reading only.
 */
public class TermsAndConditionsMoreActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No listener is set on btnPageAction here, so that button does nothing on this screen.
        setContentView(R.layout.activity_text_page);

        ((TextView) findViewById(R.id.tvPageTitle)).setText(R.string.terms_title);
        ((TextView) findViewById(R.id.tvPageText)).setText(R.string.terms_text);
    }
}
