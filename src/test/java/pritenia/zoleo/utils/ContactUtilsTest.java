package pritenia.zoleo.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.github.tamir7.contacts.Contact;
import com.github.tamir7.contacts.Contacts;
import com.github.tamir7.contacts.Query;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import pritenia.core.Prefs;
import pritenia.core.SettingsPrefs;
import pritenia.zoleo.events.ContactSyncFailedEvent;
import standin.contacts.ContactsProvider;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ContactUtilsTest {
    private Application app;
    private ContactsProvider contacts;
    private final CountDownLatch syncFailed = new CountDownLatch(1);

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        contacts = Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        Contacts.initialize(app);
        long ann = contacts.addContact("Ann", null);
        contacts.addPhone(ann, "555-0100", "+15550100", Phone.TYPE_MOBILE, null);
        contacts.addPhone(ann, "555-0199", "+15550199", Phone.TYPE_CUSTOM, "cabin");
        contacts.addEmail(ann, "ann@example.com", Email.TYPE_WORK, null);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities online = ShadowNetworkCapabilities.newInstance();
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), online);
    }

    @Test
    public void labelIsThatOfTheMatchingNumberOrAddressElseTheFirst() {
        Query query = Contacts.getQuery();
        query.whereEqualTo(Contact.Field.PhoneNormalizedNumber, "+15550199");
        List<Contact> found = query.find();

        assertEquals("Cabin:", ContactUtils.getLabel(found, "+15550199", "phone", "email"));
        assertEquals("Mobile:", ContactUtils.getLabel(found, "+15559999", "phone", "email"));
        assertEquals("Work:", ContactUtils.getLabel(found, "ann@example.com", "phone", "email"));
    }

    @Test
    public void syncSendsEveryNumberOfContactsWithPhonesInInternationalForm() throws Exception {
        long bob = contacts.addContact("Bob", null);
        contacts.addPhone(bob, "020 7946 0000", null, Phone.TYPE_HOME, null);
        contacts.addEmail(contacts.addContact("Cat", null), "cat@example.com", Email.TYPE_HOME, null);
        SettingsPrefs.registeredPrefix = "+44";
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        // Synced less than a day ago, so the sync goes ahead only because the numbers' hash changed.
        Prefs prefs = new Prefs(app);
        prefs.saveLong("lastContactSyncTime", System.currentTimeMillis());

        ContactUtils.contactSync(false, prefs, app);

        long hash = Arrays.hashCode(new String[]{"+15550100", "+15550199", "+442079460000"});
        for (int i = 0; i < 100 && prefs.getLong("contactHash", 0) == 0; i++) Thread.sleep(50);
        assertEquals(hash, prefs.getLong("contactHash", 0));
    }

    @Subscribe
    public void onSyncFailed(ContactSyncFailedEvent event) {
        syncFailed.countDown();
    }

    @Test
    public void syncWithoutContactsPermissionFails() throws Exception {
        EventBus.getDefault().register(this);
        try {
            ContactUtils.contactSync(false, new Prefs(app), app);
            assertTrue(syncFailed.await(5, TimeUnit.SECONDS));
        } finally {
            EventBus.getDefault().unregister(this);
        }
    }
}
