package uk.co.norralio.mobileapp.cola.shop.register;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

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

        click(list, "SX98");
        assertEquals("Billing Service is unavailable", ShadowToast.getTextOfLatestToast());
        assertFalse(hasReceipt(PAID));
        assertFalse(mapFile("MOB25K_10SX98").exists());

        click(list, "SX99");
        mPhone.click(android.R.id.button1); // "Install this map?" OK
        steps(40);
        assertTrue(mapFile("MOB25K_10SX99").exists());
        assertEquals(View.VISIBLE, row(list, "SX99").findViewById(R.id.basket_action).getVisibility());

        click(list, "SX99"); // an installed map is viewed in the showroom, on its sheet
        ShowroomActivity showroom = mPhone.runUntil(ShowroomActivity.class, 5000);
        steps(15);
        OSMap map = ((MapFragment) showroom.getFragmentManager().findFragmentByTag("tag_fragment")).getMap();
        assertEquals(295000, map.getCameraPosition().target.x, 0);
        assertEquals(95000, map.getCameraPosition().target.y, 0);
        assertFalse(map.getPolygons().isEmpty());
    }

    @Test
    public void withoutANetworkNothingIsBought() {
        ListView list = openBasket();
        Device.setWifi(mApp, false);
        click(list, "SX98");
        assertEquals(mApp.getString(R.string.basket_cannot_purchase_error), ShadowToast.getTextOfLatestToast());
    }

    /** Even owned (a purchase recorded in the store), a paid map needs the receipt check's answer. */
    @Test
    public void anOwnedPaidMapIsNotDownloadedWhenTheReceiptCheckRefuses() throws Exception {
        Host.billing().recordPurchase(PAID);
        ListView list = openBasket();
        assertTrue(hasReceipt(PAID)); // synced from the store when the basket connected
        assertEquals(View.VISIBLE, row(list, "SX98").findViewById(R.id.basket_install).getVisibility());

        click(list, "SX98");
        mPhone.click(android.R.id.button1);
        steps(20);
        assertTrue(mPhone.screen(), mPhone.screen().contains(mApp.getString(R.string.maps_install_error)));
        assertFalse(mapFile("MOB25K_10SX98").exists());
        String requests = new String(Files.readAllBytes(new File(HostServer.workDir(), "requests.log").toPath()));
        assertTrue(requests.contains("POST https://receipts.example/mobile/downloadmap/gplay/receipt -> 403"));
        assertFalse(requests.contains("/paid/"));
    }

    private ListView openBasket() {
        mApp.startActivity(new Intent(mApp, ShoppingBasketActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putStringArrayListExtra(ShoppingBasketActivity.ARG_PRODUCT_LIST, new ArrayList<>(Arrays.asList(PAID, FREE))));
        Activity basket = mPhone.runUntil(ShoppingBasketActivity.class, 5000);
        steps(20);
        return basket.findViewById(android.R.id.list);
    }

    private void steps(int n) {
        for (int i = 0; i < n; i++) {
            mPhone.step();
        }
    }

    /** A tap on the row whose name holds the text. */
    private void click(ListView list, String text) {
        View row = row(list, text);
        list.performItemClick(row, list.indexOfChild(row), list.getItemIdAtPosition(list.indexOfChild(row)));
        steps(5);
    }

    private static View row(ListView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((TextView) list.getChildAt(i).findViewById(R.id.product_description)).getText().toString().contains(text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + text);
    }

    private File mapFile(String code) {
        return new File(mApp.getExternalFilesDir(null), "maps/" + code + ".ostiles");
    }

    private boolean hasReceipt(String productId) {
        try (Cursor receipts = mApp.getContentResolver().query(MapfinderContract.Receipts.CONTENT_URI, null,
                "product_id = ?", new String[]{productId}, null)) {
            return receipts.getCount() == 1;
        }
    }
}
