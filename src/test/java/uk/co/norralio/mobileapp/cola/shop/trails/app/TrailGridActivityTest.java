/*
 * Runs TrailGridActivity over trails put into the content provider with TrailScreens, checking
 * what the grid shows and what its actions do. The first test deletes one trail from an item's
 * popup menu and then two from a long-press selection, each through a confirmation that confirm
 * checks word for word and accepts, and ends by checking the provider is empty. The second opens a
 * planned trail in TrailViewerActivity, checks the drawn line and the camera's position, then
 * renames the trail in TrailMetadataEditActivity and reads the new name back from the provider.
 */
package uk.co.norralio.mobileapp.cola.shop.trails.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static uk.co.norralio.mobileapp.cola.shop.trails.TrailScreens.clickText;
import static uk.co.norralio.mobileapp.cola.shop.trails.TrailScreens.lines;
import static uk.co.norralio.mobileapp.cola.shop.trails.TrailScreens.map;
import static uk.co.norralio.mobileapp.cola.shop.trails.TrailScreens.phone;
import static uk.co.norralio.mobileapp.cola.shop.trails.TrailScreens.trail;
import static uk.co.norralio.mobileapp.cola.shop.trails.TrailScreens.until;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.PopupMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.List;

import standin.Phone;
import uk.co.norralio.android.maps.GridPoint;
import uk.co.norralio.android.maps.Polyline;
import uk.co.norralio.mobileapp.cola.R;
import uk.co.norralio.mobileapp.cola.shop.it.content.MapfinderContract;
import uk.co.norralio.mobileapp.cola.shop.trails.viewer.app.TrailMetadataEditActivity;
import uk.co.norralio.mobileapp.cola.shop.trails.viewer.app.TrailViewerActivity;

@RunWith(RobolectricTestRunner.class)
public class TrailGridActivityTest {

    /**
     * Start time in epoch milliseconds given to recorded trails; the list shows it formatted under
     * their names, while the planned trail gets 0 and the expected text shows no date for it.
     */
    private static final long MAY_13_2014 = 1400000000000L;

    /**
     * J9: names, and the start date of recorded trails; the item menu deletes one trail, the
     * long-press selection several, each after its confirmation.
     */
    @Test
    public void listShowsTrailsAndDeletesOneOrSeveral() throws Exception {
        Phone phone = phone();
        // Trails are inserted Dartmoor, Exmoor, Quantocks; the expected text lists them in the
        // reverse order.
        trail("Dartmoor", "RECORDED", MAY_13_2014);
        trail("Exmoor", "PLANNED", 0);
        trail("Quantocks", "RECORDED", MAY_13_2014);
        phone.start(TrailGridActivity.class);
        // Each line of screen text after the first is indented three spaces, and a date line
        // follows only the two recorded trails.
        until(phone, "Quantocks\n   May 13, 2014\n   Exmoor\n   Dartmoor\n   May 13, 2014");

        // The confirmation message names Quantocks, so the actions button clicked belongs to the
        // first item in the grid.
        assertTrue(phone.click(R.id.trail_grid_actions));
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The popup's listener is called directly with the delete item, as a tap on that menu
        // entry would call it.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.trails_grid_item_delete));
        confirm(phone, "Delete Quantocks?");
        // Including the activity name ties the match to the grid screen's own text, with Exmoor
        // and Dartmoor as the rows left.
        until(phone, TrailGridActivity.class.getName() + "\n   Exmoor\n   Dartmoor");

        GridView grid = (GridView) phone.current().findViewById(R.id.trails_grid);
        // The long press on the first item starts the selection; the item click that follows adds
        // the second, so two trails are selected.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, grid.getItemIdAtPosition(0));
        grid.performItemClick(grid.getChildAt(1), 1, grid.getItemIdAtPosition(1));
        phone.step();
        // Delete is found by its shown text, as the selection's action offers it.
        clickText(phone, "Delete");
        confirm(phone, "Delete 2 trails?");
        // With every trail gone, the grid shows its empty text.
        until(phone, "No trails yet");
        // The provider is queried directly so the check covers storage as well as the screen.
        Cursor left = RuntimeEnvironment.getApplication().getContentResolver()
                .query(MapfinderContract.Trails.CONTENT_URI, null, null, null, null);
        assertEquals(0, left.getCount());
        left.close();
    }

    /**
     * J10 and J13: a tap on a trail opens the viewer, which draws it and moves the map onto it;
     * its edit action renames the trail.
     */
    @Test
    public void tapOpensTheViewerDrawingTheTrailWhichIsRenamed() throws Exception {
        Phone phone = phone();
        // The points span eastings 292000 to 295000 and northings 92500 to 94000, so their box
        // centre is (293500, 93250), where the viewer is expected to put the camera.
        double[][] points = {{292000, 92500}, {293000, 94000}, {295000, 93000}};
        Uri trail = trail("Haldon", "PLANNED", 0, points);
        phone.start(TrailGridActivity.class);
        until(phone, "Haldon");

        GridView grid = (GridView) phone.current().findViewById(R.id.trails_grid);
        grid.performItemClick(grid.getChildAt(0), 0, grid.getItemIdAtPosition(0));
        phone.runUntil(TrailViewerActivity.class, 60_000);
        // Waits for the line and the moved camera together, so the checks below see both at once.
        phone.runUntil(() -> !lines(phone.current()).isEmpty() && Math.abs(centre(phone).x - 293500) <= 1, 60_000);

        List<Polyline> lines = lines(phone.current());
        assertEquals(1, lines.size());
        // The drawn line must keep every stored point, in order and with exact coordinates (delta
        // 0).
        assertEquals(points.length, lines.get(0).getPoints().size());
        for (int i = 0; i < points.length; i++) {
            assertEquals(points[i][0], lines.get(0).getPoints().get(i).x, 0);
            assertEquals(points[i][1], lines.get(0).getPoints().get(i).y, 0);
        }
        // The camera target may differ from the box centre by up to 1 metre.
        assertEquals(293500, centre(phone).x, 1);
        assertEquals(93250, centre(phone).y, 1);

        clickText(phone, "Edit name");
        // runUntil returns the activity it waited for, so the name field is read from the edit
        // screen.
        EditText name = (EditText) phone.runUntil(TrailMetadataEditActivity.class, 60_000).findViewById(R.id.trails_metadata_name);
        assertEquals("Haldon", name.getText().toString());
        name.setText("Haldon forest");
        assertTrue(phone.click(R.id.trails_metadata_save));
        phone.runUntil(TrailViewerActivity.class, 60_000);
        // The trail's own uri reads back its row, where the saved name must have replaced the old
        // one.
        Cursor row = RuntimeEnvironment.getApplication().getContentResolver().query(trail, null, null, null, null);
        assertTrue(row.moveToFirst());
        assertEquals("Haldon forest", row.getString(row.getColumnIndex("name")));
        row.close();
    }

    /**
     * Reads the camera target of whichever activity is current, so it only means the viewer's map
     * while the viewer is in front.
     */
    private static GridPoint centre(Phone phone) {
        return map(phone.current()).getMap().getCameraPosition().target;
    }

    /**
     * Steps once so the dialog opened by the preceding action exists, checks its message exactly,
     * then presses its positive button; the caller's until waits for the result.
     */
    private static void confirm(Phone phone, String message) {
        phone.step();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }
}
