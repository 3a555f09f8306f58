/*
 * Drives the app's content provider through the application's ContentResolver, with no activity,
 * to check three rules: deleting a trail takes its sessions and points with it, a bulk insert
 * holding one bad row keeps no rows and returns 0, and an image written again with fewer bytes is
 * read back with no tail of the old bytes. Helpers insert a trail and a session through the
 * provider and build point rows, and each test inserts every row it checks.
 */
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

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Robolectric runs these tests under a plain android.app.Application, not the app's own
 * Application class; the provider is still reached through the resolver.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MapfinderContentProviderTest {

    private final ContentResolver mResolver = RuntimeEnvironment.getApplication().getContentResolver();

    /**
     * Counts the rows of uri whose column equals the owner's last path segment: a trail Uri ending
     * in "5" gives the selection trail_id = ? with "5". The cursor is closed before the count is
     * returned.
     */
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
        Uri trail = newTrail();
        Uri session = newSession(trail);

        ContentValues[] points = new ContentValues[2];
        for (int i = 0; i < points.length; i++) {
            points[i] = new ContentValues();
            points[i].put("session_id", session.getLastPathSegment());
            // Eastings 292000.0 and 292001.0 keep the two point rows apart.
            points[i].put("easting", 292000.0 + i);
            points[i].put("northing", 92500.0);
        }
        mResolver.bulkInsert(MapfinderContract.Points.CONTENT_URI, points);
        // Both children are counted before the delete, so the zero counts after it can only come
        // from the delete.
        assertEquals(1, count(MapfinderContract.Sessions.CONTENT_URI, "trail_id", trail));
        assertEquals(2, count(MapfinderContract.Points.CONTENT_URI, "session_id", session));

        // Deletes by the trail's own item Uri with no selection; the result 1 counts only the
        // trail row, although its session and points go too.
        assertEquals(1, mResolver.delete(trail, null, null));

        assertEquals(0, count(MapfinderContract.Sessions.CONTENT_URI, "trail_id", trail));
        assertEquals(0, count(MapfinderContract.Points.CONTENT_URI, "session_id", session));
    }

    /** Issue 22: a bulk insert with a row of no stored trail or session keeps none and says so. */
    @Test
    public void aBulkInsertWithAFailingRowReportsNothingInserted() {
        Uri trail = newTrail();
        Uri session = newSession(trail);

        // The second row's owner id is "999", which no insert made. The return must be 0, and the
        // count after it must also be 0, so the valid first row is not kept either: the insert is
        // all or nothing.
        assertEquals(0, mResolver.bulkInsert(MapfinderContract.Points.CONTENT_URI,
                new ContentValues[]{point("session_id", session), point("session_id", Uri.parse("x/999"))}));
        assertEquals(0, count(MapfinderContract.Points.CONTENT_URI, "session_id", session));
        // The same rule for waypoints, whose owner column is trail_id rather than session_id.
        assertEquals(0, mResolver.bulkInsert(MapfinderContract.Waypoints.CONTENT_URI,
                new ContentValues[]{point("trail_id", trail), point("trail_id", Uri.parse("x/999"))}));
        assertEquals(0, count(MapfinderContract.Waypoints.CONTENT_URI, "trail_id", trail));
    }

    /** Issue 22: a trail's image written again, smaller, is read back without the old one's bytes. */
    @Test
    public void aSmallerImageWrittenOverALargerOneIsReadBackWhole() throws Exception {
        Uri image = Uri.withAppendedPath(MapfinderContract.Images.CONTENT_URI, "7");
        // 14 bytes are written first, then 5; reading back exactly "small" shows that opening in
        // "w" mode cuts the old file to the new length.
        write(image, "a larger image");
        write(image, "small");
        // The provider keeps image 7 as images/7 under the app's external files directory.
        File file = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "images/7");
        assertEquals("small", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    /**
     * Inserts a RECORDED trail and returns the Uri the provider gives it; callers use its last
     * path segment as the trail id.
     */
    private Uri newTrail() {
        ContentValues trailValues = new ContentValues();
        trailValues.put("type", "RECORDED");
        return mResolver.insert(MapfinderContract.Trails.CONTENT_URI, trailValues);
    }

    private Uri newSession(Uri trail) {
        ContentValues sessionValues = new ContentValues();
        sessionValues.put("trail_id", trail.getLastPathSegment());
        sessionValues.put("start_time", 1000L);
        return mResolver.insert(MapfinderContract.Sessions.CONTENT_URI, sessionValues);
    }

    /**
     * The caller picks the owner column, so one helper builds point rows (session_id) and waypoint
     * rows (trail_id).
     */
    private static ContentValues point(String column, Uri owner) {
        ContentValues values = new ContentValues();
        values.put(column, owner.getLastPathSegment());
        values.put("easting", 292000.0);
        values.put("northing", 92500.0);
        return values;
    }

    /** As ContentResolver.openOutputStream, whose own close Robolectric can't do on this JVM. */
    private void write(Uri uri, String text) throws Exception {
        // The stream is built on the descriptor's FileDescriptor and closed by the try block after
        // the single write.
        try (OutputStream out = new FileOutputStream(mResolver.openFileDescriptor(uri, "w").getFileDescriptor())) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }
}
