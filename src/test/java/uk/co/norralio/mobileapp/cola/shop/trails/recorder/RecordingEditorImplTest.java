/*
 * Drives RecordingEditorImpl through record, pause, record and stop, timing each call with timed,
 * then checks what the provider holds. The trail must have two sessions: the first opened by the
 * first record and closed by pause, the second opened by the second record and closed by stop.
 * Each stored start and end time must fall between the clock readings around the call that set it,
 * and each session must hold the fixes added while it was open.
 */
package uk.co.norralio.mobileapp.cola.shop.trails.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import uk.co.norralio.mobileapp.cola.shop.it.content.MapfinderContract;
import uk.co.norralio.mobileapp.cola.shop.trails.ActiveTrailProvider.TrailType;
import uk.co.norralio.mobileapp.cola.shop.warehouse.gis.GpsPoint;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RecordingEditorImplTest {

    /**
     * Runs the call between two clock readings, kept a few milliseconds apart from the calls
     * around it, and returns the readings.
     */
    private static long[] timed(Runnable call) throws InterruptedException {
        // With the 5 ms gaps, a time written by a neighbouring call lands outside this call's
        // range, so a start or end stored by the wrong call fails the check.
        Thread.sleep(5);
        long before = System.currentTimeMillis();
        call.run();
        long after = System.currentTimeMillis();
        Thread.sleep(5);
        return new long[]{before, after};
    }

    /**
     * As the record service drives it: record, fixes, pause, record again, a fix, stop.
     */
    @Test
    public void recordPausedAndStoppedTrailIsRecordedWithItsSessionTimes() throws Exception {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        RecordingEditorImpl recorder = new RecordingEditorImpl(RuntimeEnvironment.getApplication());

        // The method reference passes the call unrun, so timed can read the clock on each side of
        // it.
        long[] record1 = timed(recorder::record);
        Uri trail = recorder.getUri();
        assertEquals(TrailType.RECORDED, recorder.getType());
        // Fix times come from the clock; only the number of points per session is checked.
        recorder.addPoint(new GpsPoint(50.7225, -3.5297, 40, System.currentTimeMillis()));
        recorder.addPoint(new GpsPoint(50.7230, -3.5290, 42, System.currentTimeMillis()));
        long[] pause = timed(recorder::pause);
        // Pausing keeps the recorder editing; only finished ends it.
        assertTrue(recorder.isEditing());
        long[] record2 = timed(recorder::record);
        recorder.addPoint(new GpsPoint(50.7240, -3.5280, 45, System.currentTimeMillis()));
        long[] stop = timed(recorder::finished);
        assertFalse(recorder.isEditing());

        Cursor row = resolver.query(trail, null, null, null, null);
        assertTrue(row.moveToFirst());
        assertEquals("RECORDED", row.getString(row.getColumnIndex("type")));
        row.close();

        // Sessions are ordered by _id, so row 0 is the first recording stretch.
        Cursor sessions = resolver.query(MapfinderContract.Sessions.CONTENT_URI, null, "trail_id = ?",
                new String[]{trail.getLastPathSegment()}, "_id");
        assertEquals(2, sessions.getCount());
        // times[i][0] bounds session i's start and times[i][1] its end: session 0 runs from
        // record1 to pause, session 1 from record2 to stop.
        long[][][] times = {{record1, pause}, {record2, stop}};
        // Two fixes went in before the pause and one after.
        int[] points = {2, 1};
        for (int i = 0; i < 2; i++) {
            sessions.moveToPosition(i);
            assertBetween(times[i][0], sessions.getLong(sessions.getColumnIndex("start_time")));
            assertBetween(times[i][1], sessions.getLong(sessions.getColumnIndex("end_time")));
            Cursor cursor = resolver.query(MapfinderContract.Points.CONTENT_URI, null, "session_id = ?",
                    new String[]{sessions.getString(sessions.getColumnIndex("_id"))}, null);
            assertEquals(points[i], cursor.getCount());
            cursor.close();
        }
        sessions.close();
    }

    private static void assertBetween(long[] range, long time) {
        // Both ends are inclusive, so a stored time equal to a reading taken just before or after
        // the call still passes.
        assertTrue(time + " not in " + range[0] + ".." + range[1], range[0] <= time && time <= range[1]);
    }
}
