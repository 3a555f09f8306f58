package uk.co.norralio.mobileapp.cola.shop.trails.recorder.service;

import android.net.Uri;

/**
 * Public interface definition for record service
 */
public interface RecordService {

    /**
     * Service state enum
     */
    enum ServiceState {
        /**
         * A service built over an editor that already has a trail URI starts in PAUSED, not IDLE.
         */
        IDLE, RECORDING, PAUSED, STOPPED
    }

    /**
     * Flat listener for when there is possible GPS issues
     */
    interface LocationQualityListener {
        /**
         * Sent only when quality changes, never once per fix.
         */
        void onGpsGood();
        void onGpsBad();
    }


    /**
     * Listeners are held until removed, so callers should remove them to match each add.
     */
    void addLocationQualityListener(LocationQualityListener listener);

    /**
     * Start recording location
     */
    void record();

    /**
     * Stop recording
     */
    void stop();

    void pause();

    ServiceState getServiceState();

    boolean isLocationGood();

    void removeLocationQualityListener(LocationQualityListener listener);

    /**
     * The URI of the trail held by the editor, which may be null before any recording.
     */
    Uri getTrail();
}
