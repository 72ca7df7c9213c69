/*
 * Runs with an account but no linked device, so it uses the not-connected settings tab. Each
 * outgoing mail is read by unwrapping the chooser that the main screen starts, and the log archive
 * is then opened with zip4j from the app's files directory.
 */
package pritenia.zoleo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import java.io.File;

import net.lingala.zip4j.ZipFile;
import org.junit.Test;

import pritenia.core.L;
import pritenia.zoleo.tabs.MainActivity;
import pritenia.zoleo.tabs.MainTab;

/**
 * From the help settings, the help page opens, a support mail is addressed to support with the
 * account's details, and the logs go out zipped with a password through the file provider.
 */
public class HelpJobTest extends JobTestBase {

    /**
     * Takes the next activity start recorded for that activity, asserts it is a chooser, and
     * returns the intent the chooser wraps.
     */
    private Intent chosen(Activity activity) {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void helpPageSupportMailAndZippedLogs() throws Exception {
        signUp("+15555550106", "Finn");
        MainActivity main = launch(MainActivity.class);
        selectTab(main, MainTab.SETTINGS_TAB_NOT_CONNECTED);
        click(main, R.id.tvHelp);
        // Both mails are expected to go to the North America and Canada support address.
        String support = app.getString(R.string.about_text_supportEmailNAAndCanada);

        click(main, R.id.tvHelp);
        Activity help = awaitNext(main);
        assertEquals(app.getString(R.string.help_text), ((TextView) help.findViewById(R.id.tvPageText)).getText().toString());

        click(main, R.id.clSupportEmail);
        Intent mail = chosen(main);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals(support, mail.getData().getSchemeSpecificPart());
        // The mail body carries the account name given at signup.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Finn"));

        // Writes a line first so that the logs have content to pack.
        L.i("HelpJobTest", "a line for the log");
        click(main, R.id.tvEmailLogs);
        // Polls the main thread while other threads work, and reads the chooser only once the logs
        // button is shown.
        waitFor(() -> main.findViewById(R.id.tvEmailLogs).isShown());
        Intent logs = chosen(main);
        assertEquals(Intent.ACTION_SEND, logs.getAction());
        assertEquals(support, logs.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        Uri zip = logs.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("pritenia.zoleo.fileprovider", zip.getAuthority());
        // The archive's file name is the last segment of the content URI, and the file is looked
        // up under zips in the files directory.
        ZipFile zipped = new ZipFile(new File(app.getFilesDir(), "zips/" + zip.getLastPathSegment()));
        assertTrue(zipped.isEncrypted());
        assertTrue(zipped.getFileHeaders().size() > 1);
    }
}
