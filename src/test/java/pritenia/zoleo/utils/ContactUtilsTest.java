/*
 * Checks ContactUtils against an address book filled through the inherited contacts helper. Before
 * each test, Ann is added with a mobile number, a custom "cabin" number and a work email. getLabel
 * is tried against her with a matching number, a non-matching number and a matching address.
 * contactSync's stored contactHash is compared with Arrays.hashCode of the expected international
 * numbers. A sync without READ_CONTACTS is detected through a ContactSyncFailedEvent on the
 * default EventBus.
 */
package pritenia.zoleo.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.github.tamir7.contacts.Contact;
import com.github.tamir7.contacts.Contacts;
import com.github.tamir7.contacts.Query;

import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Before;
import org.junit.Test;

import pritenia.core.Prefs;
import pritenia.core.SettingsPrefs;
import pritenia.zoleo.JobTestBase;
import pritenia.zoleo.events.ContactSyncFailedEvent;

public class ContactUtilsTest extends JobTestBase {
    /**
     * Written by onSyncFailed when EventBus delivers the event and read in waitFor's condition;
     * volatile makes that write visible to the reading thread.
     */
    private volatile boolean syncFailed;

    @Before
    public void ann() {
        long ann = contacts.addContact("Ann");
        contacts.addPhone(ann, "555-0100", "+15550100", Phone.TYPE_MOBILE, null);
        contacts.addPhone(ann, "555-0199", "+15550199", Phone.TYPE_CUSTOM, "cabin");
        contacts.addEmail(ann, "ann@example.com", Email.TYPE_WORK);
    }

    @Test
    public void labelIsThatOfTheMatchingNumberOrAddressElseTheFirst() {
        Query query = Contacts.getQuery();
        // Finds Ann by her normalized cabin number, so all three labels below are drawn from that
        // one contact.
        query.whereEqualTo(Contact.Field.PhoneNormalizedNumber, "+15550199");
        List<Contact> found = query.find();

        // +15550199 matches the custom row, so that row's own label "cabin" is used, capitalized
        // and followed by a colon. +15559999 matches no row, so the label falls back to the first
        // number's type, mobile. The address matches the work email.
        assertEquals("Cabin:", ContactUtils.getLabel(found, "+15550199", "phone", "email"));
        assertEquals("Mobile:", ContactUtils.getLabel(found, "+15559999", "phone", "email"));
        assertEquals("Work:", ContactUtils.getLabel(found, "ann@example.com", "phone", "email"));
    }

    @Test
    public void syncSendsEveryNumberOfContactsWithPhonesInInternationalForm() {
        long bob = contacts.addContact("Bob");
        // Bob's number is stored with no normalized form, so the expected +442079460000 below is
        // the registered prefix +44 followed by the national number without its leading 0 and
        // spaces. Cat has only an email and so adds nothing to the hash.
        contacts.addPhone(bob, "020 7946 0000", null, Phone.TYPE_HOME, null);
        contacts.addEmail(contacts.addContact("Cat"), "cat@example.com", Email.TYPE_HOME);
        SettingsPrefs.registeredPrefix = "+44";
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        // Synced less than a day ago, so the sync goes ahead only because the numbers' hash changed.
        Prefs prefs = new Prefs(app);
        prefs.saveLong("lastContactSyncTime", System.currentTimeMillis());

        ContactUtils.contactSync(false, prefs, app);

        // Ann's two normalized numbers come first, then Bob's converted one; Arrays.hashCode
        // depends on order, so the sync must send them in this order.
        long hash = Arrays.hashCode(new String[]{"+15550100", "+15550199", "+442079460000"});
        // 0 is the default while no hash is stored, so waiting for a non-zero value waits for the
        // sync to save its hash.
        waitFor(() -> prefs.getLong("contactHash", 0) != 0);
        assertEquals(hash, prefs.getLong("contactHash", 0));
    }

    @Subscribe
    public void onSyncFailed(ContactSyncFailedEvent event) {
        syncFailed = true;
    }

    @Test
    public void syncWithoutContactsPermissionFails() {
        // Registered so onSyncFailed receives the event; READ_CONTACTS is not granted in this
        // test.
        EventBus.getDefault().register(this);
        ContactUtils.contactSync(false, new Prefs(app), app);
        waitFor(() -> syncFailed);
    }
}
