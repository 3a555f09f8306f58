/*
 * Stores and reads purchase receipts as rows of the receipts table in a content provider, keyed by
 * product_id with the purchase JSON and signature. Before insertion the sku is looked up in the
 * products table so the stored id takes the casing held there, and a row is inserted only when no
 * receipt row for the sku exists yet.
 */
package uk.co.norralio.mobileapp.cola.shop.register.till.impl;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;

import javax.inject.Inject;

import uk.co.norralio.mobileapp.cola.shop.it.content.MapfinderContract;
import uk.co.norralio.mobileapp.cola.shop.register.till.Receipt;
import uk.co.norralio.mobileapp.cola.shop.register.till.ReceiptManager;

public class ReceiptManagerImpl implements ReceiptManager {

    private final ContentResolver mContentResolver;

    @Inject
    public ReceiptManagerImpl(ContentResolver contentResolver) {
        mContentResolver = contentResolver;
    }

    @Override
    public void storeReceipt(Receipt receipt) {
        // The duplicate check below uses the sku as received, while the inserted product_id is the
        // case-corrected form.
        String caseCorrectSku = getCaseCorrectSku(receipt.getSku());

        if (isNewReceipt(receipt.getSku())) {
            ContentValues values = new ContentValues();
            values.put("product_id", caseCorrectSku);
            values.put("google_json", receipt.getJson());
            values.put("signature", receipt.getSignature());

            mContentResolver.insert(MapfinderContract.Receipts.CONTENT_URI, values);
        }
    }

    @Override
    public Receipt getReceipt(String sku) {
        String[] projection = {
                "google_json",
                "signature"
        };
        String[] selectionArgs = {sku};
        // Only the first matching row is used, and the returned Receipt carries the sku argument;
        // null when no row matches.
        Cursor cursor = mContentResolver.query(MapfinderContract.Receipts.CONTENT_URI, projection, "product_id=?", selectionArgs, null);

        Receipt receipt = null;
        if (cursor.moveToFirst()) {
            String json = cursor.getString(cursor.getColumnIndex("google_json"));
            String sig = cursor.getString(cursor.getColumnIndex("signature"));
            receipt = new Receipt(sku, json, sig);
        }
        cursor.close();
        return receipt;
    }

    private String  convertString(String productId) {
        String productCode   = "";
        // For abc.dev.xyz the parts are abc, dev and xyz; the last becomes XYZ and the rest are
        // rejoined with dots, giving abc.dev.XYZ, which convertSkuToAppReady turns into
        // abc.v1.XYZ. An id without a dot is just upper-cased.
        String[] parts      = productId.split("\\.");
        String productType   = parts[parts.length-1].toUpperCase();
        String productRegion = "";
        for (int i = 0; i < parts.length-1; i++ ) {
            productRegion += parts[i]+".";
        }
        productCode = productRegion + productType;
        return convertSkuToAppReady(productCode);
    }

    private String convertSkuToAppReady(String skuId) {
        // Plain text replacement, not a regex; every .dev. occurrence becomes .v1.
        return skuId.replace(".dev.", ".v1.");
    }

    private String getCaseCorrectSku(String sku) {

        String[] projection = {
                "productId"
        };

        String selection = "productId = ?";

        String[] selectionArgs = {
                convertString(sku)
        };

        Cursor cursor = mContentResolver.query(MapfinderContract.Products.CONTENT_URI, projection, selection, selectionArgs, null);

        // Falls back to the sku as given when the products table has no row for the converted id;
        // this table's column is productId, not product_id.
        String newSku = sku;

        if (cursor.moveToFirst()) {
            newSku = cursor.getString(cursor.getColumnIndex("productId"));
        }

        cursor.close();

        return newSku;
    }

    private boolean isNewReceipt(String sku) {
        String[] projection = {
                "product_id"
        };

        String selection = "product_id = ?";

        String[] selectionArgs = {
                sku
        };

        Cursor cursor = mContentResolver.query(MapfinderContract.Receipts.CONTENT_URI, projection, selection, selectionArgs, null);

        // True only when no receipt row has this exact product_id.
        boolean isNewReceipt = cursor.getCount() == 0;

        cursor.close();

        return isNewReceipt;
    }
}
