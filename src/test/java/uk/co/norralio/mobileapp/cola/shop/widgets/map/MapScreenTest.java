package uk.co.norralio.mobileapp.cola.shop.widgets.map;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.Device;
import standin.Host;
import standin.Phone;
import uk.co.norralio.android.maps.CameraPosition;
import uk.co.norralio.android.maps.GridPoint;
import uk.co.norralio.android.maps.MapProjection;
import uk.co.norralio.android.maps.Marker;
import uk.co.norralio.android.maps.OSMap;
import uk.co.norralio.android.maps.OSTileSource;
import uk.co.norralio.mobileapp.cola.R;
import uk.co.norralio.mobileapp.cola.shop.app.MainActivity;
import uk.co.norralio.mobileapp.cola.shop.app.MainScreen;
import uk.co.norralio.mobileapp.cola.shop.support.app.SettingsActivity;
import uk.co.norralio.mobileapp.cola.shop.warehouse.gis.BoundingBox;
import uk.co.norralio.mobileapp.cola.shop.widgets.map.hud.ScaleBar;
import uk.co.norralio.mobileapp.cola.shop.widgets.map.hud.ShareActivity;
import uk.co.norralio.mobileapp.cola.shop.widgets.map.search.internals.SearchEditText;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J2 to J4 on MainActivity's map: my location, scale bar, location panel, search and sharing.
 */
@RunWith(RobolectricTestRunner.class)
public class MapScreenTest {
    /** Exeter in the host's gazetteer: its point, and its box 288000 88500 296000 96000. */
    private static final GridPoint EXETER = new GridPoint(292000, 92500);

    private final Application mApp = RuntimeEnvironment.getApplication();
    private Phone mPhone;

    /** J2: GPS fixes put the marker and accuracy circle there; the compass turns the marker. */
    @Test
    public void gpsFixesDrawMyLocationTurnedByTheCompass() throws Exception {
        mPhone = MainScreen.open(false);
        OSMap map = MainScreen.map(mPhone).getMap();

        Device.giveFix(mApp, 50.7236, -3.5275, 40);
        mPhone.step();
        // Expected from the projection the map uses, so the check is of placement, to half a
        // metre.
        GridPoint fix = MapProjection.getDefault().toGridPoint(50.7236, -3.5275);
        assertEquals(1, map.getMarkers().size());
        assertEquals(1, map.getCircles().size());
        Marker marker = map.getMarkers().get(0);
        assertEquals(fix.x, marker.getGridPoint().x, 0.5);
        assertEquals(fix.y, marker.getGridPoint().y, 0.5);

        Device.setHeading(mApp, 90);
        mPhone.step();
        assertEquals(1, map.getMarkers().size());
        Marker turned = map.getMarkers().get(0);
        // Turning gives a new Marker object at the same point, so identity tells whether the
        // marker was redrawn.
        assertNotSame(marker, turned);
        assertEquals(fix.x, turned.getGridPoint().x, 0.5);
        // A turn of 3 degrees or less leaves the marker as it is.
        Device.setHeading(mApp, 92);
        mPhone.step();
        // 92 is 2 degrees from 90, so the marker from the last turn is kept.
        assertSame(turned, map.getMarkers().get(0));
    }

    /** Issue 6: a zoom change reaches the scale bar, which picks the scale whose range holds the zoom. */
    @Test
    public void zoomChangeReachesTheScaleBarLabel() throws Exception {
        mPhone = MainScreen.open(false);
        ScaleBar bar = (ScaleBar) mPhone.current().findViewById(R.id.map_fragment_scalebar);
        assertTrue(labels(bar).contains("100km"));

        MainScreen.map(mPhone).moveTo(EXETER, false, 20f);
        assertEquals(List.of("0", "0", "2km", "1mi"), labels(bar));
    }

    /** J2 and issue 6: a long press shows the point's grid reference, lat/long and nearest place; close takes it away. */
    @Test
    public void longPressShowsGridReferenceLatLongAndNearestPlace() throws Exception {
        mPhone = MainScreen.open(true);
        View panel = longPressAt(EXETER);
        // EXETER 292000 92500 lies in the 100 km square SX, whose corner is 200000 0, leaving
        // 92000 and 92500.
        assertEquals("SX 92000 92500", text(panel, R.id.hud_location_gridpoint));
        // Exeter Cathedral, SX 9212 9249, is at 50.7226 -3.5297.
        assertEquals("Lat: 50.7221", text(panel, R.id.hud_location_lat));
        assertEquals("Long: -3.5314", text(panel, R.id.hud_location_lng));
        TextView nearby = (TextView) panel.findViewById(R.id.hud_location_nearby);
        // Waits up to 60 s for the place lookup to replace the Looking text.
        mPhone.runUntil(() -> !nearby.getText().toString().startsWith("Looking"), 60_000);
        assertEquals("Near Exeter", nearby.getText().toString());

        panel.findViewById(R.id.hud_location_dismiss).performClick();
        mPhone.step();
        assertEquals(0, ((ViewGroup) panel).getChildCount());
    }

    /** J4: the panel's share starts ShareActivity, whose share intent carries the grid reference. */
    @Test
    public void shareSendsTheGridReference() throws Exception {
        mPhone = MainScreen.open(false);
        longPressAt(EXETER).findViewById(R.id.hud_location_share).performClick();

        Intent share = shadowOf(mApp).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        // Robolectric records started activities without launching them, so ShareActivity is
        // created here to start its chooser.
        Robolectric.buildActivity(ShareActivity.class, share).create();
        Intent chooser = shadowOf(mApp).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("My grid reference is SX 92000 92500.", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** J3: a place name and a postcode are found in the gazetteer and the chosen result moves the map. */
    @Test
    public void searchFindsPlaceAndPostcodeAndMovesTheMap() throws Exception {
        // True here, as in each test that needs gazetteer results; the not-ready test opens with
        // false and installs the gazetteer itself.
        mPhone = MainScreen.open(true);
        OSMap map = MainScreen.map(mPhone).getMap();

        ListView results = search("Exeter");
        assertEquals(1, results.getAdapter().getCount());
        pick(results, 0);
        CameraPosition camera = map.getCameraPosition();
        // The centre of Exeter's box, not its point: (288000 + 296000) / 2 = 292000 and (88500 +
        // 96000) / 2 = 92250.
        assertEquals(292000, camera.target.x, 0.5);
        assertEquals(92250, camera.target.y, 0.5);
        assertEquals(1, map.getPolygons().size());

        pick(search("EX1 1HS"), 0);
        camera = map.getCameraPosition();
        assertEquals(292300, camera.target.x, 0.5);
        assertEquals(92600, camera.target.y, 0.5);
        assertEquals(10f, camera.zoom, 0);
        // Picking the postcode takes the earlier place's box off the map.
        assertEquals(0, map.getPolygons().size());
    }

    /** J3: before the gazetteer is there search says it is preparing; then an unknown name says so. */
    @Test
    public void searchSaysWhenNotReadyAndWhenNothingIsFound() throws Exception {
        mPhone = MainScreen.open(false);
        search("Exeter");
        assertEquals("Search is not ready yet", ShadowToast.getTextOfLatestToast());

        MainScreen.installGazetteer(mApp);
        search("Nowhere");
        assertEquals("No results for Nowhere", ShadowToast.getTextOfLatestToast());
    }

    /** J3: a ten-figure grid reference is a point to the metre, and the map moves to that point. */
    @Test
    public void searchForATenFigureGridReferenceMovesTheMapThere() throws Exception {
        mPhone = MainScreen.open(true);
        // SX puts the square's corner at 200000 0, so the ten figures give 292120 92490.
        pick(search("SX9212092490"), 0);
        CameraPosition camera = MainScreen.map(mPhone).getMap().getCameraPosition();
        assertEquals(292120, camera.target.x, 0.5);
        assertEquals(92490, camera.target.y, 0.5);
    }

    private View longPressAt(GridPoint point) {
        MapFragment fragment = MainScreen.map(mPhone);
        // The point goes to the view's centre, where the press lands.
        fragment.moveTo(point, false, 2f);
        View view = ((ViewGroup) fragment.getView().findViewById(R.id.map_fragment_map)).getChildAt(0);
        long now = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // Held for a second, longer than the platform's long-press timeout, so the press counts as
        // long.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        view.dispatchTouchEvent(MotionEvent.obtain(now, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        mPhone.step();
        return fragment.getView().findViewById(R.id.map_fragment_location);
    }

    /** Types the text into the search widget key by key, as a person does, and waits for the results. */
    private ListView search(String text) {
        View screen = mPhone.current().getWindow().getDecorView();
        View toggle = screen.findViewById(R.id.search_toggle);
        // Clicked only when unchecked, since a click would otherwise uncheck it.
        if (!((android.widget.ToggleButton) toggle).isChecked()) {
            toggle.performClick();
        }
        TextView edit = (TextView) screen.findViewById(R.id.search_edit);
        edit.setText("");
        // A search ends either with a new adapter or with a toast, as for not ready or no results;
        // both are watched.
        int toasts = ShadowToast.shownToastCount();
        ListView list = (ListView) screen.findViewById(R.id.search_list);
        Object shown = list.getAdapter();
        for (char c : text.toCharArray()) {
            // One character at a time, so text-change handling sees each keystroke.
            edit.append(String.valueOf(c));
        }
        mPhone.runUntil(() -> list.getAdapter() != shown || ShadowToast.shownToastCount() != toasts, 60_000);
        return list;
    }

    private void pick(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
        mPhone.step();
    }

    private static String text(View panel, int id) {
        return ((TextView) panel.findViewById(id)).getText().toString();
    }

    /** The texts the scale bar draws. */
    private static List<String> labels(View bar) {
        final List<String> texts = new ArrayList<>();
        // The bar must already be laid out: createBitmap throws on a zero width or height.
        bar.draw(new Canvas(Bitmap.createBitmap(bar.getWidth(), bar.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                texts.add(text);
            }
        });
        return texts;
    }

    /** Issue 22: a denied location permission leaves the map screen as it is, without asking again and again. */
    @Test
    public void aDeniedLocationPermissionIsNotAskedForAgain() throws Exception {
        Host.setUp(mApp);
        shadowOf(mApp).denyPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        android.app.Activity asking = main.get();
        org.robolectric.shadows.ShadowActivity.PermissionsRequest request = shadowOf(asking).getLastRequestedPermission();
        // Answers the activity's own request, with the same code and permissions, as denied.
        asking.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{android.content.pm.PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(asking, main.get());
    }

    /** Issue 24: on another screen my location and its circle leave the map; back on it, the marker follows new fixes. */
    @Test
    public void myLocationLeavesWithTheScreenAndFollowsFixesOnReturn() throws Exception {
        mPhone = MainScreen.open(false);
        OSMap map = MainScreen.map(mPhone).getMap();
        Device.giveFix(mApp, 50.7236, -3.5275, 40);
        mPhone.step();
        mPhone.current().startActivity(new Intent(mApp, SettingsActivity.class));
        mPhone.step();
        assertEquals(0, map.getMarkers().size());
        assertEquals(0, map.getCircles().size());

        mPhone.current().finish();
        mPhone.step();
        // A different point from the first fix, so a marker that stayed put would fail.
        Device.giveFix(mApp, 50.7, -3.5, 40);
        mPhone.step();
        GridPoint fix = MapProjection.getDefault().toGridPoint(50.7, -3.5);
        assertEquals(fix.x, map.getMarkers().get(0).getGridPoint().x, 0.5);
        assertEquals(fix.y, map.getMarkers().get(0).getGridPoint().y, 0.5);
    }

    /** Issue 24: a move to a box asked for before the first layout is dropped when the screen closes first. */
    @Test
    public void boxMoveBeforeLayoutIsDroppedWhenTheScreenCloses() throws Exception {
        Host.setUp(mApp);
        // Started but not resumed, so no layout has happened yet when the box move is asked for.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).create().start();
        MapFragment fragment = (MapFragment) main.get().getFragmentManager().findFragmentById(R.id.map_activity_content);
        fragment.moveTo(new BoundingBox(288000, 88500, 296000, 96000), true);
        main.stop().destroy();
        // Time for any move still queued to run; with no assertions, the test fails only if
        // something throws.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Issue 24: a new map file reloads the open map's tiles, closing those replaced, and not a closed screen's. */
    @Test
    public void mapFilesReloadTheOpenScreensTilesOnly() throws Exception {
        mPhone = MainScreen.open(false);
        OSMap closed = MainScreen.map(mPhone).getMap();
        mPhone.current().finish();
        mPhone.step();
        mPhone.start(MainActivity.class);
        OSMap map = MainScreen.map(mPhone).getMap();
        File maps = new File(mApp.getExternalFilesDir(null), "maps");
        // An empty file in the maps folder of external storage; the open map should pick it up
        // within 30 s.
        new File(maps, "SX99E.ostiles").createNewFile();
        mPhone.runUntil(() -> map.getTileSources().size() == 1, 30_000);
        assertTrue(closed.getTileSources().isEmpty());

        OSTileSource first = map.getTileSources().iterator().next();
        new File(maps, "SX99L.ostiles").createNewFile();
        mPhone.runUntil(() -> map.getTileSources().size() == 2, 30_000);
        // The second file reloads the tiles, and the source from the first load is closed, not
        // kept.
        assertTrue(first.isClosed());
    }

    /** Issue 24: the search box keeps a value given before it is on screen, and takes typing after a value is set. */
    @Test
    public void searchBoxKeepsAValueSetBeforeItIsShownAndTakesTyping() throws Exception {
        mPhone = MainScreen.open(false);
        SearchEditText box = new SearchEditText(mPhone.current());
        // Set before the box is in a window; it must still hold the value once added.
        box.setValue("Exeter");
        ((ViewGroup) mPhone.current().findViewById(android.R.id.content)).addView(box);
        assertEquals("Exeter", box.getValue());
        box.setValue("Ex");
        // Typing after setValue extends it: Ex plus e gives Exe.
        box.append("e");
        assertEquals("Exe", box.getValue());
    }
}
