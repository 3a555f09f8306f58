/*
 * Shows a shopping basket for the product IDs passed in the launching intent, titling the screen
 * from the first product's display name and hosting a fragment that holds the basket itself. A
 * cursor loader reads that name from the products content provider. A service connection is opened
 * in onResume and closed in onPause, and each time it connects, purchases are synced on a
 * background thread through the injected account manager. Results from a purchase request go to
 * the connection, after which the fragment is asked to refresh.
 */
package uk.co.norralio.mobileapp.cola.shop.register.basket;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.ComponentName;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.os.IBinder;
import android.widget.Toast;

import java.util.ArrayList;

import javax.inject.Inject;

import uk.co.norralio.mobileapp.cola.R;
import uk.co.norralio.mobileapp.cola.shop.app.MapActivity;
import uk.co.norralio.mobileapp.cola.shop.app.UpActivity;
import uk.co.norralio.mobileapp.cola.shop.app.navigation.Place;
import uk.co.norralio.mobileapp.cola.shop.it.content.MapfinderContract;
import uk.co.norralio.mobileapp.cola.shop.register.app.GoogleEndPointConnection;
import uk.co.norralio.mobileapp.cola.shop.register.till.MapAccountManager;
import uk.co.norralio.mobileapp.cola.shop.showroom.ShowroomActivity;

/**
 * ShoppingBasketActivity represents the shopping cart activity which should contain a single
 * ShoppingBasketFragment hosting control and information for the user.
 */
public class ShoppingBasketActivity extends UpActivity implements ShoppingBasketFragment.ShoppingBasketCallback {

    /**
     * Used only by syncReceipts, both to check for a running update and to start one on a worker
     * thread.
     */
    @Inject
    MapAccountManager mMapAccountManager;

    /**
     * Intent extra key holding the ArrayList of product ID strings; onCreate throws if it is
     * missing or empty.
     */
    public static final String ARG_PRODUCT_LIST = "arg_product_list";

    /**
     * Leading characters dropped from the display name before it becomes the title, so a
     * 10-character name leaves its last 4; a name shorter than 6 characters makes substring throw.
     */
    private static final int NAME_OFFSET = 6;
    /**
     * Lets refreshBasket find the fragment again, including the one the framework recreates after
     * a restore.
     */
    private static final String TAG_FRAGMENT = "tag_fragment";

    /**
     * Created in onCreate, so onResume, onPause and onActivityResult rely on onCreate having run
     * first.
     */
    private GoogleEndPointConnection mConnection;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing extra yields an empty list rather than null, so the isEmpty check below covers
        // it.
        final ArrayList<String> productIdList = getProductList();
        if (productIdList.isEmpty()) {
            throw new IllegalArgumentException("No Products!");
        }

        final String firstProductId = productIdList.get(0);
        // We'll use the loader to query the content provided for our product to convert productID
        // into human readable form
        getLoaderManager().initLoader(0, null, new LoaderManager.LoaderCallbacks<Cursor>() {
            @Override
            public Loader<Cursor> onCreateLoader(int id, Bundle args) {
                // Only the display name column is read, from the row whose productId matches the
                // first product.
                String[] projection = new String[]{"displayName"};
                String[] selectionArgs = new String[]{firstProductId};
                return new CursorLoader(ShoppingBasketActivity.this, MapfinderContract.Products.CONTENT_URI, projection,
                        "productId = ?", selectionArgs, null);
            }

            @Override
            public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
                if (data != null) {
                    // A cursor with no rows leaves the title unchanged.
                    if (data.moveToFirst()) {
                        String name = data.getString(data.getColumnIndex("displayName"));
                        // Strip the fixed-length prefix from the display name
                        name = name.substring(NAME_OFFSET, name.length());
                        setTitle(name);
                    }
                }
            }

            @Override
            public void onLoaderReset(Loader<Cursor> loader) {

            }
        });

        // A restored activity keeps the recreated fragment under the same tag, so a new one is
        // added only on first creation.
        if (savedInstanceState == null) {
            // During initial setup, plug in the details fragment.
            ShoppingBasketFragment fragment = ShoppingBasketFragment.newInstance(productIdList);
            getFragmentManager().beginTransaction().replace(R.id.activity_upnav_content, fragment, TAG_FRAGMENT).commit();
        }

        // The anonymous subclass adds a receipt sync each time the service connects.
        mConnection = new GoogleEndPointConnection(this) {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                super.onServiceConnected(name, service);
                // Retrieve any new purchases now that we are connected
                syncReceipts();
            }
        };
    }

    @Override
    protected Intent getUpIntent() {
        return new Intent(this, ShowroomActivity.class);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Pairing connect with onResume and disconnect with onPause keeps the connection open only
        // while the activity is in the foreground; every resume therefore triggers another sync.
        mConnection.connect(this);
    }

    @Override
    protected void onPause() {
        super.onPause();

        mConnection.disconnect();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for this request code go to the connection's purchase handling; a non-OK result
        // shows a toast but is still passed on.
        if (requestCode == 100030) {
            if (resultCode != Activity.RESULT_OK) {
                Toast.makeText(this, getString(R.string.basket_no_purchase), Toast.LENGTH_LONG).show();
            }
            mConnection.processPurchaseResponse(resultCode, data.getExtras());
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }

        // In either case, refresh as the buy request may not have completed if one was made
        refreshBasket();
    }

    @Override
    public void onViewSelected(String productId) {
        // A null product ID does nothing.
        if (null != productId) {
            // Opens the showroom, the same screen used as the up target, passing the product ID as
            // both navigation data and the product to zoom to.
            Intent zoom = new Intent(this, ShowroomActivity.class);
            zoom.putExtra(MapActivity.NAVIGATION_PLACE_EXTRA, Place.MAPS_BUY);
            zoom.putExtra(MapActivity.NAVIGATION_DATA_EXTRA, productId);
            zoom.putExtra(ShowroomActivity.ARG_ZOOM_TO_PRODUCT, productId);
            startActivity(zoom);
        }
    }

    private void refreshBasket() {
        ShoppingBasketFragment fragment = (ShoppingBasketFragment) getFragmentManager().findFragmentByTag(TAG_FRAGMENT);
        // The fragment may not be attached yet, so a null lookup skips the refresh.
        if (fragment != null) {
            fragment.scheduleRefresh();
        }
    }

    private ArrayList<String> getProductList() {
        Bundle extras = getIntent().getExtras();
        ArrayList<String> productList = new ArrayList<>();
        if (extras != null && extras.containsKey(ARG_PRODUCT_LIST)) {
            productList = extras.getStringArrayList(ARG_PRODUCT_LIST);
        }
        return productList;
    }

    private void syncReceipts() {
        // Make sure we don't try to run two sync threads at once
        if (mMapAccountManager.isUpdatingPurchases()) {
            return;
        }
        // The update runs off the UI thread, since this is called from the service connection
        // callback.
        new Thread(new Runnable() {
            @Override
            public void run() {
                mMapAccountManager.updatePurchasedProducts();
            }
        }).start();
    }

}
