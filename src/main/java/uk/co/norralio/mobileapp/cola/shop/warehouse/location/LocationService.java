/*
 * Declares the location operations the app relies on: the current best fix, checks for GPS
 * hardware, permission and airplane mode, and registration of listeners for new fixes and for
 * provider availability changes.
 */
package uk.co.norralio.mobileapp.cola.shop.warehouse.location;

import android.content.Context;
import android.location.Location;

public interface LocationService {

    /**
     * Sent with the fine-location permission request so the permission result can be matched to
     * it.
     */
    int REQUEST_PERMISSION_CODE = 1;

    Location getBestLocationNow();

    boolean hasGps();

    boolean hasPermission();

    void requestLocationPermission(Context context);

    boolean isAirplaneModeOn();

    boolean isGpsEnabled();

    /**
     * In LocationServiceImpl, frequency is the interval in milliseconds passed to LocationManager,
     * and the shortest registered interval is used.
     */
    void registerLocationUpdateListener(LocationUpdateListener locationUpdateListener, long frequency);

    void unregisterLocationUpdateListener(LocationUpdateListener locationUpdateListener);

    void registerLocationAvailabilityListener(LocationAvailabilityListener locationAvailabilityListener);

    void unregisterLocationAvailabilityListener(LocationAvailabilityListener locationAvailabilityListener);

    interface LocationUpdateListener {
        void onNewLocation(Location location);
    }

    interface LocationAvailabilityListener {
        void onDisabled();

        void onEnable();
    }
}
