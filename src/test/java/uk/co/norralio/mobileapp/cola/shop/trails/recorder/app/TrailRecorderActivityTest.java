/*
 * Drives the trail recorder screen on a simulated phone using the TrailScreens helpers, then
 * checks what reached the content provider and the notification manager. The first test runs two
 * recordings on the same screen. It discards the first and checks that against an empty Trails
 * table, then stops the second, which must leave a saved trail and its points. The second test
 * attaches its own RecorderServiceConnection and feeds fixes through the shadow LocationManager.
 * Both tests share the helpers fixes, text and count, and count reads whole tables, so each
 * assertion rests on what earlier steps in the same test wrote.
 */
package uk.co.norralio.mobileapp.cola.shop.trails.recorder.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static uk.co.norralio.mobileapp.cola.shop.trails.TrailScreens.color;
import static uk.co.norralio.mobileapp.cola.shop.trails.TrailScreens.lines;
import static uk.co.norralio.mobileapp.cola.shop.trails.TrailScreens.phone;
import static uk.co.norralio.mobileapp.cola.shop.trails.TrailScreens.show;
import static uk.co.norralio.mobileapp.cola.shop.trails.TrailScreens.until;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.SystemClock;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.Device;
import standin.Phone;
import uk.co.norralio.mobileapp.cola.R;
import uk.co.norralio.mobileapp.cola.shop.it.content.MapfinderContract;

@RunWith(RobolectricTestRunner.class)
public class TrailRecorderActivityTest {

    /**
     * J12: record warns of no GPS until a fix and stores good fixes; the header shows time,
     * distance and speed in the units set (imperial at first); discard removes the trail; stop
     * saves it as RECORDED and opens its details. The notification leads back to the recorder.
     */
    @Test
    public void recordsFixesIntoATrailAndDiscardsOrSavesIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Phone phone = phone();
        Activity recorder = phone.start(TrailRecorderActivity.class);
        show(recorder);

        assertTrue(phone.click(R.id.trails_recorder_record));
        // Before any fix arrives the screen must warn of no GPS. The recorder's notification is
        // posted by then, so it is the first one the shadow NotificationManager holds.
        until(phone, "No GPS signal");
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().get(0);
        assertEquals(TrailRecorderActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        // One fix is recorded before the discard, so the discarded trail had a point to lose.
        fixes(phone, 0, 1);
        assertTrue(phone.click(R.id.trails_recorder_discard));
        assertEquals(0, count(MapfinderContract.Trails.CONTENT_URI));

        assertTrue(phone.click(R.id.trails_recorder_record));
        // Fixes i = 1 to 4 leave three gaps of about 111 m each, roughly 333 m in all. The header
        // shows that as 0.2 miles in the default imperial units.
        fixes(phone, 1, 4);
        assertFalse(phone.screen().contains("No GPS signal"));
        until(phone, "0.2 miles");
        assertTrue(text(recorder, R.id.trails_recorder_average_speed).matches("[0-9.]+ mph"));
        // The first field must be 00 and the second between 01 and 59, so some time has been
        // counted but less than a minute.
        assertTrue(text(recorder, R.id.trails_recorder_total_time).matches("00:(0[1-9]|[1-5][0-9])"));
        // While recording, the first polyline on the map uses the recording line colour.
        assertEquals(recorder.getResources().getColor(R.color.trails_trail_recording_line), color(lines(recorder).get(0)));
        assertTrue(phone.click(R.id.trails_recorder_pause));
        assertTrue(phone.click(R.id.trails_recorder_stop));

        // Stopping opens the metadata editor for the saved trail, and that editor's intent data is
        // the trail's Uri.
        Uri trail = phone.runUntil(TrailMetadataEditForRecorderActivity.class, 60_000).getIntent().getData();
        Cursor row = app.getContentResolver().query(trail, null, null, null, null);
        assertTrue(row.moveToFirst());
        assertEquals("RECORDED", row.getString(row.getColumnIndex("type")));
        row.close();
        // Four points remain, one for each fix of the second recording. The point from the
        // discarded recording went with its trail.
        assertEquals(4, count(MapfinderContract.Points.CONTENT_URI));
        // Once the trail is saved, the recorder's notification is gone.
        assertTrue(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());
    }

    /**
     * A fix that turns poor while recording reaches the recorder's listeners as bad GPS.
     */
    @Test
    public void tellsItsListenersWhenTheGpsTurnsBad() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Phone phone = phone();
        show(phone.start(TrailRecorderActivity.class));
        List<String> heard = new ArrayList<>();
        // Callbacks are appended to heard in the order they arrive, so the final assertion checks
        // both which states were reported and their sequence.
        new RecorderServiceConnection() {
            @Override
            public void onGpsGood() {
                heard.add("good");
            }

            @Override
            public void onGpsBad() {
                heard.add("bad");
            }
        }.connect(app);
        // One step lets the connection settle before recording starts. The first state it reports
        // is bad, since no fix has arrived yet.
        phone.step();
        assertTrue(phone.click(R.id.trails_recorder_record));
        fixes(phone, 0, 1);
        Location poor = new Location(LocationManager.GPS_PROVIDER);
        poor.setLatitude(50.61);
        poor.setLongitude(-3.90);
        poor.setAccuracy(50f);
        poor.setTime(System.currentTimeMillis());
        poor.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // An accuracy of 50 m is coarse enough for the recorder to rate this fix bad. Its
        // wall-clock and elapsed-realtime stamps are set to now, like a live fix.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(poor);
        // The expected sequence is bad before any fix, good after the fix from fixes, and bad
        // after this poor one.
        phone.runUntil(() -> heard.size() == 3, 10_000);
        assertEquals(Arrays.asList("bad", "good", "bad"), heard);
    }

    /**
     * Good fixes about 111 m apart, far enough in time for the GPS provider to pass each on.
     */
    private static void fixes(Phone phone, int from, int count) {
        // Fix i lies at latitude 50.60 + i × 0.001. So fixes(phone, 1, 4) gives 50.601 to 50.604,
        // carrying on from the 50.600 of fixes(phone, 0, 1).
        for (int i = from; i < from + count; i++) {
            Device.giveFix(RuntimeEnvironment.getApplication(), 50.60 + i * 0.001, -3.90, 300);
            for (int j = 0; j < 11; j++) {
                phone.step();
            }
        }
    }

    private static String text(Activity activity, int id) {
        // Reads the current text of a view on the given activity; the cast fails if the id belongs
        // to a view that is not a TextView.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static int count(Uri table) {
        // Counts every row of the table, with no selection, and closes the cursor before
        // returning.
        Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(table, null, null, null, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }
}
