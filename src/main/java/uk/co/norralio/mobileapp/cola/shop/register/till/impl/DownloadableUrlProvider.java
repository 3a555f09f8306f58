package uk.co.norralio.mobileapp.cola.shop.register.till.impl;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

import uk.co.norralio.mobileapp.cola.shop.register.till.Receipt;
import uk.co.norralio.mobileapp.cola.shop.register.till.ReceiptManager;
import uk.co.norralio.mobileapp.cola.shop.register.till.ReceiptValidator;
import uk.co.norralio.mobileapp.cola.shop.utils.logging.DebugLogger;

/**
 * Access to URLs to download content from based on the user's purchases.
 */
public class DownloadableUrlProvider {

    /**
     * mUrlMap caches validated URLs by SKU for the life of this object; it is never cleared and is
     * not synchronized.
     */
    private static final String CLASS_TAG = DownloadableUrlProvider.class.getSimpleName();

    private Map<String, String> mUrlMap = new HashMap<>();

    private final ReceiptManager mReceiptManager;
    private final ReceiptValidator mReceiptValidator;

    @Inject
    public DownloadableUrlProvider(final ReceiptManager receiptManager, final ReceiptValidator receiptValidator) {
        mReceiptManager = receiptManager;
        mReceiptValidator = receiptValidator;
    }

     /**
      * Get the URL for the product with the given productId.
      *
      * Valid URLs are accessible to the user after they have made purchases via the IAB API's.
      *
      * @param productId ID of product to find the URL of
      * @return the URL the product is available to download from, or null if it cannot be downloaded.
      */
    public String getUrlForProduct(String productId) {
        // Free maps skip receipts and the cache, and go straight to fixed URLs; a null productId
        // throws here.
        if (FreeMapManager.isFreeMap(productId)) {
            return FreeMapManager.getUrl(productId);
        }
        DebugLogger.debug(CLASS_TAG, "getUrlForProduct with productId = "+productId);
        // A cached URL is returned without checking the receipt again.
        if (mUrlMap.containsKey(productId)) {
            DebugLogger.debug(CLASS_TAG, "inside 1st if here");
            return mUrlMap.get(productId);
        }
        // No stored receipt means the product is treated as not downloadable, and null is
        // returned.
        final Receipt receipt = mReceiptManager.getReceipt(productId);
        DebugLogger.debug(CLASS_TAG, "receipt = "+receipt+"");
        return getUrlForReceipt(receipt);
    }

    private String getUrlForReceipt(Receipt receipt) {
        if (receipt == null) {
            return null;
        }
        String url = mReceiptValidator.getUrlForReceipt(receipt);
        DebugLogger.debug(CLASS_TAG, "getUrlForReceipt url = "+url+"");
        if (url == null) {
            return null;
        }
        // Cached under the receipt's SKU, not the requested productId, so the cache only hits
        // again when the two are equal.
        mUrlMap.put(receipt.getSku(), url);
        return mUrlMap.get(receipt.getSku());
    }
}
