/*
 * Exercises both ways the app shares a trail as GPX, and parses each offered file back with
 * GpxParser. A recorded trail with two sessions is written through RecordingEditorImpl and shared
 * from the trail grid's popup menu. A planned trail is made with TrailScreens.trail and shared by
 * starting ShareTrailActivity on its Uri. sharedFile waits for the chooser intent that follows
 * each export and takes it off the queue of started activities, so the two shares run one after
 * the other and each is read by its own call.
 */
package uk.co.norralio.mobileapp.cola.shop.trails.share.gpx.importer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static uk.co.norralio.mobileapp.cola.shop.trails.TrailScreens.phone;
import static uk.co.norralio.mobileapp.cola.shop.trails.TrailScreens.trail;
import static uk.co.norralio.mobileapp.cola.shop.trails.TrailScreens.until;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.widget.PopupMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.util.List;

import standin.Phone;
import uk.co.norralio.mobileapp.cola.R;
import uk.co.norralio.mobileapp.cola.shop.trails.ActiveTrailProvider.TrailType;
import uk.co.norralio.mobileapp.cola.shop.trails.app.TrailGridActivity;
import uk.co.norralio.mobileapp.cola.shop.trails.recorder.RecordingEditorImpl;
import uk.co.norralio.mobileapp.cola.shop.trails.share.app.ShareTrailActivity;
import uk.co.norralio.mobileapp.cola.shop.warehouse.gis.GpsPoint;

@RunWith(RobolectricTestRunner.class)
public class SharedGpxTest {

    /**
     * J14: the trail menu's share writes a recorded trail as a GPX track, one segment a session,
     * and ShareTrailActivity a planned one as a route; each file is offered in a share intent and
     * reads back as the same kind of trail.
     */
    @Test
    public void sharesATrackForARecordedTrailAndARouteForAPlannedOne() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Phone phone = phone();
        RecordingEditorImpl recorder = new RecordingEditorImpl(app);
        // Recording, pausing and recording again split the points into two sessions: two points in
        // the first and one in the second, 60000 ms apart each.
        recorder.record();
        recorder.addPoint(new GpsPoint(50.6000, -3.9000, 300, 1400000000000L));
        recorder.addPoint(new GpsPoint(50.6010, -3.9000, 310, 1400000060000L));
        recorder.pause();
        recorder.record();
        recorder.addPoint(new GpsPoint(50.6020, -3.9000, 320, 1400000120000L));
        Uri recorded = recorder.getUri();
        recorder.finished();
        // The name is set through the provider after finished(), and the grid is then waited on
        // until that name shows.
        ContentValues name = new ContentValues();
        name.put("name", "Dartmoor");
        app.getContentResolver().update(recorded, name, null, null);

        phone.start(TrailGridActivity.class);
        until(phone, "Dartmoor");
        assertTrue(phone.click(R.id.trail_grid_actions));
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The menu item is clicked through the popup's listener rather than on screen, choosing
        // share for the only trail in the grid.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.trails_grid_item_share));
        List<GpxTrail> track = new GpxParser().parse(sharedFile());
        assertEquals(1, track.size());
        assertEquals(TrailType.RECORDED, track.get(0).getType());
        assertEquals("Dartmoor", track.get(0).getName());
        // The pause made two sessions, and the GPX track keeps each one as its own segment.
        assertEquals(2, track.get(0).getSessions().size());
        assertEquals(2, track.get(0).getSessions().get(0).getPoints().size());
        // Checks the second point of the first session, at 50.6010, to within 1e-6 degrees.
        assertEquals(50.6010, track.get(0).getSessions().get(0).getPoints().get(1).getLatitude(), 1e-6);
        // Point times survive the round trip: the second session starts at the third point's time.
        assertEquals(1400000120000L, track.get(0).getSessions().get(1).getPoints().get(0).getTime());
        // recorded points have no name or description, and read back without one
        assertNull(track.get(0).getSessions().get(0).getPoints().get(0).getName());
        assertNull(track.get(0).getSessions().get(0).getPoints().get(0).getDescription());

        // A planned trail with two points, given as easting and northing.
        Uri planned = trail("Exmoor", "PLANNED", 0, new double[]{280000, 140000}, new double[]{281000, 141000});
        Robolectric.buildActivity(ShareTrailActivity.class, new Intent().setData(planned)).setup();
        List<GpxTrail> route = new GpxParser().parse(sharedFile());
        assertEquals(1, route.size());
        assertEquals(TrailType.PLANNED, route.get(0).getType());
        assertEquals("Exmoor", route.get(0).getName());
        assertEquals(2, route.get(0).getSessions().get(0).getPoints().size());
        // The route reads back as grid coordinates within 1 of those stored.
        assertEquals(281000, route.get(0).getSessions().get(0).getPoints().get(1).getX(), 1);
        assertEquals(141000, route.get(0).getSessions().get(0).getPoints().get(1).getY(), 1);
    }

    /**
     * The GPX file of the share intent the app offers once its export is written.
     */
    private static File sharedFile() throws InterruptedException {
        // Polls every 100 ms, up to 600 times (about 60 s), until an activity start is queued,
        // because the share intent only follows the written export.
        for (int i = 0; i < 600 && shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() == null; i++) {
            Thread.sleep(100);
        }
        // Takes the queued start off the queue, so the next call waits for a new one.
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the SEND intent, which carries the GPX MIME type and the file as
        // EXTRA_STREAM.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/gpx+xml", send.getType());
        // The stream Uri's path is used directly as a file path, which holds for a file Uri.
        File file = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertTrue(file.isFile());
        return file;
    }
}
