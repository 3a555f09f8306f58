/*
 * Keeps the local products table in step with the remote catalog and lists what that table holds.
 * getProductCatalog checks connectivity, then compares the MD5 stored in default shared
 * preferences with the remote file's MD5. It then downloads the file or joins a download already
 * running, hands the file to CatalogSaver, deletes it and stores the new MD5. Progress, pauses and
 * errors reach the caller only through the listener kept in mListener, by way of the private emit
 * helpers. getDownloadableProducts and isFreeProduct work apart from that flow.
 */
package uk.co.norralio.mobileapp.cola.shop.warehouse.catalog;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import uk.co.norralio.mobileapp.cola.R;
import uk.co.norralio.mobileapp.cola.shop.it.content.MapfinderContract;
import uk.co.norralio.mobileapp.cola.shop.utils.network.NetworkService;
import uk.co.norralio.mobileapp.cola.shop.warehouse.catalog.logic.CatalogSaver;
import uk.co.norralio.mobileapp.cola.shop.warehouse.download.DownloadService;
import uk.co.norralio.mobileapp.cola.shop.warehouse.download.DownloadServiceListener;
import uk.co.norralio.mobileapp.cola.shop.warehouse.download.FileValidatorService;

public class CatalogServiceImpl implements CatalogService {
    private static final String CATALOG_URL
            = "https://catalog-storage.example/assets-secured/resources/product_catalog_live.json?"
            + "sr=c&sv=2012-02-12&sig=SAS_SIGNATURE_PLACEHOLDER&si=r";

    /**
     * Download progress is scaled into the first half of the overall range, so a download reported
     * at 0.4 reaches the caller as 0.2. Then 0.75 is emitted once the download call returns, and
     * 1.0 after the catalog is saved.
     */
    private static final float PROGRESS_DOWNLOAD_WEIGHT = 0.5f;
    private static final float PROGRESS_INSERT_WEIGHT = 0.75f;

    private final Context mContext;
    private final FileValidatorService mDownloadValidator;
    private final NetworkService mNetworkService;
    private final CatalogSaver mCatalogSaver;
    private final DownloadService mDownloadService;
    /**
     * Preference key, read from string resources, under which the MD5 of the last installed
     * catalog is stored.
     */
    private final String mPrefCatalogInstalled;

    /**
     * Set on each getProductCatalog call and read by the emit helpers at the moment they fire, so
     * a later call redirects events from an earlier call's wrapper listeners to the newer
     * listener.
     */
    private DownloadServiceListener mListener;

    @Inject
    public CatalogServiceImpl(Context context,
                              FileValidatorService downloadValidator,
                              NetworkService networkService,
                              DownloadService downloadService,
                              CatalogSaver catalogSaver) {
        mContext = context;
        mDownloadValidator = downloadValidator;
        mNetworkService = networkService;
        mDownloadService = downloadService;
        mCatalogSaver = catalogSaver;
        mPrefCatalogInstalled = context.getString(R.string.catalogservice_installed_catalog_md5);
    }

    @Override
    public void getProductCatalog(DownloadServiceListener downloadServiceListener) throws IOException {
        // Stored before any check so that even the connectivity error below reaches this listener.
        mListener = downloadServiceListener;

        // Without connectivity the caller gets ERROR_HTTP_DATA_ERROR and nothing is requested.
        if (!mNetworkService.hasNetworkConnectivity()) {
            emitError(DownloadManager.ERROR_HTTP_DATA_ERROR);
            return;
        }

        // Compare whether MD5 of installed catalog is as same as the remote catalog
        String currentMd5 = PreferenceManager.getDefaultSharedPreferences(mContext)
                .getString(mPrefCatalogInstalled, "");

        String freshMd5 = mNetworkService.requestFileMd5(CATALOG_URL);
        // When the two MD5 values match, the method returns without emitting anything, not even
        // final progress.
        if (currentMd5.equals(freshMd5)) {
            // The catalog installed is the latest version, skip a new install
            return;
        }

        // Download the new catalog, or attach to a download already running
        File catalog;
        // Both branches wrap the caller's events the same way: download starts a new transfer,
        // while attach joins the one already running for this URL.
        if (!mDownloadService.isFileDownloading(CATALOG_URL, downloadServiceListener)) {
            DownloadServiceListener listener = new DownloadServiceListener() {
                @Override
                public void downloadError(final int errorCode) {
                    emitError(errorCode);
                }

                @Override
                public void downloadPaused() {
                    emitPause();
                }

                @Override
                public void downloadProgress(final float progress) {
                    emitProgress(progress * PROGRESS_DOWNLOAD_WEIGHT);
                }
            };
            catalog = mDownloadService.download(CATALOG_URL, listener);

        } else {
            catalog = mDownloadService.attach(CATALOG_URL, new DownloadServiceListener() {
                @Override
                public void downloadError(int errorCode) {
                    emitError(errorCode);
                }

                @Override
                public void downloadPaused() {
                    emitPause();
                }

                @Override
                public void downloadProgress(float progress) {
                    emitProgress(progress * PROGRESS_DOWNLOAD_WEIGHT);
                }
            });
        }

        emitProgress(PROGRESS_INSERT_WEIGHT);

        // A failed download returns no file
        if (catalog == null) {
            emitError(DownloadManager.ERROR_HTTP_DATA_ERROR);
            return;
        }

        // If saving throws IOException it propagates to the caller, the downloaded file is not
        // deleted and the stored MD5 stays unchanged, so the next call downloads again.
        mCatalogSaver.saveCatalog(catalog);
        catalog.delete();

        // Save the new MD5 that has just been used
        PreferenceManager.getDefaultSharedPreferences(mContext).edit()
                .putString(mPrefCatalogInstalled, freshMd5).commit();

        emitProgress(1.0f);
    }

    @Override
    public List<String> getDownloadableProducts() {

        // Collects the productId of every row in the products table in cursor order. A null cursor
        // or an empty table yields an empty list.
        List<String> availableProducts = new ArrayList<>();
        Cursor cursor = mContext.getContentResolver().query(MapfinderContract.Products.CONTENT_URI,
                new String[]{"productId"}, null, null, null);

        if (cursor != null && cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                availableProducts.add(cursor.getString(
                        cursor.getColumnIndex("productId")));
                cursor.moveToNext();
            }
        }
        // The cursor is closed whether or not it had rows.
        if (cursor != null) {
            cursor.close();
        }
        return availableProducts;
    }

    @Override
    public boolean isFreeProduct(final String skuId) {
        // The comparison ignores case, and a null skuId throws NullPointerException.
        return skuId.equalsIgnoreCase("uk.co.norralio.cola.v1.MOB25K_10SX99")
                || skuId.equalsIgnoreCase("uk.co.norralio.cola.v1.MOB50K_10SX99");
    }

    private void emitProgress(final float progress) {
        if (mListener != null) {
            mListener.downloadProgress(progress);
        }
    }

    private void emitPause() {
        if (mListener != null) {
            mListener.downloadPaused();
        }
    }

    private void emitError(final int errorCode) {
        if (mListener != null) {
            mListener.downloadError(errorCode);
        }
    }
}
