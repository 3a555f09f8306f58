/*
 * Downloads the product catalog through CatalogService and turns the download callbacks into task
 * notifications. run passes an anonymous listener that maps DownloadManager error codes onto Error
 * values and forwards pauses and progress. Every error goes through the overridden notifyError,
 * which records the failure in mHadErrors. If getProductCatalog returns without an IOException and
 * no error was recorded, run reports a final progress of 1.0.
 */
package uk.co.norralio.mobileapp.cola.launch.tasks;

import android.app.DownloadManager;
import android.util.Log;

import java.io.IOException;

import javax.inject.Inject;

import uk.co.norralio.mobileapp.cola.shop.warehouse.catalog.CatalogService;
import uk.co.norralio.mobileapp.cola.shop.warehouse.catalog.logic.CatalogChecker;
import uk.co.norralio.mobileapp.cola.shop.warehouse.download.DownloadServiceListener;

/**
 * A "task" for downloading the product catalog. Drives the {@link CatalogService} and handles callbacks in order
 * to maintain state. This mainly involves marking {@link #mHadErrors} if any
 * {@link #notifyError(Error)} calls are detected, for the purposes of
 * conditionally calling {@link #notifyProgress(float)} on success.
 */
class ProductCatalogTask extends AbstractTask {

    private final CatalogService mCatalogService;
    private final CatalogChecker mCatalogChecker;
    /**
     * Set by notifyError, including errors raised from the listener callbacks, and read at the end
     * of run to decide whether completion progress is sent.
     */
    boolean mHadErrors = false;

    @Inject
    public ProductCatalogTask(TasksManagerInternal tasksManager, CatalogService catalogService,
                              CatalogChecker catalogChecker) {
        super(tasksManager);
        mCatalogService = catalogService;
        mCatalogChecker = catalogChecker;
    }

    /**
     * @return the calculated milestone
     * @see Task#calculateMilestone()
     */
    @Override
    public Task.Milestone calculateMilestone() {
        // With a catalog already present, the refresh can wait; without one, the download must run
        // before the app is usable.
        if (mCatalogChecker.hasExistingCatalog()) {
            return Task.Milestone.OPTIONAL;
        } else {
            return Task.Milestone.MANDATORY;
        }
    }

    @Override
    public void run() {
        // Cleared only when getProductCatalog throws an IOException; errors reported through the
        // listener are tracked by mHadErrors instead.
        boolean success = true;
        try {
            mCatalogService.getProductCatalog(new DownloadServiceListener() {
                @Override
                public void downloadError(int error) {
                    // Error codes as reported by the download manager
                    switch (error) {
                        // Both file-level failures are reported under a single Error value.
                        case DownloadManager.ERROR_FILE_ERROR:
                            // Fall through
                        case DownloadManager.ERROR_FILE_ALREADY_EXISTS:
                            notifyError(Error.CATALOG_TASK_DOWNLOAD_MANAGER_ERROR_FILE_ERROR);
                            break;
                        // HTTP and redirect failures are all reported to the tasks manager as a
                        // network problem.
                        case DownloadManager.ERROR_UNHANDLED_HTTP_CODE:
                            // Fall through
                        case DownloadManager.ERROR_HTTP_DATA_ERROR:
                            // Fall through
                        case DownloadManager.ERROR_TOO_MANY_REDIRECTS:
                            notifyError(Error.NO_NETWORK);
                            break;
                        case DownloadManager.ERROR_INSUFFICIENT_SPACE:
                            notifyError(Error.NO_STORAGE_AVAILABLE);
                            break;
                        case DownloadManager.ERROR_DEVICE_NOT_FOUND:
                            // Fall through
                        case DownloadManager.ERROR_CANNOT_RESUME:
                            notifyError(Error.CATALOG_TASK_DOWNLOAD_MANAGER_DEVICE_NOT_FOUND);
                            break;
                        // Catches any error code not listed above.
                        default:
                            notifyError(Error.CATALOG_TASK_DOWNLOAD_MANAGER_UNKNOWN_ERROR);
                            break;
                    }
                }

                @Override
                public void downloadPaused() {
                    notifyPause();
                }

                @Override
                public void downloadProgress(float progress) {
                    notifyProgress(progress);
                }
            });
        } catch (IOException ioe) {
            Log.e(ProductCatalogTask.class.getSimpleName(), "Error with product catalog", ioe);
            notifyError(Error.CATALOG_TASK_IO);
            success = false;
        }
        // For example, if a downloadError(ERROR_INSUFFICIENT_SPACE) callback arrives during the
        // call, mHadErrors becomes true, so 1.0 is not reported even though success is still true.
        if (success && !mHadErrors) {
            notifyProgress(1.0f);
        }
    }

    @Override
    void notifyError(Error error) {
        // The base class reports the error first, and then the failure is recorded so that run
        // skips the final progress.
        super.notifyError(error);
        mHadErrors = true;
    }
}
