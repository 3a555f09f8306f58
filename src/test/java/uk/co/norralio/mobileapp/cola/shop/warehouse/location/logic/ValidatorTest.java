/*
 * Feeds one Validator a run of GPS fixes and checks which it accepts: the first, one far from the
 * last accepted fix, and one long after it, but not a close, less accurate fix a second later.
 */
package uk.co.norralio.mobileapp.cola.shop.warehouse.location.logic;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.location.Location;
import android.location.LocationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ValidatorTest {

    /**
     * Times are in milliseconds, so the last two fixes are 37 s apart; 0.001 degrees of latitude
     * is about 111 m.
     */
    private static Location fix(double lat, double lon, float accuracy, long time) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(accuracy);
        location.setTime(time);
        return location;
    }

    @Test
    public void acceptsFirstAndFarFixesButNotJitter() {
        // One instance is used throughout, since each fix is judged against earlier accepted ones.
        Validator validator = new Validator();
        assertTrue(validator.isLocationViable(fix(51.0, -1.0, 10, 1000)));
        // 2 m away, a second later, less accurate: jitter
        assertFalse(validator.isLocationViable(fix(51.00002, -1.0, 20, 2000)));
        // about 110 m away with good accuracy
        assertTrue(validator.isLocationViable(fix(51.001, -1.0, 10, 3000)));
        // same place, but long after the last accepted fix
        assertTrue(validator.isLocationViable(fix(51.001, -1.0, 30, 40000)));
    }
}
