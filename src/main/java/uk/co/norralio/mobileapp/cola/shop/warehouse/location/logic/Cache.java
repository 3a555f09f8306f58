package uk.co.norralio.mobileapp.cola.shop.warehouse.location.logic;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.preference.PreferenceManager;

import javax.inject.Inject;

/**
 * A cache for persisting the last known location.
 */
public class Cache {

    private static final String PREF_LATITUDE  = "location_latitude";
    private static final String PREF_LONGITUDE = "location_longitude";
    private static final String PREF_ACCURACY  = "location_accuracy";
    private static final String PREF_ALTITUDE  = "location_altitude";
    private static final String PREF_TIME      = "location_time";

    /**
     * When nothing has been cached yet, these coordinates are returned in place of a stored
     * position.
     */
    private static final float DEFAULT_LATITUDE  = 50.937870f;
    private static final float DEFAULT_LONGITUDE = -1.470595f;

    private final Context mContext;

    /**
     * Constructor.
     * @param pContext The Android context; may not be null
     */
    @Inject
    public Cache(final Context pContext) {
        super();

        this.mContext = pContext;
    }

    /**
     * Get the previous location.
     * @return The previous location or a default value when no location could be found in  the cache
     */
    public Location getLocation() {
        Location location;
        SharedPreferences preferences = PreferenceManager.
                getDefaultSharedPreferences(mContext);
        // The provider name is left empty, since this location is rebuilt from preferences and not
        // taken from a live provider.
        location = new Location("");
        location.setAccuracy(
                preferences.getFloat(PREF_ACCURACY, 0));
        location.setAltitude(
                preferences.getFloat(PREF_ALTITUDE, 0));
        location.setLatitude(
                preferences.getFloat(PREF_LATITUDE, DEFAULT_LATITUDE));
        location.setLongitude(
                preferences.getFloat(PREF_LONGITUDE, DEFAULT_LONGITUDE));
        // With no stored time, the fix is stamped with the current time, so a default location
        // looks fresh.
        location.setTime(
                preferences.getLong(PREF_TIME, System.currentTimeMillis()));
        return
                location;
    }

    /**
     * Store the last known location.
     * @param pLocation The location to cache
     */
    public void cacheLocation(final Location pLocation) {
        // A null location leaves the previous cache untouched.
        if (pLocation != null) {
            SharedPreferences preferences = PreferenceManager.
                    getDefaultSharedPreferences(mContext);
            // Latitude and longitude are narrowed to float to fit SharedPreferences, which loses
            // precision; the read side widens them back to double.
            preferences.edit()
                    .putFloat(PREF_LATITUDE, (float) pLocation.getLatitude())
                    .putFloat(PREF_LONGITUDE, (float) pLocation.getLongitude())
                    .putFloat(PREF_ACCURACY, pLocation.getAccuracy())
                    .putLong(PREF_TIME, pLocation.getTime())
                    .putFloat(PREF_ALTITUDE, (float) pLocation.getAltitude())
                    .commit();
        }
    }

}
