/*
 * Drives the My maps list in four tests: a full pass through listing, syncing a store purchase,
 * installing, opening a map's detail and deleting it; deleting two picked maps; counting the syncs
 * that a pause and resume start; and a pick lost in a screen turn. setUp prepares Host and fills
 * the products table from the catalog, so rows carry the product names that ShopScreens.row
 * matches. The tests wait on the list's child count and on map files under the external files
 * directory, and tap rows by their description text.
 */
package uk.co.norralio.mobileapp.cola.shop.register;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static uk.co.norralio.mobileapp.cola.shop.register.ShopScreens.click;
import static uk.co.norralio.mobileapp.cola.shop.register.ShopScreens.mapFile;
import static uk.co.norralio.mobileapp.cola.shop.register.ShopScreens.row;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.ListView;
import android.widget.PopupMenu;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;
import java.util.List;

import roboguice.RoboGuice;
import standin.Host;
import standin.Phone;
import uk.co.norralio.android.maps.OSMap;
import uk.co.norralio.mobileapp.cola.R;
import uk.co.norralio.mobileapp.cola.shop.register.mymap.MyMapListActivity;
import uk.co.norralio.mobileapp.cola.shop.register.mymap.MyMapsDetailActivity;
import uk.co.norralio.mobileapp.cola.shop.register.till.MapAccountManager;
import uk.co.norralio.mobileapp.cola.shop.register.till.impl.FreeMapManager;
import uk.co.norralio.mobileapp.cola.shop.warehouse.catalog.CatalogService;
import uk.co.norralio.mobileapp.cola.shop.warehouse.maps.MapService;

import static org.robolectric.Shadows.shadowOf;

/**
 * J8: My maps lists the free maps and the owned ones (synced from the store), installs, opens a
 * map's detail with its bounds on the map, and deletes one or several.
 */
@RunWith(RobolectricTestRunner.class)
public class MyMapListActivityTest {

    /**
     * JUnit makes a new instance for each test, so every test gets its own Phone.
     */
    private final Application mApp = RuntimeEnvironment.getApplication();
    private final Phone mPhone = new Phone(false);

    @Before
    public void setUp() throws Exception {
        Host.setUp(mApp);
        // The launch's catalog task: the catalog from the shop's host into the products table.
        RoboGuice.getInjector(mApp).getInstance(CatalogService.class).getProductCatalog(null);
    }

    @Test
    public void listsSyncsInstallsShowsAndDeletesMaps() {
        MyMapListActivity myMaps = mPhone.start(MyMapListActivity.class);
        ListView list = myMaps.findViewById(android.R.id.list);
        // The rows load after the activity starts, so the phone runs until two show, with 60_000
        // as its limit.
        mPhone.runUntil(() -> list.getChildCount() >= 2, 60_000);
        assertEquals(2, list.getChildCount()); // the free Explorer and Landranger sheets

        // Records a purchase of SX98 in the billing host and then selects Sync by calling
        // onOptionsItemSelected with a RoboMenuItem, with no menu drawn.
        Host.billing().recordPurchase("uk.co.norralio.cola.v1.MOB25K_10SX98");
        myMaps.onOptionsItemSelected(new RoboMenuItem(R.id.mymaps_sync));
        mPhone.runUntil(() -> list.getChildCount() >= 3, 60_000);
        assertEquals(3, list.getChildCount());
        // Each row reads name, type, size and then its state; "Install" marks an owned map that
        // has no file yet.
        assertTrue(mPhone.screen(), mPhone.screen().contains("OS25K Explorer SX98\n   Explorer\n   6.1 KB\n   Install"));

        click(mPhone, list, "Explorer SX99");
        // android.R.id.button1 is the dialog's positive button.
        mPhone.click(android.R.id.button1); // "Install this map?" OK
        // Install is done once the file MOB25K_10SX99.ostiles exists.
        mPhone.runUntil(() -> mapFile("MOB25K_10SX99").exists(), 60_000);

        // A tap on a map that is already installed opens its detail rather than asking to install
        // it.
        click(mPhone, list, "Explorer SX99");
        MyMapsDetailActivity detail = mPhone.runUntil(MyMapsDetailActivity.class, 60_000);
        // The detail's fragment is found by the tag "tag_fragment" and read as a
        // ProductMapFragment to reach its map.
        OSMap map = ((ProductMapFragment) detail.getFragmentManager().findFragmentByTag("tag_fragment")).getMap();
        // Both the title and a polygon must be present before the polygon count and camera checks
        // run.
        mPhone.runUntil(() -> detail.getTitle().toString().equals("Explorer SX99 1:25 000") && !map.getPolygons().isEmpty(), 60_000);
        assertEquals(1, map.getPolygons().size()); // the sheet's bounds
        // The camera must be centred exactly (delta 0) on easting 295000, northing 95000.
        assertEquals(295000, map.getCameraPosition().target.x, 0);
        assertEquals(95000, map.getCameraPosition().target.y, 0);
        detail.finish();
        // Runs until My maps is current again, so the list is shown before its row is used.
        mPhone.runUntil(MyMapListActivity.class, 60_000);

        // The row's action button opens a popup, whose listener is called with its delete item.
        row(list, "Explorer SX99").findViewById(R.id.mymaps_action).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.product_delete));
        mPhone.click(android.R.id.button1); // "Delete this map?" OK
        // Delete is done once the map file is gone.
        mPhone.runUntil(() -> !mapFile("MOB25K_10SX99").exists(), 60_000);
    }

    /** A long press starts picking; the delete of the action bar removes every picked map. */
    @Test
    public void deletesSeveralPickedMaps() throws Exception {
        // Installs both free maps through MapService before the screen opens, so both rows have a
        // file to delete.
        MapService maps = RoboGuice.getInjector(mApp).getInstance(MapService.class);
        for (String free : FreeMapManager.getFreeMaps()) {
            maps.installMap(free, null); // as the launch's Explorer and Landranger tasks do
        }
        MyMapListActivity myMaps = mPhone.start(MyMapListActivity.class);
        ListView list = myMaps.findViewById(android.R.id.list);
        mPhone.runUntil(() -> list.getChildCount() == 2, 60_000);
        // The long press on the first row starts picking; the item click on the second adds it to
        // the picks.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        // One step lets the action bar show the delete before it is clicked.
        mPhone.step();
        // A true result means a view with the id product_delete was found and clicked.
        assertTrue(mPhone.click(R.id.product_delete)); // on the action bar, "2 items selected"
        mPhone.click(android.R.id.button1); // "Delete these maps?" OK
        // Both files must go: the Explorer sheet (MOB25K) and the Landranger sheet (MOB50K).
        mPhone.runUntil(() -> !mapFile("MOB25K_10SX99").exists() && !mapFile("MOB50K_10SX99").exists(), 60_000);
    }

    /** Issue 22: back on My maps after leaving it, the store's purchases are synced once, when connected again. */
    @Test
    public void returningToMyMapsSyncsOnce() {
        ActivityController<MyMapListActivity> myMaps = Robolectric.buildActivity(MyMapListActivity.class).setup();
        ListView list = myMaps.get().findViewById(android.R.id.list);
        MapAccountManager account = RoboGuice.getInjector(mApp).getInstance(MapAccountManager.class);
        // Waits until the sync from opening has ended, so that sync is not counted below.
        mPhone.runUntil(() -> list.getChildCount() == 2 && !account.isUpdatingPurchases(), 60_000);

        List<Runnable> syncs = new ArrayList<>();
        // Every AsyncTask started from here on is held in syncs without running, so the count
        // below is of the tasks that the pause and resume start.
        ShadowPausedAsyncTask.overrideExecutor(syncs::add);
        myMaps.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        // One task means resuming starts exactly one sync.
        assertEquals(1, syncs.size());
    }

    /** Issue 22: a map picked before the screen turns, and not picked again after, is not deleted. */
    @Test
    public void aPickFromBeforeTheScreenTurnsIsNotDeleted() throws Exception {
        MapService maps = RoboGuice.getInjector(mApp).getInstance(MapService.class);
        for (String free : FreeMapManager.getFreeMaps()) {
            maps.installMap(free, null);
        }
        ActivityController<MyMapListActivity> myMaps = Robolectric.buildActivity(MyMapListActivity.class).setup();
        // The Explorer pick is made before the turn and not made again after it.
        longPress(myMaps.get(), "Explorer SX99");
        myMaps.recreate();
        // Only the Landranger sheet is picked on the recreated activity.
        longPress(myMaps.get(), "Landranger SX99");

        // The delete is looked up in the window's decor view, where the picking action bar shows
        // it.
        myMaps.get().getWindow().getDecorView().findViewById(R.id.product_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The Landranger file must go while the Explorer file stays, so the pick from before the
        // turn was dropped.
        mPhone.runUntil(() -> !mapFile("MOB50K_10SX99").exists(), 60_000);
        assertTrue(mapFile("MOB25K_10SX99").exists());
    }

    /**
     * Waits for two rows each time it is called, which after a recreate also waits for the new
     * list to fill. The position comes from getPositionForView, not from the child index, and the
     * listener is called directly.
     */
    private void longPress(MyMapListActivity myMaps, String text) {
        ListView list = myMaps.findViewById(android.R.id.list);
        mPhone.runUntil(() -> list.getChildCount() == 2, 60_000);
        int position = list.getPositionForView(row(list, text));
        list.getOnItemLongClickListener().onItemLongClick(list, row(list, text), position, list.getItemIdAtPosition(position));
    }
}
