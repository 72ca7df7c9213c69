/*
 * Shows the terms in the shared text-page layout and turns its action button into an accept
 * button. Accepting is the only path that saves the flag and moves on to registration.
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

/**
 * The terms gate of registration. Accepting saves "eulaAccepted", which RegistrationActivity
 * checks, and goes back to registration; leaving without accepting leaves the gate closed.
 */
public class TermsAndConditionsActivity extends AppCompatActivity {
    private static final String TAG = TermsAndConditionsActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_text_page);
        L.d(TAG, "onCreate");

        ((TextView) findViewById(R.id.tvPageTitle)).setText(R.string.terms_title);
        ((TextView) findViewById(R.id.tvPageText)).setText(R.string.terms_text);

        Button btnAccept = findViewById(R.id.btnPageAction);
        btnAccept.setText(R.string.terms_button_accept);
        // Made visible here; TermsAndConditionsMoreActivity leaves the button as the layout has
        // it.
        btnAccept.setVisibility(View.VISIBLE);
        btnAccept.setOnClickListener(view -> {
            L.i(TAG, "Terms accepted");
            // Saved before RegistrationActivity starts, so it finds the flag already set.
            new Prefs(getApplicationContext()).saveBoolean("eulaAccepted", true);
            startActivity(new Intent(getApplicationContext(), RegistrationActivity.class));
            // Finishing removes the terms from the back stack, so going back from registration
            // does not return here.
            finish();
        });
    }
}
