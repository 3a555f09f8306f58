package uk.co.norralio.mobileapp.cola.shop.it.content;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MapfinderContentProviderTest {

    private final ContentResolver mResolver = RuntimeEnvironment.getApplication().getContentResolver();

    private int count(Uri uri, String column, Uri owner) {
        Cursor cursor = mResolver.query(uri, null, column + " = ?", new String[]{owner.getLastPathSegment()}, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /**
     * The trail list deletes a trail alone; its sessions and points must go with it.
     */
    @Test
    public void deletingATrailDeletesItsSessionsAndPoints() {
        ContentValues trailValues = new ContentValues();
        trailValues.put("type", "RECORDED");
        Uri trail = mResolver.insert(MapfinderContract.Trails.CONTENT_URI, trailValues);

        ContentValues sessionValues = new ContentValues();
        sessionValues.put("trail_id", trail.getLastPathSegment());
        sessionValues.put("start_time", 1000L);
        Uri session = mResolver.insert(MapfinderContract.Sessions.CONTENT_URI, sessionValues);

        ContentValues[] points = new ContentValues[2];
        for (int i = 0; i < points.length; i++) {
            points[i] = new ContentValues();
            points[i].put("session_id", session.getLastPathSegment());
            points[i].put("easting", 292000.0 + i);
            points[i].put("northing", 92500.0);
        }
        mResolver.bulkInsert(MapfinderContract.Points.CONTENT_URI, points);
        assertEquals(1, count(MapfinderContract.Sessions.CONTENT_URI, "trail_id", trail));
        assertEquals(2, count(MapfinderContract.Points.CONTENT_URI, "session_id", session));

        assertEquals(1, mResolver.delete(trail, null, null));

        assertEquals(0, count(MapfinderContract.Sessions.CONTENT_URI, "trail_id", trail));
        assertEquals(0, count(MapfinderContract.Points.CONTENT_URI, "session_id", session));
    }
}
