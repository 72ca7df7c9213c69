package pritenia.zoleo.tabs;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import pritenia.zoleo.R;

/**
 * The licences of the libraries the app uses, opened from the about settings.
 */
public class LicensesActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_text_page);

        ((TextView) findViewById(R.id.tvPageTitle)).setText(R.string.licenses_title);
        ((TextView) findViewById(R.id.tvPageText)).setText(R.string.licenses_text);
    }
}
