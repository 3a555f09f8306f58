/*
 * Round-trips a planned trail through GPX. The trail is built with PlanningEditorImpl, renamed in
 * the provider, exported with GpxExportImpl and read back with GpxImport. The rename and
 * finished() both come before the export. The checks compare the imported row's name and type, and
 * its points in stored order, against the plan.
 */
package uk.co.norralio.mobileapp.cola.shop.trails.share.gpx.exporter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
import java.util.List;

import uk.co.norralio.mobileapp.cola.shop.it.content.MapfinderContract;
import uk.co.norralio.mobileapp.cola.shop.trails.planner.PlanningEditorImpl;
import uk.co.norralio.mobileapp.cola.shop.trails.share.gpx.importer.GpxImport;
import uk.co.norralio.mobileapp.cola.shop.trails.share.gpx.importer.GpxParser;
import uk.co.norralio.mobileapp.cola.shop.trails.share.gpx.importer.ImportEditorImpl;
import uk.co.norralio.mobileapp.cola.shop.warehouse.gis.Point;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GpxExportImplTest {

    /**
     * A plan shared as GPX (as ExportThreadImpl writes it) and imported back (as
     * GpxImportIntentService reads it) is the same planned trail.
     */
    @Test
    public void plannedTrailComesBackFromItsGpx() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ContentResolver resolver = app.getContentResolver();
        // Three points as easting and northing pairs, added in this order.
        double[][] plan = {{530625, 178388}, {531200, 179050}, {532480, 178730}};
        PlanningEditorImpl planner = new PlanningEditorImpl(app);
        for (double[] p : plan) {
            planner.addPoint(new Point(p[0], p[1]));
        }
        Uri planned = planner.getUri();
        ContentValues name = new ContentValues();
        // The name holds &, < and >, which must be escaped in GPX text and must come back
        // unchanged.
        name.put("name", "Vauxhall & Oval <loop>");
        resolver.update(planned, name, null, null);
        planner.finished();

        File gpx = new GpxExportImpl(app).exportGpxForTrail(planned);
        List<Uri> imported = new GpxImport(new ImportEditorImpl(resolver), new GpxParser()).processGpxFiles(new File[]{gpx});

        assertEquals(1, imported.size());
        Cursor trail = resolver.query(imported.get(0), null, null, null, null);
        assertTrue(trail.moveToFirst());
        // The import appends "-Imported GPX" to the name it read from the file.
        assertEquals("Vauxhall & Oval <loop>-Imported GPX", trail.getString(trail.getColumnIndex("name")));
        assertEquals("PLANNED", trail.getString(trail.getColumnIndex("type")));
        trail.close();
        // Points are reached through the imported trail's sessions by a subquery and sorted by
        // _id, so they come back in the order they were stored.
        Cursor points = resolver.query(MapfinderContract.Points.CONTENT_URI, null,
                "session_id IN (SELECT _id FROM sessions WHERE trail_id = ?)",
                new String[]{imported.get(0).getLastPathSegment()}, "_id");
        assertEquals(plan.length, points.getCount());
        for (double[] p : plan) {
            points.moveToNext();
            // Each coordinate may differ from the plan by up to 1, which leaves room for the
            // conversion to latitude and longitude in the GPX file and back.
            assertEquals(p[0], points.getDouble(points.getColumnIndex("easting")), 1);
            assertEquals(p[1], points.getDouble(points.getColumnIndex("northing")), 1);
        }
        points.close();
    }
}
