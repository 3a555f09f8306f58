package uk.co.norralio.mobileapp.cola.shop.showroom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Application;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

import roboguice.RoboGuice;
import standin.Host;
import standin.Phone;
import uk.co.norralio.android.maps.CameraPosition;
import uk.co.norralio.android.maps.GridPoint;
import uk.co.norralio.android.maps.MapView;
import uk.co.norralio.android.maps.OSMap;
import uk.co.norralio.mobileapp.cola.shop.register.basket.ShoppingBasketActivity;
import uk.co.norralio.mobileapp.cola.shop.warehouse.catalog.CatalogService;

/**
 * J6: the showroom draws the catalog's map sheets as cells once zoomed in, with the header telling
 * the user to zoom in while they are off; picking a cell opens the basket for its products.
 */
@RunWith(RobolectricTestRunner.class)
public class ShowroomActivityTest {

    /**
     * Zoom is in metres per pixel, so a smaller value is closer; the tap arithmetic below divides
     * by it.
     */
    private static final float ZOOMED_IN = 10f; // metres per pixel, under the showroom's 20

    private final Phone mPhone = new Phone(false);

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Host.setUp(app);
        // The launch's catalog task: the catalog from the shop's host into the products table.
        RoboGuice.getInjector(app).getInstance(CatalogService.class).getProductCatalog(null);
    }

    @Test
    public void zoomingInDrawsTheSheetsAndPickingOneOpensItsBasket() {
        ShowroomActivity showroom = mPhone.start(ShowroomActivity.class);
        OSMap map = map(showroom);
        assertTrue(mPhone.screen().contains("Zoom in to choose map sheets"));
        assertEquals(0, map.getPolygons().size());

        map.moveCamera(new CameraPosition(new GridPoint(291000, 99000), ZOOMED_IN), false);
        // The header and the cells are checked only after these steps, so both must update within
        // 15 of them.
        steps(15);
        assertFalse(mPhone.screen().contains("Zoom in to choose map sheets"));
        assertEquals(4, map.getPolygons().size()); // the four sheets of the catalog, all near

        tap(showroom, map, new GridPoint(290002, 99998)); // the button of sheet SX99
        ShoppingBasketActivity basket = mPhone.runUntil(ShoppingBasketActivity.class, 60_000);
        assertEquals(Arrays.asList("uk.co.norralio.cola.v1.MOB25K_10SX99", "uk.co.norralio.cola.v1.MOB50K_10SX99"),
                basket.getIntent().getStringArrayListExtra(ShoppingBasketActivity.ARG_PRODUCT_LIST));
    }

    private void steps(int n) {
        for (int i = 0; i < n; i++) {
            mPhone.step();
        }
    }

    private static OSMap map(ShowroomActivity showroom) {
        return ((ShowroomFragment) showroom.getFragmentManager().findFragmentByTag("tag_fragment")).getMap();
    }

    /** A finger tap just inside the given point, on the map's view. */
    private void tap(ShowroomActivity showroom, OSMap map, GridPoint point) {
        View view = mapView(showroom.getWindow().getDecorView());
        CameraPosition camera = map.getCameraPosition();
        // The offset from the camera target, divided by metres per pixel, is added to the view's
        // centre. With target 291000 and zoom 10, easting 290002 lands 99.8 px left of centre; the
        // extra 5 px moves the tap 50 m east.
        float x = (float) (view.getWidth() / 2.0 + (point.x - camera.target.x) / camera.zoom) + 5;
        // Northing grows upwards but screen y grows downwards, hence the minus: 99998 lands 99.8
        // px above centre, and the 5 px moves the tap 50 m south.
        float y = (float) (view.getHeight() / 2.0 - (point.y - camera.target.y) / camera.zoom) + 5;
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        mPhone.step();
    }

    /**
     * Depth-first search for the first MapView; it returns null when there is none, and tap then
     * fails with a NullPointerException.
     */
    private static View mapView(View view) {
        if (view instanceof MapView) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = mapView(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Issue 22: the showroom's info dialog goes with it when it is destroyed, as on turning the screen. */
    @Test
    public void theInfoDialogGoesWithTheShowroom() {
        ActivityController<ShowroomActivity> showroom = Robolectric.buildActivity(ShowroomActivity.class).setup();
        AlertDialog info = showroom.get().mInfoDialog;
        assertTrue(info.isShowing());

        // The dialog belongs to the first instance; after recreating, that old dialog's window
        // must no longer be attached.
        showroom.recreate();
        assertFalse(info.getWindow().getDecorView().isAttachedToWindow());
    }
}
