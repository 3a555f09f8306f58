package uk.co.norralio.mobileapp.cola.shop.register.till.impl;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.inject.Inject;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.norralio.mobileapp.cola.shop.register.till.IapResult;
import uk.co.norralio.mobileapp.cola.shop.register.till.IapService;
import uk.co.norralio.mobileapp.cola.shop.register.till.Receipt;
import uk.co.norralio.mobileapp.cola.shop.register.till.SkuItem;

/**
 * Wraps the v3 in-app billing service. purchaseSku blocks its caller until processPurchaseResponse
 * is called from another thread, or the purchase thread fails, so the two must not run on the same
 * thread.
 */
public class IapServiceImpl implements IapService {

    private static final String CLASS_TAG = IapServiceImpl.class.getSimpleName();

    /**
     * Request code used when starting the activity which processes the purchase.
     */
    public static final int GOOGLE_PURCHASE_CODE = 100030;

    // Payment responses from the API
    private static final int RESULT_OK = 0;
    /**
     * Response codes that getPurchasePendingIntent handles; any other value makes it throw.
     */
    private static final int RESULT_USER_CANCELED = 1;
    private static final int BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE = 2;
    private static final int RESULT_BILLING_UNAVAILABLE = 3;
    private static final int RESULT_ITEM_UNAVAILABLE = 4;
    private static final int RESULT_DEVELOPER_ERROR = 5;
    private static final int RESULT_ERROR = 6;
    private static final int RESULT_ITEM_ALREADY_OWNED = 7;
    private static final int RESULT_ITEM_NOT_OWNED = 8;

    /**
     * This request type is always inapp.
     */
    private static final String IN_APP = "inapp";
    // In-app billing API version
    private static final int API_VERSION = 3;
    // Developer payload
    private static final String PAYLOAD = "DEV_PAYLOAD";

    /*
     * Play Service Response Codes
     */
    // Response key returned by Google {@link InAppBillingService#getBuyIntent}
    private static final String RESPONSE_CODE = "RESPONSE_CODE";
    // This key contains the list of purchased SKUs
    private static final String SKU_LIST = "INAPP_PURCHASE_ITEM_LIST";
    // Bundle key containing the list of purchase data returned by Google {@link InAppBillingService#getPurchases}
    private static final String DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    // Intent key used in calling {@link Activity#startIntentSenderForResult(IntentSender, int,
    // Intent, int, int, int)}. The {@link Intent} should be wrapped inside a {@link PendingIntent}.
    private static final String BUY_INTENT = "BUY_INTENT";

    /**
     * The purchase data key used in the returned Bundle
     */
    private static final String DATA = "INAPP_PURCHASE_DATA";

    /**
     * The purchase data signature key used in the returned Bundle.
     */
    private static final String SIGNATURE = "INAPP_DATA_SIGNATURE";

    /**
     * Continuation token used to fetch the next batch of purchases.
     */
    private static final String MORE_TOKEN = "INAPP_CONTINUATION_TOKEN";
    // Bundle key for the list of SKUs to query
    private static final String ITEM_ID_LIST = "ITEM_ID_LIST";
    // Bundle key containing the list of product information {@link InAppBillingService#getSkuDetails}
    private static final String ITEM_DETAILS_LIST = "DETAILS_LIST";
    // Signature used when no signatures are returned
    private static final String DEV_SIGNATURE = "DEV";
    // SKUs ID field in the JSON object in the returned Bundle
    private static final String FIELD_ID = "productId";

    private final String mPackageName;
    private final android.content.Context mApplicationContext;
    /**
     * Main-looper handler, so toasts requested from the purchase thread are shown on the UI
     * thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private Activity mBillingActivity;

    /**
     * Single shared helpers: one PurchasingResult holds one latch and one receipt, so only one
     * purchase can be in flight.
     */
    private final Purchase mPurchase = new Purchase();
    private final Query mQuery = new Query();
    private final Sync mSync = new Sync();
    private final PurchasingResult mPurchasingResult = new PurchasingResult();
    private IInAppBillingService mBillingService;

    @Inject
    public IapServiceImpl(android.content.Context context) {
        mApplicationContext = context.getApplicationContext();
        mPackageName = context.getPackageName();
    }

    /**
     * Must be called before purchaseSku. billingService must be an IInAppBillingService or the
     * cast throws; the activity is the one that starts the buy intent.
     */
    public void initialise(Activity billingActivity, Object billingService){
        mBillingActivity = billingActivity;
        mBillingService = (IInAppBillingService) billingService;
    }

    @Override
    public Receipt purchaseSku(String sku) {
        if (mBillingActivity == null || mBillingService == null) {
            throw new IllegalStateException("Activity or Service is null.");
        }

        if (mPurchasingResult.isPurchasing()) {
            throw new IllegalStateException("Trying to purchase whilst already purchasing");
        }

        // Blocks until the purchase is answered, cancelled or fails.
        mPurchase.purchase(mPurchasingResult, sku);
        Receipt receipt = mPurchasingResult.getReceipt();

        // The receipt is not cleared between purchases, so a receipt left from an earlier purchase
        // of another SKU is not returned. Cancel, failure or an unparsable product id also give
        // null.
        return (receipt != null) && receipt.getSku() != null && receipt.getSku().equals(sku) ?
                receipt :
                null;
    }

    @Override
    public List<Receipt> queryPurchases() {
        // Null means there is no billing service; an empty list means nothing is owned or the
        // first request failed.
        return mSync.getReceipts();
    }
    
    @Override
    public SkuItem querySku(String skuId) {
        if (skuId == null || skuId.isEmpty()) {
            return null;
        }

        IapResult<List<SkuItem>> skuItems = new IapResult<>();
        mQuery.send(skuItems, skuId);

        if (skuItems.getResult() == null || skuItems.getResult().isEmpty()) {
            return null;
        }

        // With a single requested id the result holds at most one item.
        return skuItems.getResult().get(0);
    }

    @Override
    public List<SkuItem> querySkus(List<String> skuIds) {
        if (skuIds == null || skuIds.isEmpty()) {
            // Null rather than an empty list; getPrices copes with null.
            return null;
        }
        IapResult<List<SkuItem>> result = new IapResult<>();
        mQuery.send(result, skuIds);
        return result.getResult();
    }

    /**************************************************************************************/
    // The implementation-specific SKUs that need to be converted from and to Google SKUs

    private String convertSkuToGoogleReady(String skuId) {
        // Play ids are sent in lower case, e.g. "north.v1.Map" becomes "north.v1.map".
        return skuId.toLowerCase();
    }

    /**
     * Turns a Play id back into catalog form by uppercasing the part after ".v1.", e.g.
     * "north.v1.map" becomes "north.v1.MAP". The greedy first group splits at the last ".v1.".
     * Returns null when there is no ".v1.".
     */
    private String getCatalogSku(String skuString) {
        //attempts to change the sku to the correct format
        Pattern regex = Pattern.compile("^(.*)\\.v1\\.(.*)$");

        Matcher matcher = regex.matcher(skuString);

        if (matcher.matches()) {
            return matcher.group(1) + ".v1." + matcher.group(2).toUpperCase();
        }

        return null;
    }

    /**************************************************************************************/

    private class Sync {

        /**
         * @return Receipts for the currently purchased SKUs, or null if there is no billing service.
         */
        public List<Receipt> getReceipts() {

            // Null tells the caller there is no service, as distinct from an empty list of
            // purchases.
            if (mBillingService == null) {
                return null;
            }

            List<Receipt> receipts = new ArrayList<>();

            return syncReceipts(receipts, null);
        }

        /**
         * Follows the continuation token one page per recursion, appending to the same list. A
         * failed page ends paging and keeps the pages already read.
         */
        private List<Receipt> syncReceipts(List<Receipt> receipts, String token) {
            Bundle requestedItems = getOwnedItems(token);
            if (requestedItems != null) {
                List<Receipt> currentList = generateReceiptsFromBatch(requestedItems);
                receipts.addAll(currentList);
                String token1 = requestedItems.getString(MORE_TOKEN);
                if (token1 != null) {
                    // Return value not needed, since the same list is filled.
                    syncReceipts(receipts, token1);
                }
            }
            return receipts;
        }

        /**
         * Send request to Google for the owned items
         * @param token The token obtained from the previous request. Use null if items are requested
         *              for the first time.
         * @return A bundle containing the owned items, or null if the request failed.
         */
        private Bundle getOwnedItems(String token) {
            Bundle items = null;
            try {
                items = mBillingService.getPurchases(API_VERSION, mPackageName, IN_APP, token);
            } catch (RemoteException e) {
                Log.e(CLASS_TAG, "Remote Exception during billing", e);
            }
            // getInt gives 0 when the key is missing, so a bundle without a code counts as OK.
            if (items != null && items.getInt(RESPONSE_CODE) == 0) {
                return items;
            }
            return null;
        }

        private List<Receipt> generateReceiptsFromBatch(Bundle requestedItems) {

            List<Receipt> receipts = new ArrayList<>();

            // SKU_LIST, DATA_LIST and SIGNATURE are parallel lists matched by index; the loop is
            // driven by the data list.
            ArrayList<String> skuCodes = requestedItems.getStringArrayList(SKU_LIST);

            ArrayList<String> dataList = requestedItems.getStringArrayList(DATA_LIST);

            // May be missing, in which case the dev signature is used
            ArrayList<String> signatures = requestedItems.getStringArrayList(SIGNATURE);

            for (int i = 0; i < dataList.size(); i++) {
                String signature = (signatures == null ? DEV_SIGNATURE : signatures.get(i));

                // The SKU may be null when the Play id has no ".v1.".
                Receipt receipt = new Receipt(getCatalogSku(skuCodes.get(i)), dataList.get(i), signature);

                Log.e(CLASS_TAG, "syncing products: CurrentId = " + skuCodes.get(i));

                receipts.add(receipt);
            }

            return receipts;
        }
    }

    /**
     * Queries can be made over a bundle {@link Query#getSkuItems getSkuItems} containing the
     * SKUs (synchronously).
     */
    private class Query {

        private void send(final IapResult<List<SkuItem>> result, String sku) {
            List<String> skuList = new ArrayList<>();
            skuList.add(sku);
            send(result, skuList);
        }

        private void send(final IapResult<List<SkuItem>> result, final List<String> skuIds) {

            result.process(new Runnable() {
                @Override
                public void run() {
                    Bundle bundle = prepareSkuList(skuIds);
                    List<SkuItem> skuItems = getSkuItems(bundle, skuIds);
                    result.setResult(skuItems);
                    result.finish();
                }
            });
        }

        /**
         * Ids are lowercased before querying, to match Play ids.
         */
        private Bundle prepareSkuList(List<String> skuIds) {
            List<String> list = new ArrayList<>();

            for (String skuId : skuIds) {
                list.add(convertSkuToGoogleReady(skuId));
            }

            Bundle skuString = new Bundle();
            skuString.putStringArrayList(ITEM_ID_LIST, new ArrayList<>(list));
            return skuString;
        }

        /**
         * Keyed by each item's SKU; a later duplicate replaces an earlier one.
         */
        private Map<String,SkuItem> generateSkuItems(List<String> responseList) {
            Map<String,SkuItem> skuItems = new HashMap<>();

            for (String s : responseList) {
                SkuItem item = new SkuItem(SkuItem.SkuType.TYPE_ENTITLED, s);
                skuItems.put(item.getSku(), item);
            }

            return skuItems;
        }

        /**
         * Must only be called from a background thread(as it queries the billing service over IPC)!
         *
         * @param skuBundle A bundle containing the list of identifiers.
         * @param skuIds A list of SKUs. These are used to match any SKU/item response to the
         *               corresponding ID. (SKUs without a response are dropped).
         * @return a list of available products.
         */
        private List<SkuItem> getSkuItems(Bundle skuBundle, List<String> skuIds) {

            // Keyed by requested id, so duplicate ids give one item. The HashMap does not keep
            // request order.
            Map<String, SkuItem> filteredSkus = new HashMap<>();

            Bundle queryBundle = null;

            try {
                queryBundle = mBillingService.getSkuDetails(API_VERSION, mPackageName,
                        IN_APP, skuBundle);
            } catch (RemoteException e) {
                Log.e(CLASS_TAG, "Remote Exception during query", e);
            }

            // A remote failure or a non-zero code yields an empty list, not null.
            if (queryBundle != null && queryBundle.getInt(RESPONSE_CODE) == 0) {
                List<String> responseList = queryBundle.getStringArrayList(ITEM_DETAILS_LIST);

                Map<String, SkuItem> responseItems = generateSkuItems(responseList);

                // Match the original list with the generated SKUs
                for (String s : skuIds) {
                    String googleSku = convertSkuToGoogleReady(s);

                    if (responseItems.containsKey(googleSku)) {
                        SkuItem responseItem = responseItems.get(googleSku);
                        // Rebuilt with the caller's spelling of the id, so the match can be made
                        // by the id the caller asked for, as getPrice does.
                        filteredSkus.put(s, new SkuItem(responseItem, s));
                    }
                }
            }

            return new ArrayList<>(filteredSkus.values());
        }
    }

    /**
     * This class assumes only one type of payment is allowed at a time, in which case this would
     * be shared state.
     */
    private class PurchasingResult {

        // Purchase state; the latch blocks until a result is given
        private boolean mPurchasing;
        private CountDownLatch mLatch;
        private Receipt mReceipt;

        /*package*/ synchronized void setReceipt(Receipt receipt) {
            mReceipt = receipt;
        }

        public synchronized Receipt getReceipt() {
            return mReceipt;
        }

        public synchronized boolean isPurchasing() {
            return mPurchasing;
        }

        /**
         * Blocks the calling thread. The purchase thread only starts the buy activity; the latch
         * is counted down later by shutdown, or by the handler below if the thread throws.
         */
        public void run(Runnable runnable) {
            if (mPurchasing) {
                throw new IllegalStateException("Trying to purchase whilst already purchasing");
            }

            mPurchasing = true;
            // A fresh latch for each purchase, created before the thread starts, so shutdown from
            // that thread releases this one.
            mLatch = new CountDownLatch(1);
            Thread purchaseThread = new Thread(runnable);
            purchaseThread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread thread, Throwable throwable) {
                    Log.e(CLASS_TAG, "purchase blowup", throwable);

                    // Releases the waiting caller so it does not wait for ever after a crash in
                    // the purchase thread.
                    mLatch.countDown();
                }
            });
            purchaseThread.start();

            //after we have started the purchase thread, wait
            waitForResult();
        }

        /**
         * Safe to repeat: counting down a latch that is already at zero has no effect.
         */
        public void shutdown() {
            mLatch.countDown();
            mPurchasing = false;
        }

        private void waitForResult() {
            try {
                // On interrupt the caller goes on with whatever receipt is currently set.
                mLatch.await();
            } catch (InterruptedException ie) {
                Log.e(IapResult.class.getSimpleName(), "Process interrupted");
                ie.printStackTrace();
            }
        }
    }

    private class Purchase {

        private String mSku;

        public void purchase(final PurchasingResult purchasingResult, final String sku) {

            // Kept for the check in respond.
            mSku = sku;

            purchasingResult.run(new Runnable() {
                @Override
                public void run() {
                    PendingIntent pendingIntent = getPurchasePendingIntent(sku);

                    // Null when the remote call failed or the bundle has no BUY_INTENT; releases
                    // the caller with no receipt.
                    if (pendingIntent == null) {
                        purchasingResult.shutdown();
                        return;
                    }

                    sendPurchaseIntent(pendingIntent);
                }
            });
        }

        /**
         * Only response code 0 builds a receipt. If the JSON cannot be parsed the receipt has a
         * null SKU, and purchaseSku then returns null.
         */
        private void respond(Bundle intentBundle) {
            Receipt receipt = null;

            if (intentBundle.containsKey(RESPONSE_CODE)) {
                int responseCode = intentBundle.getInt(RESPONSE_CODE);
                if (responseCode == 0) {
                    String data = intentBundle.getString(DATA);
                    String dataSig = intentBundle.getString(SIGNATURE);
                    String productId = null;
                    try {
                        JSONObject jsonData = new JSONObject(data);
                        String sku = jsonData.getString(FIELD_ID);
                        productId = getCatalogSku(sku);
                    } catch (JSONException jse) {
                        Log.e(CLASS_TAG, "JSON exception", jse);
                    }
                    receipt = new Receipt(productId, data, dataSig);
                }
            }

            // productId is in catalog form, so the SKU passed to purchaseSku must be too (e.g.
            // "north.v1.MAP"), or this throws.
            if ((receipt != null) && receipt.getSku() != null && !receipt.getSku().equals(mSku)) {
                throw new IllegalStateException("Asked for " + mSku + " but received " + receipt.getSku());
            }

            mPurchasingResult.setReceipt(receipt);
            mPurchasingResult.shutdown();
        }

        private PendingIntent getPurchasePendingIntent(String sku) {
            Bundle bundle = null;
            try {
                // Sent lowercased, with a fixed developer payload.
                bundle = mBillingService.getBuyIntent(API_VERSION, mPackageName,
                        convertSkuToGoogleReady(sku), IN_APP, PAYLOAD);
            } catch (RemoteException e) {
                Log.e(CLASS_TAG, "Remote exception", e);
            }

            if (bundle == null) {
                return null;
            }

            // A missing code reads as 0 and is treated as OK.
            int response = bundle.getInt(RESPONSE_CODE);
            switch (response) {
                case RESULT_OK:
                case RESULT_USER_CANCELED:
                    // Error cases only post a toast; the BUY_INTENT lookup still runs, and a null
                    // result makes the caller release the waiting thread.
                    break;
                case BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE:
                    toast("No Network to carry out purchase");
                    break;
                case RESULT_BILLING_UNAVAILABLE:
                    toast("Billing Service is unavailable");
                    break;
                case RESULT_ITEM_UNAVAILABLE:
                    toast("Item is currently unavailable");
                    break;
                case RESULT_DEVELOPER_ERROR:
                    toast("Developer payload error or licence mismatch on app");
                    break;
                case RESULT_ERROR:
                    toast("Error in communication with Store");
                    break;
                case RESULT_ITEM_ALREADY_OWNED:
                    toast("Item is already purchased. Please sync in My maps");
                    break;
                case RESULT_ITEM_NOT_OWNED:
                    toast("Item is not owned or not consumed");
                    break;
                default:
                    // Thrown on the purchase thread, where the uncaught handler logs it and
                    // releases the caller.
                    throw new IllegalStateException("unknown status code from billing service");

            }

            return (PendingIntent) bundle.getParcelable(BUY_INTENT);
        }

        private void toast(final String message) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(mApplicationContext, message, Toast.LENGTH_LONG).show();
                }
            });
        }

        private void sendPurchaseIntent(PendingIntent pendingIntent) {
            try {
                // The result comes back to the billing activity under GOOGLE_PURCHASE_CODE, and
                // must be passed on to processPurchaseResponse.
                mBillingActivity.startIntentSenderForResult(pendingIntent.getIntentSender(),
                        GOOGLE_PURCHASE_CODE, new Intent(), 0, 0, 0);
            } catch (IntentSender.SendIntentException sie) {
                Log.e(CLASS_TAG, "Intent on purchase sending", sie);
            }
        }
    }

    /**
     * Handles the result code and bundle returned by the purchase activity.
     */
    public void processPurchaseResponse(int responseCode, Bundle bundle) {
        //no bundle means uncertain response - so fail
        if (responseCode != Activity.RESULT_OK || bundle == null) {
            // Releases the waiting purchase without setting a new receipt.
            mPurchasingResult.shutdown();
            return;
        }

        mPurchase.respond(bundle);
    }
}
