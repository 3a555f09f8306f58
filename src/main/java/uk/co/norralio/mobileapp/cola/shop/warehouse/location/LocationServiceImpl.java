/*
 * Implements LocationService on Android's LocationManager. A single LocationListener takes fixes
 * from both the GPS and network providers, and each fix is checked by the Validator, stored in the
 * Cache, then handed to every update listener. Update listeners are kept with their requested
 * interval, and the providers are requested again at the smallest interval when a listener
 * registers. Removing the last listener stops updates. Provider enable and disable callbacks set
 * two flags and send availability listeners onDisabled when both providers are off, or onEnable
 * when either one is on.
 */
package uk.co.norralio.mobileapp.cola.shop.warehouse.location;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

import uk.co.norralio.mobileapp.cola.shop.warehouse.location.logic.Cache;
import uk.co.norralio.mobileapp.cola.shop.warehouse.location.logic.Validator;

public class LocationServiceImpl implements LocationService {

    private final Cache mCache;
    private final Context mContext;
    private final LocationManager mManager;
    private final Validator mValidator;
    private final boolean mHasGps;

    /**
     * Each entry pairs a listener with the update interval it asked for.
     */
    private final List<Pair<LocationUpdateListener, Long>> mUpdateListeners = Collections.synchronizedList(new ArrayList<Pair<LocationUpdateListener, Long>>());
    private final List<LocationAvailabilityListener> mAvailabilityListeners = Collections.synchronizedList(new ArrayList<LocationAvailabilityListener>());

    /**
     * One listener instance serves both providers, so a single removeUpdates call stops GPS and
     * network updates together.
     */
    private LocationListener mListener = new LocationListener() {

        @Override
        public void onLocationChanged(Location location) {
            processLocation(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {
            setProviderEnabled(provider, true);
        }

        @Override
        public void onProviderDisabled(String provider) {
            setProviderEnabled(provider, false);
        }
    };

    /**
     * These flags start false and are read from LocationManager only when an availability listener
     * registers; after that, the provider callbacks keep them current.
     */
    private boolean mGpsEnabled = false;
    private boolean mNetworkEnabled = false;

    /**
     * The interval last used for requestLocationUpdates, and the starting value adjustRequests
     * compares against.
     */
    private long mCurrentFrequency = 0;

    @Inject
    public LocationServiceImpl(final Cache cache,
                               final Context context,
                               final LocationManager locationManager,
                               final Validator validator) {
        mCache = cache;
        mContext = context;
        mManager = locationManager;
        mValidator = validator;

        mHasGps = mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS);
    }

    /**
     * Returns the cached location, which may be null.
     */
    @Override
    public Location getBestLocationNow() {
        return mCache.getLocation();
    }

    @Override
    public boolean hasGps() {
        return mHasGps;
    }

    @Override
    public boolean hasPermission() {
        // Below Marshmallow, location permission is granted at install time, so there is nothing
        // to check at runtime.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        int permissionCode = mContext.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION);

        return permissionCode == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void requestLocationPermission(Context context) {
        // The context must be an Activity; any other Context makes this cast throw
        // ClassCastException.
        Activity activity = (Activity) context;
        activity.requestPermissions(new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_PERMISSION_CODE);
    }

    @Override
    public boolean isAirplaneModeOn() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return Settings.System.getInt(mContext.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) != 0;
        } else {
            return Settings.System.getInt(mContext.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) != 0;
        }
    }

    @Override
    public boolean isGpsEnabled() {
        // Without GPS hardware this returns false without asking the LocationManager.
        if (!mHasGps) return false;
        LocationManager manager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    @Override
    public void registerLocationUpdateListener(LocationUpdateListener locationUpdateListener, long frequency) {
        // Null listeners are dropped silently, and no request is made for them.
        if (null == locationUpdateListener) return;
        // Registering the same listener twice adds two entries, and each unregister call removes
        // only the first match.
        mUpdateListeners.add(new Pair<>(locationUpdateListener, frequency));
        adjustRequests(frequency);
    }

    @Override
    public void unregisterLocationUpdateListener(LocationUpdateListener locationUpdateListener) {
        // The listener must be non-null, because equals is called on it; a listener that was never
        // registered returns early.
        int position = -1;
        for (int i = 0; i < mUpdateListeners.size(); i++) {
            if (locationUpdateListener.equals(mUpdateListeners.get(i).first)) {
                position = i;
                break;
            }
        }
        if (-1 == position) return;

        if (mUpdateListeners.size() > 0) {
            mUpdateListeners.remove(position);
        }

        // With no listeners left, updates stop on both providers; otherwise updates are requested
        // again for the remaining listeners.
        if (mUpdateListeners.size() == 0) {
            mManager.removeUpdates(mListener);
        } else {
            adjustRequests(mCurrentFrequency);
        }
    }

    @Override
    public void registerLocationAvailabilityListener(LocationAvailabilityListener locationAvailabilityListener) {
        if (null == locationAvailabilityListener) return;
        mAvailabilityListeners.add(locationAvailabilityListener);
        // Provider state is read now and every availability listener is notified, so the new one
        // receives the current state straight away.
        mGpsEnabled = mManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        mNetworkEnabled = mManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        emitAvailability();
    }

    @Override
    public void unregisterLocationAvailabilityListener(LocationAvailabilityListener locationAvailabilityListener) {
        mAvailabilityListeners.remove(locationAvailabilityListener);
    }

    /**
     * Requests updates at the shortest interval wanted by any registered listener.
     */
    private void adjustRequests(long frequency) {
        // Starts from the given interval and keeps the smallest one found: listeners at 5000 and
        // 1000 plus a new 3000 give 1000.
        this.mCurrentFrequency = frequency;
        for (Pair<LocationUpdateListener, Long> pair : mUpdateListeners) {
            long f = pair.second;
            if (f < mCurrentFrequency) mCurrentFrequency = f;
        }

        // Without permission nothing is requested, and no error is reported.
        if (hasPermission()) {
            if (mManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                mManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, mCurrentFrequency, 0, mListener);
            }

            if (mManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                mManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, mCurrentFrequency, 0, mListener);
            }
        }
    }

    private void emitAvailability() {
        // A copy is iterated so a listener may unregister itself inside its callback.
        List<LocationAvailabilityListener> listeners = new ArrayList<>(mAvailabilityListeners);
        // onDisabled fires only when both providers are off; one enabled provider is enough for
        // onEnable.
        if (!mGpsEnabled && !mNetworkEnabled) {
            for (LocationAvailabilityListener l : listeners) {
                l.onDisabled();
            }
        } else if (mGpsEnabled || mNetworkEnabled) {
            for (LocationAvailabilityListener l : listeners) {
                l.onEnable();
            }
        }
    }

    private void emitLocation(Location location) {
        // A copy is iterated so a listener can unregister itself inside onNewLocation.
        List<Pair<LocationUpdateListener, Long>> listeners = new ArrayList<>(mUpdateListeners);
        for (Pair<LocationUpdateListener, Long> pair : listeners) {
            pair.first.onNewLocation(location);
        }
    }

    private void processLocation(Location location) {
        // Fixes the Validator rejects are neither cached nor delivered to listeners.
        if (!mValidator.isLocationViable(location)) {
            return;
        }
        mCache.cacheLocation(location);
        emitLocation(location);
    }

    private void setProviderEnabled(String provider, boolean value) {
        // Events from any other provider leave both flags unchanged but still cause availability
        // to be sent.
        if (provider.equals(LocationManager.GPS_PROVIDER)) {
            mGpsEnabled = value;
        }

        if (provider.equals(LocationManager.NETWORK_PROVIDER)) {
            mNetworkEnabled = value;
        }

        emitAvailability();
    }

}
