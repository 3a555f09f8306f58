package uk.co.norralio.mobileapp.cola.shop.trails.recorder.service;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

import uk.co.norralio.mobileapp.cola.shop.trails.recorder.RecordingEditor;
import uk.co.norralio.mobileapp.cola.shop.warehouse.gis.GpsPoint;
import uk.co.norralio.mobileapp.cola.shop.warehouse.location.LocationService;

/**
 * Provide an interface for user interaction to record a trail
 */
public class RecordServiceImpl implements RecordService {
    /**
     * The application context which is used here to show a toast when recording
     * cannot be started
     */
    private final Context mContext;

    private final LocationService mLocationService;

    /**
     * The actual editor for recorded tracks
     */
    private final RecordingEditor mRecordingEditor;

    /**
     * The current state of the service
     */
    private ServiceState mCurrentState = ServiceState.IDLE;

    /**
     * Represent whether the location returned by GPS is good or bad enough for it
     * to be recorded
     */
    private Boolean mLocationGood = null;

    /**
     * True if the user has location provider and can therefore record tracks otherwise false
     */
    private boolean mCanRecord = false;

    /**
     * Classes implementing {@link LocationQualityListener}
     * Used to notify the user of their GPS status
     */
    private List<LocationQualityListener> mLocationQualityListeners =
            Collections.synchronizedList(new ArrayList<LocationQualityListener>());

    /**
     * Holds {@link GpsPoint}s which record a route's coordinates to be saved
     * GPS points are not recorded unless the GPS quality is perceived to be good
     */
    private List<GpsPoint> mTrackPoints = new ArrayList<>();

    /**
     * Interval passed to the location service with the update listener, 1000 ms being one second.
     */
    private static final long RECORD_FREQUENCY = 1000L;
    /**
     * Upper bound, inclusive, on the reported accuracy radius for a fix to count as good.
     */
    private static final long MIN_ACCURACY_IN_METERS = 10L;

    @Inject
    public RecordServiceImpl(Context context,
                             LocationService locationService,
                             RecordingEditor recordingEditor) {
        mContext = context;
        mLocationService = locationService;
        mRecordingEditor = recordingEditor;
        // A non-null editor URI means a trail was already started, so the service resumes in
        // PAUSED instead of IDLE and record() continues that trail.
        if (mRecordingEditor.getUri() == null) {
            mCurrentState = ServiceState.IDLE;
        } else {
            mCurrentState = ServiceState.PAUSED;
        }
    }

    /**
     * Adds a listener to determine whether a point is bad or good enough to be saved
     */
    public void addLocationQualityListener(LocationQualityListener listener) {
        mLocationQualityListeners.add(listener);
    }

    /**
     * Records the user's current location if valid
     */
    @Override
    public void record() {
        mLocationService.registerLocationAvailabilityListener(mAvailability);
        // mCanRecord only changes from availability callbacks, so recording starts only if an
        // onEnable has arrived and no later onDisabled.
        if (mCanRecord) {
            mRecordingEditor.record();
            mCurrentState = ServiceState.RECORDING;
            // Update listening is registered after the state becomes RECORDING, so points are
            // taken only once the editor has been told to record.
            mLocationService.registerLocationUpdateListener(mListener, RECORD_FREQUENCY);
        } else {
            Toast.makeText(mContext, "No location service - cannot record", Toast.LENGTH_LONG).show();
            Log.e(RecordServiceImpl.class.getName(), "No location service - cannot record");
        }
    }

    /**
     * Stops listening for locations and pauses the recording
     */
    @Override
    public void pause() {
        // Both listeners are removed before the editor pauses, so pause() can be called more than
        // once and no points arrive while paused.
        mLocationService.unregisterLocationAvailabilityListener(mAvailability);
        mLocationService.unregisterLocationUpdateListener(mListener);
        mRecordingEditor.pause();
        mCurrentState = ServiceState.PAUSED;
    }

    /**
     * Finishes the recording
     * Cleans up any {@link LocationService.LocationUpdateListener}
     */
    @Override
    public void stop() {
        mLocationService.unregisterLocationAvailabilityListener(mAvailability);
        mLocationService.unregisterLocationUpdateListener(mListener);
        mRecordingEditor.finished();
        mCurrentState = ServiceState.STOPPED;
        // Quality is reset to unknown, so the next good or bad fix after a later record() notifies
        // listeners again.
        mLocationGood = null;
    }

    @Override
    public Uri getTrail() {
        return mRecordingEditor.getUri();
    }

    /**
     * Gives the current state of recording the user is in
     *
     * @return the state
     */
    @Override
    public ServiceState getServiceState() {
        return mCurrentState;
    }

    /**
     * Tracks that the GPS location is good or bad by determining whether location
     * {@code is good enough to be recorded or not}
     *
     * @return false if {@code mLocationGood} is null, otherwise its value
     */
    public boolean isLocationGood() {
        // Unknown quality, before any fix or after stop(), is reported as bad.
        if (mLocationGood == null) {
            Log.e("", "location: isGood? false cos null");
            return false;
        }
        Log.e("", "location: isGood? " + mLocationGood);
        return mLocationGood;
    }

    /**
     * Removes a listener to determine whether a point is bad or good enough to be saved
     */
    public void removeLocationQualityListener(LocationQualityListener listener) {
        mLocationQualityListeners.remove(listener);
    }

    /**
     * When a new location is passed back from {@link LocationService}
     * attempts to save it as a new {@link GpsPoint} against the current trail,
     * unless it has the same coordinates as the last point.
     */
    private void processLocation(Location location) {
        if (mCurrentState == ServiceState.RECORDING
                && location != null) {
            if (mTrackPoints.size() == 0) {
                processPoint(location);
            } else if (mTrackPoints.size() >= 1) {
                // A point is added only if its latitude or longitude differs exactly from the last
                // stored point. Altitude and time are not compared.
                int i = mTrackPoints.size() - 1;
                if (mTrackPoints.get(i).getLatitude() != location.getLatitude()
                        || mTrackPoints.get(i).getLongitude() != location.getLongitude()) {
                    processPoint(location);
                }
            }
        }
    }

    /**
     * Each point is kept in the in-memory list, which processLocation uses for de-duplication, and
     * is also passed to the editor for saving.
     */
    private void processPoint(Location location) {
        GpsPoint gpsPoint = new GpsPoint(location.getLatitude(),
                location.getLongitude(),
                location.getAltitude(),
                location.getTime(),
                "Name",
                "Description");
        mTrackPoints.add(gpsPoint);
        storeTrackPoint(gpsPoint);
    }

    private void setLocationIsGood() {
        // Listeners are notified only when the state changes from unknown or bad to good, so
        // repeated good fixes send a single onGpsGood.
        if (mLocationGood == null || !mLocationGood) {
            mLocationGood = true;
            for (LocationQualityListener locationQualityListener : mLocationQualityListeners) {
                locationQualityListener.onGpsGood();
            }
        }

    }

    private void setLocationIsBad() {
        // The same rule applies in reverse: only the first bad fix after unknown or good sends
        // onGpsBad.
        if (mLocationGood == null || mLocationGood) {
            mLocationGood = false;
            for (LocationQualityListener locationQualityListener : mLocationQualityListeners) {
                locationQualityListener.onGpsBad();
            }
        }
    }

    private final LocationService.LocationUpdateListener mListener = new LocationService.LocationUpdateListener() {
        @Override
        public void onNewLocation(Location location) {
            // Only GPS provider fixes are used. Fixes from other providers change neither the
            // quality state nor the trail.
            if (!location.getProvider().equals(LocationManager.GPS_PROVIDER)) {
                return;
            }
            // Fixes without an accuracy value count as bad. The limit is inclusive, so an accuracy
            // of exactly 10 metres is good.
            if (location.hasAccuracy() && location.getAccuracy() <= MIN_ACCURACY_IN_METERS) {
                // Quality is set before the point is stored, so listeners hear onGpsGood before
                // the first good point is added.
                setLocationIsGood();
                processLocation(location);
            } else {
                setLocationIsBad();
            }
        }
    };

    private final LocationService.LocationAvailabilityListener mAvailability
            = new LocationService.LocationAvailabilityListener() {
        @Override
        public void onEnable() {
            mCanRecord = true;
        }

        @Override
        public void onDisabled() {
            mCanRecord = false;
        }
    };


    private void storeTrackPoint(GpsPoint gpsPoint) {
        mRecordingEditor.addPoint(gpsPoint);
    }
}
