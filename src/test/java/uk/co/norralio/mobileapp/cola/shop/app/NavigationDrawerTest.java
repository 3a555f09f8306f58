/*
 * Tests the map screen's navigation drawer on a Robolectric Phone opened through MainScreen
 * without the gazetteer. The first test opens the drawer by drawing frames, clicks each navigation
 * entry and checks the activity it starts, then checks the dialog shown for buying maps. The
 * second test drives PlanningEditor and a bound TrailRecorderService, and after each step checks
 * the visibility of the planning, recording and paused indicators.
 */
package uk.co.norralio.mobileapp.cola.shop.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.IBinder;
import android.view.View;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.LinkedHashMap;
import java.util.Map;

import roboguice.RoboGuice;
import standin.Phone;
import uk.co.norralio.mobileapp.cola.R;
import uk.co.norralio.mobileapp.cola.shop.register.mymap.MyMapListActivity;
import uk.co.norralio.mobileapp.cola.shop.support.app.SettingsActivity;
import uk.co.norralio.mobileapp.cola.shop.trails.app.TrailGridActivity;
import uk.co.norralio.mobileapp.cola.shop.trails.planner.PlanningEditor;
import uk.co.norralio.mobileapp.cola.shop.trails.planner.app.TrailPlannerActivity;
import uk.co.norralio.mobileapp.cola.shop.trails.recorder.app.TrailRecorderActivity;
import uk.co.norralio.mobileapp.cola.shop.trails.recorder.app.TrailRecorderService;
import uk.co.norralio.mobileapp.cola.shop.trails.share.gpx.importer.app.GpxFileChooserActivity;
import uk.co.norralio.mobileapp.cola.shop.warehouse.gis.Point;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J5: the navigation drawer of the map screen.
 */
@RunWith(RobolectricTestRunner.class)
public class NavigationDrawerTest {
    /**
     * The Robolectric application, used for the injector, the service binding and the queue of
     * started activities.
     */
    private final Application mApp = RuntimeEnvironment.getApplication();

    /** The menu button opens the drawer; each entry starts its screen, buying maps shows the no-support dialog. */
    @Test
    public void menuOpensTheDrawerWhoseEntriesReachTheirPlaces() throws Exception {
        Phone phone = MainScreen.open(false);
        Activity main = phone.current();
        phone.click(R.id.mapfinder_activity_menu);
        // The drawer slides in as frames are drawn, which Robolectric does not do by itself.
        View screen = main.getWindow().getDecorView();
        for (int i = 0; i < 10; i++) {
            // Each round draws the whole window into a new bitmap of its own size and then steps;
            // ten rounds give the drawer time to open fully.
            screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
            phone.step();
        }
        assertTrue(((DrawerLayout) main.findViewById(R.id.map_activity_drawer_layout))
                .isDrawerOpen(main.findViewById(R.id.map_activity_drawer)));

        // LinkedHashMap keeps insertion order, so entries are clicked and checked in the order
        // listed.
        Map<Integer, Class<?>> places = new LinkedHashMap<>();
        places.put(R.id.navigation_btn_mapviewer, MainActivity.class);
        places.put(R.id.navigation_btn_plantrail, TrailPlannerActivity.class);
        places.put(R.id.navigation_btn_recordtrail, TrailRecorderActivity.class);
        places.put(R.id.navigation_btn_viewtrail, TrailGridActivity.class);
        places.put(R.id.navigation_btn_import_gpx, GpxFileChooserActivity.class);
        places.put(R.id.navigation_btn_mymaps, MyMapListActivity.class);
        places.put(R.id.navigation_btn_settings, SettingsActivity.class);
        // The information entries are InformationActivityTest's.
        for (Map.Entry<Integer, Class<?>> place : places.entrySet()) {
            View entry = main.findViewById(place.getKey());
            entry.performClick();
            // Takes the next started intent off the application's queue; if a click started none,
            // started is null and the check below throws.
            Intent started = shadowOf(mApp).getNextStartedActivity();
            // The entry's label is the failure message, so a mismatch names the entry.
            assertEquals(((TextView) entry).getText().toString(), place.getValue().getName(), started.getComponent().getClassName());
        }

        // Buying maps starts no activity; it shows a dialog, read as the latest one Robolectric
        // recorded.
        main.findViewById(R.id.navigation_btn_buymaps).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Buying maps is not offered in this app.", shadowOf(dialog).getMessage().toString());
    }

    /** The planning and recording indicators follow the planner and the recorder service. */
    @Test
    public void indicatorsFollowThePlannerAndTheRecorder() throws Exception {
        Phone phone = MainScreen.open(false);
        Activity main = phone.current();
        View planning = main.findViewById(R.id.navigation_active_planning);
        View recording = main.findViewById(R.id.navigation_active_recording);
        View paused = main.findViewById(R.id.navigation_active_recording_paused);
        assertEquals(View.GONE, planning.getVisibility());

        // A single added point, followed by one step, must make the planning indicator visible.
        RoboGuice.getInjector(mApp).getInstance(PlanningEditor.class).addPoint(new Point(292000, 92500));
        phone.step();
        assertEquals(View.VISIBLE, planning.getVisibility());

        // A one-element array lets the anonymous connection hand the service back; it stays null
        // until the binding connects.
        final TrailRecorderService[] recorder = new TrailRecorderService[1];
        mApp.bindService(new Intent(mApp, TrailRecorderService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                recorder[0] = ((TrailRecorderService.RecordingServiceBinder) service).getService();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, 0);
        // This step lets the binding connect before record is called on the service.
        phone.step();
        recorder[0].record();
        phone.step();
        assertEquals(View.VISIBLE, recording.getVisibility());
        assertEquals(View.GONE, paused.getVisibility());
        // Pausing must hide the recording indicator and show the paused one.
        recorder[0].pause();
        phone.step();
        assertEquals(View.GONE, recording.getVisibility());
        assertEquals(View.VISIBLE, paused.getVisibility());
        // Stopping must hide both the recording and the paused indicators.
        recorder[0].stop();
        phone.step();
        assertEquals(View.GONE, recording.getVisibility());
        assertEquals(View.GONE, paused.getVisibility());
    }
}
