/*
 * Keeps one camera position in memory and mirrors it to the app's default shared preferences as
 * three floats. getPosition reads the stored values on its first call and caches them, falling
 * back to fixed defaults when a key is missing or a value is NaN or infinite. updatePosition
 * replaces the cached position and writes it back. Both paths use the same finiteness check.
 */
package uk.co.norralio.mobileapp.cola.shop.widgets.map.simplemap.logic;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import uk.co.norralio.android.maps.CameraPosition;
import uk.co.norralio.android.maps.GridPoint;

/**
 * Stores and retrieves the last camera position
 */
public class Position {

    private final Context mContext;
    /**
     * Null until the first getPosition or accepted updatePosition; once set, getPosition never
     * rereads preferences.
     */
    private CameraPosition mCurrentPosition;

    public Position(final Context context) {
        mContext = context;
    }

    private static final String POSITION_EASTINGS = "position_eastings";
    private static final String POSITION_NORTHINGS = "position_northings";
    private static final String POSITION_ZOOM = "position_zoom";

    private static final long DEFAULT_EASTINGS = 45000;
    private static final long DEFAULT_NORTHINGS = 45000;
    private static final long DEFAULT_ZOOM = 50000;

    public CameraPosition getPosition() {
        if (mCurrentPosition == null) {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);

            // Values are stored as floats, so large coordinates lose precision: 4512345.67 is read
            // back as 4512345.5.
            double eastings = sharedPreferences.getFloat(POSITION_EASTINGS, DEFAULT_EASTINGS);
            double northings = sharedPreferences.getFloat(POSITION_NORTHINGS, DEFAULT_NORTHINGS);
            float zoom = sharedPreferences.getFloat(POSITION_ZOOM, DEFAULT_ZOOM);

            if (isValidPosition(eastings, northings, zoom)) {
                mCurrentPosition = new CameraPosition(new GridPoint(eastings, northings), zoom);
            } else {
                // Only reached when a stored value is NaN or infinite, since missing keys already
                // yield the defaults above.
                mCurrentPosition = new CameraPosition(new GridPoint(DEFAULT_EASTINGS, DEFAULT_NORTHINGS), DEFAULT_ZOOM);
            }
        }
        return mCurrentPosition;
    }

    public void updatePosition(final CameraPosition position) {
        if (position == null) {
            return;
        }
        // Non-finite positions are ignored, so neither the cache nor preferences ever hold them.
        if (!isValidPosition(position.target.x, position.target.y, position.zoom)) {
            return;
        }

        mCurrentPosition = position;

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);

        // commit writes synchronously on the calling thread, and its boolean result is not
        // checked.
        sharedPreferences.edit()
                .putFloat(POSITION_EASTINGS, (float) position.target.x)
                .putFloat(POSITION_NORTHINGS, (float) position.target.y)
                .putFloat(POSITION_ZOOM, position.zoom)
                .commit();
    }

    private boolean isValid(final double value) {
        return !Double.isNaN(value) && !Double.isInfinite(value);
    }

    private boolean isValidPosition(double eastings, double northings, float zoom) {
        return isValid(eastings) && isValid(northings) && isValid(zoom);
    }
}
