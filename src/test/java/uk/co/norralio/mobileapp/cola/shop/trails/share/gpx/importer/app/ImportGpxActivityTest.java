/*
 * Tests the GPX import screens end to end. It picks a file through GpxFileChooserActivity, opens
 * one with a VIEW intent, and checks that ImportGpxActivity survives a stop or a configuration
 * change during an import. Each test writes its GPX text to the public Downloads folder with file
 * and passes the resulting Uri on. result lets the started import run, then polls the activity's
 * "gpx_import_dialog" fragment until its GPX_IMPORTED argument leaves DIALOG_IMPORTING. Row counts
 * go through count, with an optional SQL selection.
 */
package uk.co.norralio.mobileapp.cola.shop.trails.share.gpx.importer.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static uk.co.norralio.mobileapp.cola.shop.trails.TrailScreens.phone;
import static uk.co.norralio.mobileapp.cola.shop.trails.TrailScreens.until;

import android.app.Activity;
import android.app.Application;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileWriter;

import standin.Host;
import standin.Phone;
import uk.co.norralio.mobileapp.cola.R;
import uk.co.norralio.mobileapp.cola.shop.it.content.MapfinderContract;
import uk.co.norralio.mobileapp.cola.shop.trails.app.TrailGridActivity;

@RunWith(RobolectricTestRunner.class)
public class ImportGpxActivityTest {

    /**
     * Three trails: track Ridge with one segment of two timed points, track Valley with two
     * segments of two points and one, and route Loop with two points. That makes four sessions in
     * all.
     */
    private static final String GPX = "<?xml version=\"1.0\"?><gpx version=\"1.1\" xmlns=\"http://www.topografix.com/GPX/1/1\">"
            + "<trk><name>Ridge</name><trkseg><trkpt lat=\"50.60\" lon=\"-3.90\"><time>2014-05-13T10:00:00Z</time></trkpt>"
            + "<trkpt lat=\"50.61\" lon=\"-3.90\"><time>2014-05-13T10:10:00Z</time></trkpt></trkseg></trk>"
            + "<trk><name>Valley</name><trkseg><trkpt lat=\"50.62\" lon=\"-3.91\"/><trkpt lat=\"50.63\" lon=\"-3.91\"/></trkseg>"
            + "<trkseg><trkpt lat=\"50.64\" lon=\"-3.92\"/></trkseg></trk>"
            + "<rte><name>Loop</name><rtept lat=\"50.65\" lon=\"-3.93\"/><rtept lat=\"50.66\" lon=\"-3.94\"/></rte></gpx>";

    /**
     * J15: a file picked in the chooser is imported with each of its tracks and routes, and
     * "View trails" lists them; a VIEW of a .gpx file that isn't GPX reports failure.
     */
    @Test
    public void importsEveryTrailOfAPickedFileAndReportsABrokenOne() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Phone phone = phone();
        Activity chooser = phone.start(GpxFileChooserActivity.class);
        // The chooser starts a GET_CONTENT request wrapped in another intent under EXTRA_INTENT.
        // The test answers it with the written file, as if the user had picked it.
        ShadowActivity.IntentForResult pick = shadowOf(chooser).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) pick.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        shadowOf(chooser).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(file("Walks.gpx", GPX)));
        until(phone, "Import complete");
        // Closing the result dialog leads on to the trail grid.
        assertTrue(phone.click(R.id.gpx_importer_cancel_button));
        phone.runUntil(TrailGridActivity.class, 60_000);
        until(phone, "Loop-Imported GPX");
        assertTrue(phone.screen().contains("Valley-Imported GPX"));
        assertTrue(phone.screen().contains("Ridge-Imported GPX"));
        // Tracks import as RECORDED and routes as PLANNED, two and one here. There is one session
        // for each segment: two for Valley and one each for Ridge and Loop.
        assertEquals(2, count(MapfinderContract.Trails.CONTENT_URI, "type = 'RECORDED'"));
        assertEquals(1, count(MapfinderContract.Trails.CONTENT_URI, "type = 'PLANNED'"));
        assertEquals(4, count(MapfinderContract.Sessions.CONTENT_URI, null));

        // NEW_TASK is required when starting an activity from the application context rather than
        // from an activity.
        Intent view = new Intent(Intent.ACTION_VIEW, file("notes.gpx", "just some notes")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The component is taken from whichever activity resolves this VIEW intent, and set
        // explicitly on the intent before it is started.
        view.setComponent(app.getPackageManager().resolveActivity(view, 0).activityInfo.getComponentName());
        app.startActivity(view);
        until(phone, "Import failed");
        assertTrue(phone.click(R.id.gpx_importer_cancel_button));
        // The failed import added nothing: the three trails from the first file are still the only
        // ones.
        assertEquals(3, count(MapfinderContract.Trails.CONTENT_URI, null));
    }

    /**
     * An import's result shows when it ends while the user is away from the screen, or after the
     * screen turned; back stays blocked until then.
     */
    @Test
    public void showsTheResultOfAnImportThatEndsWhileAwayOrAfterATurn() throws Exception {
        phone();
        ActivityController<ImportGpxActivity> away = Robolectric.buildActivity(ImportGpxActivity.class,
                new Intent(Intent.ACTION_VIEW, file("Away.gpx", GPX))).setup();
        // The activity is paused, its state saved and then stopped before the import's result is
        // waited for. The result therefore arrives while the screen is in the background.
        away.pause().saveInstanceState(new Bundle()).stop();
        // The result is recorded in the dialog's arguments even though the activity is stopped.
        assertEquals(GpxImportDialog.DIALOG_COMPLETE, result(away.get()));
        away.restart().resume();
        // Back in the foreground, the result dialog must actually be showing, not just attached.
        assertTrue(((DialogFragment) away.get().getFragmentManager().findFragmentByTag("gpx_import_dialog")).getDialog().isShowing());

        ActivityController<ImportGpxActivity> turned = Robolectric.buildActivity(ImportGpxActivity.class,
                new Intent(Intent.ACTION_VIEW, file("Turned.gpx", GPX))).setup();
        Configuration landscape = new Configuration(turned.get().getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // The turn happens before the result is waited for, so the import's result has to reach
        // the activity after the configuration change.
        turned.configurationChange(landscape);
        // Back is pressed before the result is reached and must not finish the screen.
        turned.get().onBackPressed();
        assertFalse(turned.get().isFinishing());
        assertEquals(GpxImportDialog.DIALOG_COMPLETE, result(turned.get()));
    }

    /**
     * Runs the import service until the screen holds a result dialog, and gives its kind.
     */
    private static int result(Activity activity) throws Exception {
        // Started services are delivered first so the import runs. Each pass then idles the main
        // looper so that posted work reaches the activity.
        Host.deliverStartedServices(RuntimeEnvironment.getApplication());
        for (int i = 0; i < 600; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Fragment dialog = activity.getFragmentManager().findFragmentByTag("gpx_import_dialog");
            // A dialog still showing DIALOG_IMPORTING counts as no result yet, and polling carries
            // on every 100 ms, up to about 60 s.
            if (dialog != null && dialog.getArguments().getInt(GpxImportDialog.GPX_IMPORTED) != GpxImportDialog.DIALOG_IMPORTING) {
                return dialog.getArguments().getInt(GpxImportDialog.GPX_IMPORTED);
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no result");
    }

    private static Uri file(String name, String content) throws Exception {
        // Files go to the public Downloads folder. mkdirs creates it if missing, and an existing
        // file of the same name is overwritten.
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), name);
        file.getParentFile().mkdirs();
        FileWriter writer = new FileWriter(file);
        writer.write(content);
        writer.close();
        return Uri.fromFile(file);
    }

    private static int count(Uri table, String selection) {
        // A null selection counts every row of the table.
        Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(table, null, selection, null, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }
}
