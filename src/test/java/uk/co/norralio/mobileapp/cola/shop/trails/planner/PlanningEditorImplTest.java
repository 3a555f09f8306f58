/*
 * Drives PlanningEditorImpl directly against the app's content provider under a plain Application,
 * with no activity. Two points are added, the trail row the planner created is read back by its
 * uri, and its points are read through the sessions that belong to that trail; finished then ends
 * editing.
 */
package uk.co.norralio.mobileapp.cola.shop.trails.planner;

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
import uk.co.norralio.mobileapp.cola.shop.warehouse.gis.Point;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PlanningEditorImplTest {

    /**
     * The planner adds each tapped grid point; the first one starts a PLANNED trail.
     */
    @Test
    public void firstPointStartsAPlannedTrail() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        PlanningEditorImpl planner = new PlanningEditorImpl(RuntimeEnvironment.getApplication());
        // A new planner is not editing before any point is added.
        assertFalse(planner.isEditing());

        planner.addPoint(new Point(292000, 92500));
        planner.addPoint(new Point(293000, 93500));
        // The uri is read after the points, once the first addPoint has created the trail.
        Uri trail = planner.getUri();
        assertTrue(planner.isActive());
        assertEquals(TrailType.PLANNED, planner.getType());

        Cursor row = resolver.query(trail, null, null, null, null);
        assertTrue(row.moveToFirst());
        assertEquals("PLANNED", row.getString(row.getColumnIndex("type")));
        row.close();
        // Points belong to sessions, not trails, so the subquery gathers every session of this
        // trail; ordering by _id makes the last row the last point added.
        Cursor points = resolver.query(MapfinderContract.Points.CONTENT_URI, null,
                "session_id IN (SELECT _id FROM sessions WHERE trail_id = ?)", new String[]{trail.getLastPathSegment()}, "_id");
        assertEquals(2, points.getCount());
        assertTrue(points.moveToLast());
        // Delta 0: the easting and northing are stored exactly as given.
        assertEquals(293000, points.getDouble(points.getColumnIndex("easting")), 0);
        assertEquals(93500, points.getDouble(points.getColumnIndex("northing")), 0);
        points.close();

        // Only isEditing is checked after finished.
        planner.finished();
        assertFalse(planner.isEditing());
    }
}
