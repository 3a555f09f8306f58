// Stands in for the store's in-app billing service (package com.android.vending, action
// com.android.vending.billing.InAppBillingService.BIND, billing API v3) on a device with no way to
// pay: it lists the catalog's priced SKUs, owns nothing and gives no buy intent. Only a test's
// own call to recordPurchase() makes it report a purchase.
package standin;

import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class PlayStoreBilling extends IInAppBillingService.Stub {
    public static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    public static final String PACKAGE = "com.android.vending";

    private static final int RESULT_OK = 0;
    private static final int RESULT_BILLING_UNAVAILABLE = 3;
    private static final int RESULT_ITEM_UNAVAILABLE = 4;
    private static final int RESULT_ITEM_ALREADY_OWNED = 7;

    /** Google SKU (lower case) to the details the store lists for it. */
    private final Map<String, JsonObject> mProducts = new LinkedHashMap<>();
    /** Google SKU (lower case) to its purchase data. */
    private final Map<String, String> mPurchases = new LinkedHashMap<>();
    private final String mPackageName;

    public PlayStoreBilling(String packageName) throws IOException {
        mPackageName = packageName;
        for (String[] r : HostServer.rows("catalog.tsv")) {
            if (!r[11].equals("free")) {
                JsonObject details = new JsonObject();
                details.addProperty("productId", r[0].toLowerCase());
                details.addProperty("type", "inapp");
                details.addProperty("price", r[11]);
                details.addProperty("title", r[7]);
                details.addProperty("description", r[8]);
                mProducts.put(r[0].toLowerCase(), details);
            }
        }
    }

    /** Records that the user has bought this SKU (only tests call this). */
    public synchronized void recordPurchase(String sku) {
        JsonObject data = new JsonObject();
        data.addProperty("orderId", "GPA.standin-" + (mPurchases.size() + 1));
        data.addProperty("packageName", mPackageName);
        data.addProperty("productId", sku.toLowerCase());
        data.addProperty("purchaseTime", System.currentTimeMillis());
        data.addProperty("purchaseState", 0);
        data.addProperty("developerPayload", "DEV_PAYLOAD");
        data.addProperty("purchaseToken", UUID.randomUUID().toString());
        mPurchases.put(sku.toLowerCase(), data.toString());
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            if (mProducts.containsKey(sku)) {
                details.add(mProducts.get(sku).toString());
            }
        }
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", RESULT_OK);
        // The store's details also carry price_amount_micros and price_currency_code. These carry
        // only the price text.
        result.putStringArrayList("DETAILS_LIST", details);
        return result;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                                            String developerPayload) {
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", mPurchases.containsKey(sku) ? RESULT_ITEM_ALREADY_OWNED
                : mProducts.containsKey(sku) ? RESULT_BILLING_UNAVAILABLE : RESULT_ITEM_UNAVAILABLE);
        return result;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", RESULT_OK);
        result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>(mPurchases.keySet()));
        // Unlike the store's getPurchases, this returns no INAPP_DATA_SIGNATURE_LIST, so purchase
        // data comes unsigned.
        result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(mPurchases.values()));
        return result;
    }
}
