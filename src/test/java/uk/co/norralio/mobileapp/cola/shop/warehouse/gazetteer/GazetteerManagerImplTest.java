/*
 * Checks GazetteerManagerImpl against a small SQLite gazetteer that each test writes into the
 * app's external files directory and hands to load. Lookups go through mostSignificantPlace with a
 * latitude/longitude, so the place found depends on the manager turning that into National Grid
 * metres near a row's easting/northing. The second test wraps the context so its external
 * directory can vanish and return, and expects the manager to notice both.
 */
package uk.co.norralio.mobileapp.cola.shop.warehouse.gazetteer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;

import uk.co.norralio.mobileapp.cola.shop.warehouse.gis.BoundingBox;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GazetteerManagerImplTest {

    /**
     * Builds a fix with only latitude and longitude set, which is all mostSignificantPlace is
     * given here.
     */
    private static Location at(double lat, double lon) {
        Location location = new Location("gps");
        location.setLatitude(lat);
        location.setLongitude(lon);
        return location;
    }

    /** A downloaded gazetteer with Lambeth, which has an extent, and Gorbals, which has none. */
    private static File download(Context context) {
        File file = new File(context.getExternalFilesDir(null), "download.sqlite");
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        // The columns are the place name, its point in National Grid metres, a weight, and its
        // extent as minimum and maximum easting and northing.
        db.execSQL("CREATE TABLE os_gazetteer_base (name TEXT, easting INTEGER, northing INTEGER, weight INTEGER,"
                + " minx INTEGER, miny INTEGER, maxx INTEGER, maxy INTEGER)");
        // Near OSTN15 test points TP09 (London, 530625 178388) and TP25 (Glasgow, 256341 664697).
        db.execSQL("INSERT INTO os_gazetteer_base VALUES ('Lambeth', 530700, 178300, 50, 529000, 177000, 532000, 180000)");
        db.execSQL("INSERT INTO os_gazetteer_base VALUES ('Gorbals', 256400, 664600, 50, 0, 0, 0, 0)");
        // Closed before returning so the rows are written and the file is free for load to open.
        db.close();
        return file;
    }

    /**
     * A place gives its box; a row with a zero extent (some places have none) gives no box.
     */
    @Test
    public void placeHasItsBoxOnlyWhenTheRowHasAnExtent() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        GazetteerManagerImpl gazetteer = new GazetteerManagerImpl(null, context);
        gazetteer.load(download(context));

        // TP09 is at grid 530625 178388, inside Lambeth's box of 529000 to 532000 by 177000 to
        // 180000 and about 116 m from its point.
        GazetteerResult lambeth = gazetteer.mostSignificantPlace(at(51.48936564950, -0.11992557180));
        assertEquals("Lambeth", lambeth.getName());
        BoundingBox box = lambeth.getBoundingBox();
        // A delta of 0 means each box edge must come back exactly as stored.
        assertEquals(529000, box.getMinX(), 0);
        assertEquals(177000, box.getMinY(), 0);
        assertEquals(532000, box.getMaxX(), 0);
        assertEquals(180000, box.getMaxY(), 0);

        GazetteerResult gorbals = gazetteer.mostSignificantPlace(at(55.85399952950, -4.29649016251));
        assertEquals("Gorbals", gorbals.getName());
        assertNull(gorbals.getBoundingBox());
    }

    /** Storage that goes away and comes back while the app runs: places are found again once it is back. */
    @Test
    public void placesAreFoundAgainWhenStorageComesBack() throws Exception {
        // A one-element array lets the test flip the mount state that the anonymous context reads,
        // since captured locals must be effectively final.
        final boolean[] mounted = {true};
        Context context = new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public File getExternalFilesDir(String type) {
                // Android returns null from this call when external storage is unavailable.
                return mounted[0] ? super.getExternalFilesDir(type) : null;
            }
        };
        GazetteerManagerImpl gazetteer = new GazetteerManagerImpl(null, context);
        gazetteer.load(download(context));

        mounted[0] = false;
        // While the directory is null the manager must report no data.
        assertFalse(gazetteer.hasData());
        mounted[0] = true;
        // Once remounted, the same manager finds Lambeth again without another load.
        assertEquals("Lambeth", gazetteer.mostSignificantPlace(at(51.48936564950, -0.11992557180)).getName());
    }
}
