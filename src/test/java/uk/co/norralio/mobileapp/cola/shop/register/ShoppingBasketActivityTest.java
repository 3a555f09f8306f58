package uk.co.norralio.mobileapp.cola.shop.register;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static uk.co.norralio.mobileapp.cola.shop.register.ShopScreens.click;
import static uk.co.norralio.mobileapp.cola.shop.register.ShopScreens.mapFile;
import static uk.co.norralio.mobileapp.cola.shop.register.ShopScreens.row;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import roboguice.RoboGuice;
import standin.Device;
import standin.Host;
import standin.HostServer;
import standin.Phone;
import uk.co.norralio.android.maps.OSMap;
import uk.co.norralio.mobileapp.cola.R;
import uk.co.norralio.mobileapp.cola.shop.it.content.MapfinderContract;
import uk.co.norralio.mobileapp.cola.shop.register.basket.ShoppingBasketActivity;
import uk.co.norralio.mobileapp.cola.shop.showroom.ShowroomActivity;
import uk.co.norralio.mobileapp.cola.shop.widgets.map.MapFragment;
import uk.co.norralio.mobileapp.cola.shop.warehouse.catalog.CatalogService;

/**
 * J7: the basket lists its products with type, size and state; the store stand-in answers every
 * purchase unpaid and the app says so; a free map installs; a paid one is only ever downloaded
 * with a receipt the receipt check accepts, which it never does.
 */
@RunWith(RobolectricTestRunner.class)
public class ShoppingBasketActivityTest {

    /**
     * The tests expect PAID to show the £4.99 price and FREE to offer Install.
     */
    private static final String PAID = "uk.co.norralio.cola.v1.MOB25K_10SX98";
    private static final String FREE = "uk.co.norralio.cola.v1.MOB25K_10SX99";

    private final Application mApp = RuntimeEnvironment.getApplication();
    private final Phone mPhone = new Phone(false);

    @Before
    public void setUp() throws Exception {
        Host.setUp(mApp);
        // The launch's catalog task: the catalog from the shop's host into the products table.
        RoboGuice.getInjector(mApp).getInstance(CatalogService.class).getProductCatalog(null);
    }

    @Test
    public void listsProductsBuysNothingUnpaidAndInstallsTheFreeMap() {
        ListView list = openBasket();
        String screen = mPhone.screen();
        assertTrue(screen, screen.contains("OS25K Explorer SX98\n   Explorer\n   6.1 KB\n   £4.99"));
        assertTrue(screen, screen.contains("OS25K Explorer SX99\n   Explorer\n   6.1 KB\n   Install"));

        // The store answers every purchase unpaid. No receipt is stored and no map file is
        // written.
        assertEquals("Billing Service is unavailable", toastAfterClick(list, "SX98"));
        assertFalse(hasReceipt(PAID));
        assertFalse(mapFile("MOB25K_10SX98").exists());

        click(mPhone, list, "SX99");
        mPhone.click(android.R.id.button1); // "Install this map?" OK
        // The file can appear before the row changes, so both the file and the row's action button
        // are waited for.
        mPhone.runUntil(() -> mapFile("MOB25K_10SX99").exists()
                && row(list, "SX99").findViewById(R.id.basket_action).getVisibility() == View.VISIBLE, 60_000);

        click(mPhone, list, "SX99"); // an installed map is viewed in the showroom, on its sheet
        ShowroomActivity showroom = mPhone.runUntil(ShowroomActivity.class, 60_000);
        OSMap map = ((MapFragment) showroom.getFragmentManager().findFragmentByTag("tag_fragment")).getMap();
        // The x target is waited for, since the camera moves after the bounds load. The y target
        // is then asserted exactly.
        mPhone.runUntil(() -> !map.getPolygons().isEmpty() && map.getCameraPosition().target.x == 295000, 60_000);
        assertEquals(95000, map.getCameraPosition().target.y, 0);
    }

    @Test
    public void withoutANetworkNothingIsBought() {
        ListView list = openBasket();
        // Wi-Fi is turned off after the rows show, so the tap itself must refuse with the
        // cannot-purchase toast.
        Device.setWifi(mApp, false);
        assertEquals(mApp.getString(R.string.basket_cannot_purchase_error), toastAfterClick(list, "SX98"));
    }

    /** Even owned (a purchase recorded in the store), a paid map needs the receipt check's answer. */
    @Test
    public void anOwnedPaidMapIsNotDownloadedWhenTheReceiptCheckRefuses() throws Exception {
        Host.billing().recordPurchase(PAID);
        ListView list = openBasket();
        // The receipt is synced from the store when the basket connects, and the row offers the install.
        mPhone.runUntil(() -> hasReceipt(PAID)
                && row(list, "SX98").findViewById(R.id.basket_install).getVisibility() == View.VISIBLE, 60_000);

        click(mPhone, list, "SX98");
        mPhone.click(android.R.id.button1);
        mPhone.runUntil(() -> mPhone.screen().contains(mApp.getString(R.string.maps_install_error)), 60_000);
        assertFalse(mapFile("MOB25K_10SX98").exists());
        String requests = new String(Files.readAllBytes(new File(HostServer.workDir(), "requests.log").toPath()));
        // The receipt check's POST must have been answered 403. No request for a paid file may
        // have been made at all.
        assertTrue(requests.contains("POST https://receipts.example/mobile/downloadmap/gplay/receipt -> 403"));
        assertFalse(requests.contains("/paid/"));
    }

    /** Opens the basket and waits until both rows show their product's state (price, Install, progress or action). */
    private ListView openBasket() {
        mApp.startActivity(new Intent(mApp, ShoppingBasketActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putStringArrayListExtra(ShoppingBasketActivity.ARG_PRODUCT_LIST, new ArrayList<>(Arrays.asList(PAID, FREE))));
        ListView list = mPhone.runUntil(ShoppingBasketActivity.class, 60_000).findViewById(android.R.id.list);
        // Both rows must show one of four states, so the checks do not run on rows still loading.
        mPhone.runUntil(() -> list.getChildCount() == 2 && stateShown(list.getChildAt(0)) && stateShown(list.getChildAt(1)), 60_000);
        return list;
    }

    private static boolean stateShown(View row) {
        for (int id : new int[]{R.id.basket_buy, R.id.basket_install, R.id.basket_progress, R.id.basket_action}) {
            if (row.findViewById(id).getVisibility() == View.VISIBLE) {
                return true;
            }
        }
        return false;
    }

    /** Taps the row and waits for the toast the tap brings. */
    private String toastAfterClick(ListView list, String text) {
        // The count is taken before the tap, so an older toast is not taken as this tap's.
        int toasts = ShadowToast.shownToastCount();
        click(mPhone, list, text);
        mPhone.runUntil(() -> ShadowToast.shownToastCount() > toasts, 60_000);
        return ShadowToast.getTextOfLatestToast();
    }

    private boolean hasReceipt(String productId) {
        try (Cursor receipts = mApp.getContentResolver().query(MapfinderContract.Receipts.CONTENT_URI, null,
                "product_id = ?", new String[]{productId}, null)) {
            // Exactly one receipt must exist. A duplicate also fails.
            return receipts.getCount() == 1;
        }
    }

    /** Issue 22: a row reused for the paid map while the free map's lookup still runs shows the paid map's price. */
    @Test
    public void aReusedRowShowsItsNewProductsStateWhateverLookupEndsLast() throws Exception {
        ListView list = openBasket();
        ListAdapter adapter = list.getAdapter();
        List<Runnable> lookups = new ArrayList<>();
        // Async tasks are held from here, so both rows' lookups are queued without running.
        ShadowPausedAsyncTask.overrideExecutor(lookups::add);
        // A fresh row is made for the free map. It is then passed back as the reused view for the
        // paid map, which starts a second lookup.
        View row = adapter.getView(list.getPositionForView(row(list, "SX99")), null, list);
        adapter.getView(list.getPositionForView(row(list, "SX98")), row, list);
        // The executor is restored before the queued lookups run, so tasks started later are not
        // collected.
        ShadowPausedAsyncTask.overrideExecutor(null);
        // The lookups run in reverse order of queueing, each joined before the next. The paid
        // map's lookup ends first, and the free map's, now stale, ends last. The reused row must
        // still show the paid map's price.
        for (int i = lookups.size() - 1; i >= 0; i--) { // the paid map's lookup ends first
            Thread lookup = new Thread(lookups.get(i));
            lookup.start();
            lookup.join();
        }
        // Idling delivers both lookups' results on the main thread, in the order they ended.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, row.findViewById(R.id.basket_buy).getVisibility());
        assertEquals("£4.99", ((TextView) row.findViewById(R.id.basket_buy)).getText().toString());
    }
}
