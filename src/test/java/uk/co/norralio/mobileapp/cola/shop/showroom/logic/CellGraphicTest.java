package uk.co.norralio.mobileapp.cola.shop.showroom.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import uk.co.norralio.mobileapp.cola.shop.warehouse.gis.BoundingBox;

/**
 * Runs with a plain Application, so the app's own startup does not run; CellGraphic needs only a
 * context here.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CellGraphicTest {

    /**
     * The last two arguments are null; these tests use only the box.
     */
    private static CellGraphic cell(double minX, double minY, double maxX, double maxY) {
        return new CellGraphic(RuntimeEnvironment.getApplication(), new BoundingBox(minX, minY, maxX, maxY), null, null);
    }

    /**
     * The showroom keeps a cell painted while its box meets the (buffered) view.
     */
    @Test
    public void cellIsPaintedOnlyWhileItMeetsTheView() {
        CellGraphic cell = cell(290000, 90000, 300000, 100000);
        assertTrue(cell.shouldPaint(new BoundingBox(270000, 70000, 320000, 120000))); // view holds it
        assertTrue(cell.shouldPaint(new BoundingBox(295000, 95000, 345000, 145000))); // corner overlap
        assertTrue(cell.shouldPaint(new BoundingBox(292000, 92000, 293000, 93000))); // zoomed inside it
        // Both false cases leave a 10 km gap to the cell (310000 against 300000, 80000 against
        // 90000); views that merely touch an edge are not tested.
        assertFalse(cell.shouldPaint(new BoundingBox(310000, 90000, 360000, 100000))); // east of it
        assertFalse(cell.shouldPaint(new BoundingBox(290000, 40000, 300000, 80000))); // south of it
    }

    /**
     * Products of one sheet share a box, and the showroom paints a cell once per id.
     */
    @Test
    public void cellIdFollowsTheBoxCoordinates() {
        assertEquals(cell(290000, 90000, 300000, 100000).getId(), cell(290000, 90000, 300000, 100000).getId());
        // Only maxY differs, 100000 against 110000. Each id comes from a separate object, so equal
        // ids follow from the coordinates, not from identity.
        assertNotEquals(cell(290000, 90000, 300000, 100000).getId(), cell(290000, 90000, 300000, 110000).getId());
    }
}
