/*
 * Checks the distance and speed strings of the recorder header for a recorded trail built directly
 * in the content provider. The test inserts one trail with two sessions of two points each, then
 * switches the units preference between METRIC and IMPERIAL. TrailServiceImpl is built by hand and
 * given its editor and unit provider by field assignment, which must happen before getDistance or
 * getAverageSpeed is called. The session helper inserts a session row under the trail, then its
 * points under that session, because each insert needs the id of the row above it.
 */
package uk.co.norralio.mobileapp.cola.shop.trails.service;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import uk.co.norralio.mobileapp.cola.shop.it.content.MapfinderContract;
import uk.co.norralio.mobileapp.cola.shop.support.UnitPreferenceProviderImpl;
import uk.co.norralio.mobileapp.cola.shop.trails.recorder.RecordingEditorImpl;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TrailServiceImplTest {

    /**
     * A fixed start timestamp in milliseconds; every session is placed at an offset from it.
     */
    private static final long T = 1400000000000L;
    private static final long MINUTE = 60000L;

    /**
     * The recorder header's figures: distance sums each session's own line (not the gap between
     * sessions), speed divides it by the sessions' recorded time, both in the units set.
     */
    @Test
    public void distanceAndSpeedOfARecordedTrailCountOnlyItsSessions() {
        Application app = RuntimeEnvironment.getApplication();
        ContentResolver resolver = app.getContentResolver();
        ContentValues values = new ContentValues();
        values.put("type", "RECORDED");
        Uri trail = resolver.insert(MapfinderContract.Trails.CONTENT_URI, values);
        // The first session runs 30 minutes, from (292000, 92500) to (295000, 96500). That is a
        // 3000 by 4000 step, so 5000 m.
        session(resolver, trail, T, T + 30 * MINUTE, new double[]{292000, 92500}, new double[]{295000, 96500});
        // The second session starts 30 minutes after the first ends, runs 30 minutes and moves
        // 1000 m east. The jump between the two sessions, about 6.4 km, must not be counted.
        session(resolver, trail, T + 60 * MINUTE, T + 90 * MINUTE, new double[]{300000, 92500}, new double[]{301000, 92500});
        TrailServiceImpl service = new TrailServiceImpl(app, resolver);
        service.mRecordingEditor = new RecordingEditorImpl(app);
        service.mUnitPreferenceProvider = new UnitPreferenceProviderImpl(app);

        // 5000 + 1000 = 6000 m gives "6 km". Over the 60 recorded minutes, not the 90 from first
        // start to last end, that is 6.0 km/h.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("units", "METRIC").commit();
        assertEquals("6 km", service.getDistance(trail));
        assertEquals("6.0 km/h", service.getAverageSpeed(trail));
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("units", "IMPERIAL").commit();
        // 6 km is about 3.728 miles, shown as "3.7 miles", and per hour as "3.73 mph".
        assertEquals("3.7 miles", service.getDistance(trail));
        assertEquals("3.73 mph", service.getAverageSpeed(trail));
    }

    private static void session(ContentResolver resolver, Uri trail, long start, long end, double[]... points) {
        ContentValues values = new ContentValues();
        // Each child row points at its parent by the id taken from the last path segment of the
        // parent's inserted Uri.
        values.put("trail_id", trail.getLastPathSegment());
        values.put("start_time", start);
        values.put("end_time", end);
        Uri session = resolver.insert(MapfinderContract.Sessions.CONTENT_URI, values);
        for (double[] point : points) {
            values = new ContentValues();
            values.put("session_id", session.getLastPathSegment());
            values.put("easting", point[0]);
            values.put("northing", point[1]);
            resolver.insert(MapfinderContract.Points.CONTENT_URI, values);
        }
    }
}
