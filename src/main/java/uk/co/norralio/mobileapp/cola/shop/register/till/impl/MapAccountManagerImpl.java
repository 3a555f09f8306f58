/*
 * Answers whether map products are owned, downloaded or being downloaded, and drives their
 * purchase, download and pricing. Ownership is checked first in an in-memory set seeded with the
 * free maps, then in the receipts table of a content provider; positive lookups and successful
 * purchases are added to that set. Purchases and price lookups go to the IapService, receipts are
 * persisted through the ReceiptManager, and installs and removals go to the MapService. Product
 * ids being installed are kept in a shared list that isDownloading reads.
 */
package uk.co.norralio.mobileapp.cola.shop.register.till.impl;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

import uk.co.norralio.mobileapp.cola.shop.it.content.MapfinderContract;
import uk.co.norralio.mobileapp.cola.shop.register.till.IapService;
import uk.co.norralio.mobileapp.cola.shop.register.till.MapAccountManager;
import uk.co.norralio.mobileapp.cola.shop.register.till.Receipt;
import uk.co.norralio.mobileapp.cola.shop.register.till.ReceiptManager;
import uk.co.norralio.mobileapp.cola.shop.register.till.SkuItem;
import uk.co.norralio.mobileapp.cola.shop.warehouse.download.DownloadServiceListener;
import uk.co.norralio.mobileapp.cola.shop.warehouse.maps.MapService;

public class MapAccountManagerImpl implements MapAccountManager {

    private final Context mApplicationContext;
    private final MapService mMapService;
    private final ReceiptManager mReceiptManager;
    /**
     * Ids known to be owned; entries are only ever added here, never removed, so removeProduct
     * does not change ownership.
     */
    private final Set<String> mOwnedCache = new HashSet<>();
    private final IapService mIapService;
    /**
     * Synchronized so that adds, removes and contains calls from different threads do not
     * interleave.
     */
    private final List<String> mFetching = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Re-entry guard for updatePurchasedProducts; a call made while another is running returns
     * false at once.
     */
    private boolean mUpdating = false;

    @Inject
    public MapAccountManagerImpl(
            Context context,
            MapService mapService,
            IapService marketService,
            ReceiptManager receiptManager) {

        mApplicationContext = context;
        mMapService = mapService;
        mIapService = marketService;
        mReceiptManager = receiptManager;
        mOwnedCache.addAll(getFreeMaps());
    }

    @Override
    public boolean downloadProduct(final String productId) {

        // Listed before installMap is called, so isDownloading reports true for the whole call.
        mFetching.add(productId);

        final DownloadResult result = new DownloadResult();

        try {
            mMapService.installMap(productId, new DownloadServiceListener() {
                @Override
                public void downloadProgress(float percentageComplete) {
                }

                @Override
                public void downloadPaused() {
                }

                @Override
                public void downloadError(int errorCode) {
                    // This flag only affects the return value if it is set before installMap
                    // returns, because the result is read straight after that call.
                    result.setError(true);
                    mFetching.remove(productId);
                }
            });
        } catch (IOException ioe) {
            result.setError(true);
            mFetching.remove(productId);
            Log.e(MapAccountManagerImpl.class.getSimpleName(), "Error downloading product " + productId, ioe);
        }

        //fetching has either finished or failed to start, so it is no longer in progress
        mFetching.remove(productId);

        // True only when neither the listener nor an IOException recorded an error.
        return !result.getError();
    }

    @Override
    public boolean isDownloaded(String productId) {
        return mMapService.isMapInstalled(productId);
    }

    @Override
    public boolean isDownloading(String productId) {
        return mFetching.contains(productId);
    }

    @Override
    public boolean removeProduct(String productId) {
        return mMapService.uninstallMap(productId);
    }

    @Override
    public List<String> getFreeMaps() {
        return FreeMapManager.getFreeMaps();
    }

    @Override
    public List<String> getOwnedProducts() {
        //fetch from content provider
        List<String> productIds = new ArrayList<>();
        // A null projection returns all columns; only product_id is read, once per receipt row.
        Cursor cursor = mApplicationContext.getContentResolver().query(
                MapfinderContract.Receipts.CONTENT_URI, null, null, null, null);
        if (cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                productIds.add(cursor.getString(cursor.getColumnIndex("product_id")));
            }
        }
        cursor.close();
        return productIds;
    }

    @Override
    public String getPrice(String productId) {
        List<String> productIds = new ArrayList<>();
        productIds.add(productId);
        // Null when the price query returned no item whose sku equals productId.
        return getPrices(productIds).get(productId);
    }

    @Override
    public Map<String, String> getPrices(List<String> productIds) {
        // A null list leaves the map empty and null entries are skipped; a later item with the
        // same sku overwrites an earlier price.
        List<SkuItem> items = mIapService.querySkus(productIds);

        Map<String,String> prices = new HashMap<>();

        if (items != null) {
            for (SkuItem item : items) {
                if (item != null) {
                    prices.put(item.getSku(), item.getPrice());
                }
            }
        }

        return prices;
    }

    @Override
    public boolean isProductOwned(String productId) {

        if ((productId == null) || productId.isEmpty()) {
            return false;
        }

        if (mOwnedCache.contains(productId)) {
            return true;
        }

        // Only positive answers are cached, so a receipt stored later is still found by the next
        // call.
        boolean hasReceipt = hasReceipt(productId);

        if (hasReceipt) {
            mOwnedCache.add(productId);
        }

        return hasReceipt;
    }

    @Override
    public Receipt purchaseProduct(String productId) {
        // A null receipt (no result, or one for a different sku) leaves storage and the cache
        // untouched.
        Receipt receipt = mIapService.purchaseSku(productId);

        if (receipt != null) {
            //persist to content provider
            mReceiptManager.storeReceipt(receipt);

            //add to in-memory store
            mOwnedCache.add(productId);
        }

        return receipt;
    }

    @Override
    public boolean updatePurchasedProducts() {
        if (mUpdating) {
            return false;
        }

        mUpdating = true;

        // Null means no billing service and yields false; an empty list still yields true.
        // ReceiptManagerImpl skips skus that already have a receipt row, so repeated syncs add no
        // duplicates.
        List<Receipt> receipts = mIapService.queryPurchases();
        boolean hasReceipts = receipts != null;

        if (hasReceipts) {
            for (Receipt receipt : receipts) {
                mReceiptManager.storeReceipt(receipt);
            }
        }

        mUpdating = false;

        return hasReceipts;
    }

    @Override
    public boolean isUpdatingPurchases() {
        return mUpdating;
    }

    private boolean hasReceipt(String productId) {
        Cursor cursor = mApplicationContext.getContentResolver().query(
                MapfinderContract.Receipts.CONTENT_URI, new String[]{
                        "product_id"
                }, "product_id = ?", new String[]{
                        productId
                }, null);

        boolean hasReceipt = false;

        if (cursor != null) {
            // Exactly one matching row counts as owned; zero rows, or more than one, give false.
            hasReceipt = (cursor.getCount() == 1);
            cursor.close();
        }

        return hasReceipt;
    }

    /**************************************************************************************/

    private class DownloadResult {

        /**
         * Mutable holder for the error flag, since the anonymous listener cannot assign a local
         * variable of downloadProduct.
         */
        private boolean mError;

        /*package*/ void setError(boolean error) {
            mError = error;
        }

        /*package*/ boolean getError() {
            return mError;
        }
    }
}
