/*
 * Replaces the stored product catalog with one parsed from a file. The public saveCatalog parses
 * the file through CatalogParser and passes the result to the private overload. That overload
 * clears the products table, builds one ContentValues row per product and bulk-inserts them.
 */
package uk.co.norralio.mobileapp.cola.shop.warehouse.catalog.logic;

import android.content.ContentResolver;
import android.content.ContentValues;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import uk.co.norralio.mobileapp.cola.shop.it.content.MapfinderContract;
import uk.co.norralio.mobileapp.cola.shop.warehouse.catalog.logic.entities.Product;
import uk.co.norralio.mobileapp.cola.shop.warehouse.catalog.logic.entities.ProductCatalog;

public class CatalogSaverImpl implements CatalogSaver {

    private final ContentResolver mContentResolver;
    private final CatalogParser mCatalogParser;

    @Inject
    public CatalogSaverImpl(ContentResolver contentResolver,
                            CatalogParser catalogParser) {
        mContentResolver = contentResolver;
        mCatalogParser = catalogParser;
    }

    @Override
    public void saveCatalog(File catalogFile) throws IOException {
        ProductCatalog catalog = mCatalogParser.getCatalog(catalogFile);
        saveCatalog(catalog);
    }


    private void saveCatalog(final ProductCatalog catalog) throws IOException {

        // Delete the whole contents of the table before inserting the new catalog
        mContentResolver.delete(MapfinderContract.Products.CONTENT_URI, null, null);

        List<Product> skus = catalog.getProducts();
        List<ContentValues> productContentValues = new ArrayList<>();

        // Each key is a products table column name; productId is the column that
        // CatalogServiceImpl.getDownloadableProducts reads back.
        for (Product sku : skus) {
            ContentValues row = new ContentValues();
            row.put("description", sku.getDescription());
            row.put("displayName", sku.getDisplayName());
            row.put("downloadSizeBytes", sku.getDownloadSizeBytes());
            row.put("displayName", sku.getDisplayName());
            row.put("maxX", sku.getMaxX());
            row.put("maxY", sku.getMaxY());
            row.put("minX", sku.getMinX());
            row.put("minY", sku.getMinY());
            row.put("productId", sku.getProductId());
            row.put("scale", sku.getScale());
            row.put("tier", sku.getTier());
            row.put("type", sku.getType());
            productContentValues.add(row);
        }

        int rowsInserted = mContentResolver.bulkInsert(MapfinderContract.Products.CONTENT_URI,
                productContentValues.toArray(new ContentValues[productContentValues.size()]));
        // An empty catalog inserts zero rows, passes this check and leaves the table empty. Any
        // shortfall in the count raises IOException to the caller.
        if (rowsInserted != skus.size()) {
            throw new IOException("Could not insert all products");
        }
    }
}
