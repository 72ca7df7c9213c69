package pritenia.zoleo;

import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;

import pritenia.core.Prefs;
import pritenia.core.SettingsPrefs;
import pritenia.rest.service.event.VersionReportResponseEvent;
import pritenia.rest.service.model.VersionReportProperties;

public class VersionReportSyncTest extends JobTestBase {
    private final List<VersionReportResponseEvent> reports = new CopyOnWriteArrayList<>();

    @Subscribe
    public void onReport(VersionReportResponseEvent event) {
        reports.add(event);
    }

    @Test
    public void versionsAreReportedOnceUntilTheyChange() {
        signUp("+15550001111", "Name");
        EventBus.getDefault().register(this);
        SettingsPrefs.setMyConnectedZoleoIMEI("300434060000010");
        SettingsPrefs.zoleoFWVersion = "1.8-0";
        SettingsPrefs.zoleoHWVersion = "B";

        VersionReportSync.sync(app);
        waitFor(() -> reports.size() == 1);
        assertEquals(202, reports.get(0).getCode());
        assertEquals("1.8-0", new Prefs(app).getString("versionReportFWVersion", ""));

        // Unchanged versions send nothing, so the next answer is the one for the new firmware.
        VersionReportSync.sync(app);
        SettingsPrefs.zoleoFWVersion = "1.9-0";
        VersionReportSync.sync(app);
        waitFor(() -> reports.size() == 2);
        assertEquals("1.9-0", ((VersionReportProperties) reports.get(1).moMessage.getProperties()).getDeviceFirmwareRevision());
    }
}
