/*
 * Drives the settings screen through Phone on a Robolectric device and checks that its choices
 * reach other parts of the app. Each test begins after openSettings, so mPhone.current() is the
 * settings screen at the start. The helpers work by title text: clickPreference finds a row in the
 * preference list and taps it, and choose then taps an entry in the dialog that tap opened. The
 * tests check the screen's text, that Newsletter opens NewsletterActivity, NetworkService's answer
 * on a mobile connection, and the distance units TrailRecorderActivity shows.
 */
package uk.co.norralio.mobileapp.cola.shop.support;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import roboguice.RoboGuice;
import standin.Device;
import standin.Host;
import standin.Phone;
import uk.co.norralio.mobileapp.cola.R;
import uk.co.norralio.mobileapp.cola.shop.newsletter.NewsletterActivity;
import uk.co.norralio.mobileapp.cola.shop.support.app.SettingsActivity;
import uk.co.norralio.mobileapp.cola.shop.trails.recorder.app.TrailRecorderActivity;
import uk.co.norralio.mobileapp.cola.shop.utils.network.NetworkService;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J16: SettingsActivity on a phone with a cellular radio; its choices change what the app does.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    /**
     * The same application is used for system services, the injector and the trail recorder's
     * fixes, so all of them see one device.
     */
    private Application mApp;
    private Phone mPhone;

    @Before
    public void openSettings() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        Host.setUp(mApp);
        // The device id is set on the shadow telephony manager before SettingsActivity starts, so
        // it is in place for anything that reads it during start; the value is used as it stands.
        shadowOf((TelephonyManager) mApp.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("358240051111110");
        mPhone = new Phone(false);
        // Starting here means every helper below can look up the preference list on
        // mPhone.current().
        mPhone.start(SettingsActivity.class);
    }

    @Test
    public void settingsShowBuildInfoAndPreferencesAndOpenTheNewsletter() {
        String screen = mPhone.screen();
        // The screen text is the failure message, so a failed check shows everything that was on
        // screen.
        assertTrue(screen, screen.contains("Version 1.0 / Version Code: 1"));
        assertTrue(screen, screen.contains("Download maps over"));
        // The screen text puts a preference's summary on the next line, indented three spaces, so
        // this checks that Imperial is the units summary before any choice is made.
        assertTrue(screen, screen.contains("Units\n   Imperial (miles)"));

        // clickPreference steps the phone once after its tap, which lets the started
        // NewsletterActivity become current before the check.
        clickPreference("Newsletter");
        assertTrue(mPhone.current() instanceof NewsletterActivity);
    }

    @Test
    public void downloadNetworkSettingDecidesWhetherAMobileNetworkMayDownload() {
        // The active network is a connected mobile one in both checks below, so only the chosen
        // download setting differs between them.
        ConnectivityManager cm = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        NetworkService network = RoboGuice.getInjector(mApp).getInstance(NetworkService.class);

        // The test is bound to dialog positions: entry 0 must refuse a mobile network and entry 1
        // allow it, so reordering the entries changes what each index picks.
        choose("Download maps over", 0);
        assertFalse(network.hasNetworkConnectivity());
        choose("Download maps over", 1);
        assertTrue(network.hasNetworkConnectivity());
    }

    @Test
    public void unitsSettingChangesTheUnitsTheRecorderShows() {
        // Entry 1 of the units dialog gives Metric, as the summary check on the next line
        // confirms.
        choose("Units", 1);
        assertTrue(mPhone.screen(), mPhone.screen().contains("Units\n   Metric (km)"));
        mPhone.start(TrailRecorderActivity.class);
        mPhone.click(R.id.trails_recorder_record);
        // The two fixes are 0.01 degrees of latitude apart, about 1.1 km since a degree of
        // latitude is about 111 km, which is the distance expected below.
        for (int i = 0; i < 2; i++) {
            Device.giveFix(mApp, 50.72 + i * 0.01, -3.53, 40);
            for (int j = 0; j < 11; j++) {
                mPhone.step(); // the recorder takes a fix a second
            }
        }
        TextView distance = (TextView) mPhone.current().findViewById(R.id.trails_recorder_distance_value);
        // The distance text must match exactly, unit label and one decimal included, within 60 000
        // ms of stepping.
        mPhone.runUntil(() -> distance.getText().toString().equals("1.1 km"), 60_000);
    }

    /** Taps the preference with this title. */
    private void clickPreference(String title) {
        // Only the list's current child rows are searched, so a preference scrolled out of view is
        // not found and the method throws.
        ListView list = (ListView) mPhone.current().findViewById(android.R.id.list);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = (TextView) list.getChildAt(i).findViewById(android.R.id.title);
            // Titles are matched whole and exactly; rows without a title view are skipped.
            if (text != null && text.getText().toString().equals(title)) {
                // The row's position and id are passed as the list would pass them on a real tap.
                list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
                // One step lets the click's effect, a dialog or a started activity, happen before
                // the caller looks for it.
                mPhone.step();
                return;
            }
        }
        throw new AssertionError("no preference " + title + " on\n" + mPhone.screen());
    }

    /** Taps the list preference with this title and then the entry at this index of its dialog. */
    private void choose(String title, int entry) {
        // This relies on the tap opening a dialog, as a list preference does, since the dialog
        // used is the latest one ShadowAlertDialog recorded.
        clickPreference(title);
        ListView items = ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getListView();
        // entry must be the index of a child the dialog's list has laid out.
        items.performItemClick(items.getChildAt(entry), entry, items.getItemIdAtPosition(entry));
        mPhone.step();
    }
}
