package uk.co.norralio.mobileapp.cola.shop.trails;


import android.app.Activity;
import android.app.Fragment;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.List;
import java.util.function.Predicate;

import standin.Host;
import standin.Phone;
import uk.co.norralio.android.maps.MapView;
import uk.co.norralio.android.maps.OSMap;
import uk.co.norralio.android.maps.Polyline;
import uk.co.norralio.mobileapp.cola.shop.it.content.MapfinderContract;
import uk.co.norralio.mobileapp.cola.shop.widgets.map.MapFragment;

/**
 * What the trail tests share: the host, trails put in the provider as the app stores them, waiting
 * for a text on the screen, and reading what the screen's map draws.
 */
public final class TrailScreens {

    private TrailScreens() {
    }

    public static Phone phone() throws Exception {
        Host.setUp(RuntimeEnvironment.getApplication());
        return new Phone(false);
    }

    /**
     * A trail with one session from {@code start} holding the given easting/northing points.
     */
    public static Uri trail(String name, String type, long start, double[]... points) {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("type", type);
        // Rows go in parent first: the trail's id from its insert uri keys the session, whose id
        // keys each point. The session gets a start_time only; with no points it stays empty.
        Uri trail = resolver.insert(MapfinderContract.Trails.CONTENT_URI, values);
        values = new ContentValues();
        values.put("trail_id", trail.getLastPathSegment());
        values.put("start_time", start);
        Uri session = resolver.insert(MapfinderContract.Sessions.CONTENT_URI, values);
        // Each point is {easting, northing}; extra elements are ignored, and fewer than two throw.
        for (double[] point : points) {
            values = new ContentValues();
            values.put("session_id", session.getLastPathSegment());
            values.put("easting", point[0]);
            values.put("northing", point[1]);
            resolver.insert(MapfinderContract.Points.CONTENT_URI, values);
        }
        return trail;
    }

    /**
     * Shows the activity's window as a phone does (Robolectric leaves it GONE, so a Chronometer
     * in it never ticks).
     */
    public static void show(Activity activity) {
        activity.getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
    }

    /**
     * Steps until the screen shows the text, failing after 60 s.
     */
    public static void until(Phone phone, String text) {
        phone.runUntil(() -> phone.screen().contains(text), 60_000);
    }

    /**
     * Clicks the shown view with this text, as a person finds a button by its word.
     */
    public static void clickText(Phone phone, String text) {
        // The first shown TextView, depth-first, whose whole text equals the given one; buttons
        // are TextViews and match too. Hidden views are skipped.
        View view = find(phone.current().getWindow().getDecorView(), v -> v instanceof TextView && v.isShown()
                && text.equals(((TextView) v).getText().toString()));
        if (view == null) {
            throw new AssertionError("no \"" + text + "\" to click on\n" + phone.screen());
        }
        view.performClick();
        phone.step();
    }

    public static MapFragment map(Activity activity) {
        // The first MapFragment among the activity's fragments; the test fails when none is
        // attached.
        for (Fragment fragment : activity.getFragmentManager().getFragments()) {
            if (fragment instanceof MapFragment) {
                return (MapFragment) fragment;
            }
        }
        throw new AssertionError("no map on " + activity);
    }

    /**
     * A tap on the map's view at this pixel, as a finger gives it.
     */
    public static void tap(Activity activity, float x, float y) {
        // Unlike the showroom test's tap, this does not step, so callers step after it. The up
        // comes 50 ms after the down, well under a long press.
        View view = find(map(activity).getView(), v -> v instanceof MapView);
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /**
     * Tests a view before its children, depth-first; returns null when nothing matches.
     */
    private static View find(View view, Predicate<View> wanted) {
        if (wanted.test(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), wanted);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public static List<Polyline> lines(Activity activity) {
        OSMap map = map(activity).getMap();
        return map.getPolylines();
    }

    /**
     * The ARGB colour a line was drawn in (the map stand-in keeps it in its options).
     */
    public static int color(Polyline line) throws Exception {
        // Reads private fields by name; renaming mOptions or mColor makes this throw
        // NoSuchFieldException.
        Field options = Polyline.class.getDeclaredField("mOptions");
        options.setAccessible(true);
        Object polylineOptions = options.get(line);
        Field color = polylineOptions.getClass().getDeclaredField("mColor");
        color.setAccessible(true);
        return color.getInt(polylineOptions);
    }
}
