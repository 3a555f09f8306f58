/*
 * Decides whether a usable catalog is already installed by counting the rows of the products table
 * through the content resolver. mContext is field-injected, so injection must happen before
 * hasExistingCatalog is called.
 */
package uk.co.norralio.mobileapp.cola.shop.warehouse.catalog.logic;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import javax.inject.Inject;

import uk.co.norralio.mobileapp.cola.shop.it.content.MapfinderContract;

public class CatalogCheckerImpl implements CatalogChecker {
    /**
     * With 4 rows the check returns false, and with 5 or more it returns true.
     */
    private static final int MIN_RECORDS_TO_ASSUME_EXISTING_CATALOG = 5;

    @Inject
    Context mContext;

    public CatalogCheckerImpl() {

    }

    @Override
    public boolean hasExistingCatalog() {
        ContentResolver resolver = mContext.getContentResolver();
        Cursor cursor = resolver.query(MapfinderContract.Products.CONTENT_URI,
                new String[]{"count(*) AS count"}, null, null, null);
        if (cursor == null) {
            return false;
        }
        cursor.moveToFirst();
        int count = cursor.getInt(0);
        cursor.close();

        return count >= MIN_RECORDS_TO_ASSUME_EXISTING_CATALOG;
    }
}
