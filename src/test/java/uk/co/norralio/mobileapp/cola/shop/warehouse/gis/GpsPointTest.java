package uk.co.norralio.mobileapp.cola.shop.warehouse.gis;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import uk.co.norralio.android.maps.GridPoint;

/**
 * Known points are test points TP01, TP09 and TP25 of Ordnance Survey's OSTN15 transformation:
 * ETRS89 latitude/longitude (WGS84 to well under a metre) and their National Grid
 * easting/northing. The app's Helmert conversion is good to a few metres.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GpsPointTest {

    /**
     * Allowed error on each of easting and northing, in metres.
     */
    private static final double HELMERT_METRES = 5;

    @Test
    public void knownLatLongHasKnownEastingNorthing() {
        assertGrid(new GpsPoint(51.48936564950, -0.11992557180, 0, 0), 530624.974, 178388.464);
        assertGrid(new GpsPoint(55.85399952950, -4.29649016251, 0, 0), 256340.914, 664697.266);
    }

    /**
     * The map and its location panel show a grid point as a five-digit reference.
     */
    @Test
    public void knownEastingNorthingHasKnownGridReference() {
        // TP01. Digits are truncated, not rounded: 11318.804 gives 11318 and 178388.464 gives
        // 78388.
        assertEquals("SV 91492 11318", new GridPoint(91492.146, 11318.804).toString(5));
        assertEquals("TQ 30624 78388", new GridPoint(530624.974, 178388.464).toString(5));
        assertEquals("NS 56340 64697", new GridPoint(256340.914, 664697.266).toString(5));
    }

    /**
     * Each axis is checked on its own, so a point up to about 7 m off diagonally still passes.
     */
    private static void assertGrid(GpsPoint point, double easting, double northing) {
        assertEquals(easting, point.getX(), HELMERT_METRES);
        assertEquals(northing, point.getY(), HELMERT_METRES);
    }
}
