/*
 * Plans a trail on TrailPlannerActivity's map with three taps at pixel positions, checks the drawn
 * line and its colour, then saves the plan through the details screen and reads the stored trail
 * and points back from the provider. The viewer that opens after saving carries the trail's uri as
 * its intent data, which is how the test finds the row.
 */
package uk.co.norralio.mobileapp.cola.shop.trails.planner.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static uk.co.norralio.mobileapp.cola.shop.trails.TrailScreens.color;
import static uk.co.norralio.mobileapp.cola.shop.trails.TrailScreens.lines;
import static uk.co.norralio.mobileapp.cola.shop.trails.TrailScreens.phone;
import static uk.co.norralio.mobileapp.cola.shop.trails.TrailScreens.tap;

import android.database.Cursor;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import standin.Phone;
import uk.co.norralio.android.maps.Polyline;
import uk.co.norralio.mobileapp.cola.R;
import uk.co.norralio.mobileapp.cola.shop.it.content.MapfinderContract;
import uk.co.norralio.mobileapp.cola.shop.trails.viewer.app.TrailViewerActivity;

@RunWith(RobolectricTestRunner.class)
public class TrailPlannerActivityTest {

    /**
     * J11 and J13: taps on the map add points, drawn as a line in the planner colour; done opens
     * the details, whose save stores the plan as a PLANNED trail, then shown (the saved name is
     * TrailGridActivityTest's).
     */
    @Test
    public void tapsPlanATrailThatIsNamedAndSaved() throws Exception {
        Phone phone = phone();
        phone.start(TrailPlannerActivity.class);
        // Each tap is followed by a step so the map handles it before the next one; three taps
        // should give one line of three points.
        for (float[] pixel : new float[][]{{50, 60}, {150, 200}, {250, 120}}) {
            tap(phone.current(), pixel[0], pixel[1]);
            phone.step();
        }
        // Drawing can take several steps, so this waits until a line appears before counting.
        phone.runUntil(() -> !lines(phone.current()).isEmpty(), 60_000);
        List<Polyline> lines = lines(phone.current());
        assertEquals(1, lines.size());
        assertEquals(3, lines.get(0).getPoints().size());
        // color reads the line's ARGB value by reflection, compared here with the planner colour
        // resource.
        assertEquals(phone.current().getResources().getColor(R.color.trails_planner_blue), color(lines.get(0)));

        // Done opens the details screen, so the name field below is looked up on it.
        assertTrue(phone.click(R.id.trails_planner_done));
        ((EditText) phone.current().findViewById(R.id.trails_metadata_name)).setText("Haldon ridge");
        assertTrue(phone.click(R.id.trails_metadata_save));
        // Saving ends in the viewer, whose intent data is the saved trail's uri.
        phone.runUntil(TrailViewerActivity.class, 60_000);

        Cursor trail = RuntimeEnvironment.getApplication().getContentResolver()
                .query(phone.current().getIntent().getData(), null, null, null, null);
        assertTrue(trail.moveToFirst());
        assertEquals("PLANNED", trail.getString(trail.getColumnIndex("type")));
        trail.close();
        // Counting every point in the provider works because this test stores a single trail, so
        // the three points are the three taps.
        Cursor points = RuntimeEnvironment.getApplication().getContentResolver().query(MapfinderContract.Points.CONTENT_URI,
                null, null, null, null);
        assertEquals(3, points.getCount());
        points.close();
    }
}
