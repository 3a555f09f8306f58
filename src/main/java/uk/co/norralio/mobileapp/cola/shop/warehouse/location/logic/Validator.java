package uk.co.norralio.mobileapp.cola.shop.warehouse.location.logic;

import android.location.Location;

/**
 * Validates location updates against the last accepted location.
 */
public class Validator {

    private static final float DISTANCE_THRESHOLD = 50f; // meters
    private static final int TIME_THRESHOLD = 30000; // ms
    private static final double FIVE_METERS = 5;  // meters
    private static final int ACCURACY_THRESHOLD = 40; // meters

    private Location mLastLocation;

    /**
     * Test whether the given location is better (or worth storing) than the ones this
     * instance has validated in the past.
     * @param pLocation The location to check
     * @return {@code true} if it is deemed a wise location, {@code false} otherwise
     */
    public boolean isLocationViable(final Location pLocation) {
        // A null location is reported as viable but never becomes the last location.
        if (pLocation == null) {
            return true;
        }
        if (mLastLocation == null) {
            // Nothing to compare against yet, so accept and remember the first location
            mLastLocation = pLocation;
            return true;
        }

        // Check whether the last known location is at least DISTANCE_THRESHOLD meters
        // away from the new one, in an attempt to minimise the impact of
        // jittering. You have to be walking to get really accurate values.
        if (overDistanceThreshold(pLocation)
                ||
        // Always accept a location if too much time has passed. This will prevent the
        // device ending up in a non-updating state where it cannot move far enough for a
        // update to occur.
        overTimeThreshold(pLocation)
                ||
        // Accept location updates that are significantly better than the previous one
        // is, but only if our new location is not too close the last one. This
        // prevents the jittering behaviour happening all over again
        // when the first good GPS fix arrives.
        (isBetter(pLocation) && notTooNear(pLocation))) {

            // Only accepted locations replace the reference, so rejected fixes never shift the
            // baseline for later comparisons.
            mLastLocation = pLocation;

            return true;
        }

        return false;
    }

    private boolean notTooNear(final Location pLocation) {
        return mLastLocation.distanceTo(pLocation) > FIVE_METERS;
    }

    private boolean overDistanceThreshold(final android.location.Location pPoint) {
        if (mLastLocation == null)
            return true;

        float myAccuracy = mLastLocation.getAccuracy();
        float latestAccuracy = pPoint.getAccuracy();

        // Both fixes must be accurate to within 50 m before a move of 50 m or more counts; a 60 m
        // accuracy on either side blocks this path.
        return myAccuracy <= DISTANCE_THRESHOLD
                && latestAccuracy <= DISTANCE_THRESHOLD
                && mLastLocation.distanceTo(pPoint) >= DISTANCE_THRESHOLD;
    }

    private boolean isBetter(final android.location.Location pEvaluation) {
        boolean isNewer      = isNewer(pEvaluation);
        // A newer fix is "better" only when its accuracy value is smaller, that is, more accurate.
        boolean isBetter     = isNewer && isMoreAccurate(pEvaluation);
        boolean isAccurate   = isNewer && isAccurateEnough(pEvaluation);

        return isBetter || isAccurate;
    }

    /**
     * Check whether the new accuracy is no more then ACCURACY_THRESHOLD units worse
     * than the previous accuracy so we don't just plain accept every fix
     * technically having a 'better' accuracy.
     * @param pEvaluation The location to validate
     * @return {@code true} if the new accuracy is just better enough, {@code false} otherwise
     */
    private boolean isAccurateEnough(final android.location.Location pEvaluation) {
        if (mLastLocation == null)
            return true;

        // The difference is truncated toward zero before comparing, so 39.9 m worse passes and 40
        // m worse fails.
        return (long) (pEvaluation.getAccuracy() - mLastLocation.getAccuracy()) < ACCURACY_THRESHOLD;
    }

    /**
     * Check whether the new location is more recent.
     * @param pEvaluation The location to validate
     * @return {@code true} if the new location is more recent, {@code false} otherwise
     */
    private boolean isNewer(final android.location.Location pEvaluation) {
        if (mLastLocation == null)
            return true;

        return (pEvaluation.getTime() - mLastLocation.getTime()) > 0;
    }

    /**
     * Check whether the new location is more accurate by at least a whole unit.
     * @param pEvaluation The location to validate
     * @return {@code true} if the new location is more accurate, {@code false} otherwise
     */
    private boolean isMoreAccurate(final android.location.Location pEvaluation) {
        if (mLastLocation == null)
            return true;

        // Truncation means an improvement under one whole meter, e.g. 10.0 to 9.5, gives 0 and is
        // not counted.
        return (long) (pEvaluation.getAccuracy() - mLastLocation.getAccuracy()) < 0;
    }

    private boolean overTimeThreshold(final android.location.Location pPoint) {
        if (mLastLocation == null)
            return true;

        // Times are in milliseconds, so a gap of 30 s or more accepts the fix whatever its
        // distance or accuracy.
        return (pPoint.getTime() - mLastLocation.getTime()) >= TIME_THRESHOLD;
    }

}
