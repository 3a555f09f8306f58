/*
 * Installs one map, picked by the SKU each subclass returns from getSku, through MapService. It
 * reports size, progress, pauses and errors to the task manager through AbstractTask's notify
 * methods. calculateMilestone asks the service whether the map is already installed to decide
 * whether the task must run. run tries installMap up to twice, then calls onSuccess, which
 * subclasses extend to record completion before full progress is reported. Inside the listener
 * handed to the service, DownloadManager failure codes are turned into the app's Error values.
 */
package uk.co.norralio.mobileapp.cola.launch.tasks;

import android.app.DownloadManager;
import android.util.Log;

import java.io.IOException;

import uk.co.norralio.mobileapp.cola.shop.warehouse.download.DownloadServiceListener;
import uk.co.norralio.mobileapp.cola.shop.warehouse.maps.MapService;
import uk.co.norralio.mobileapp.cola.shop.warehouse.maps.impl.MapServiceImpl;

/**
 * Represents the installation of maps.
 */
abstract class AbstractMapTask extends AbstractTask implements StorageTask {

    /**
     * Value MapService.getSize gives when it cannot tell the size; installationSize passes it on
     * unchanged after raising an error.
     */
    private static final long UNKNOWN_SIZE = -1;

    protected final MapService mMapService;

    public AbstractMapTask(TasksManagerInternal taskManager, MapService mapService) {
        super(taskManager);
        mMapService = mapService;
    }

    @Override
    public long installationSize() {
        final long size = mMapService.getSize(getSku());
        // An unknown size reports MAP_TASK_FILE_SIZE_UNKNOWN, but the -1 is still returned to the
        // caller.
        if (size == UNKNOWN_SIZE) {
            Log.e(AbstractMapTask.class.getName(), "Cannot get size for: " + getSku());
            notifyError(Error.MAP_TASK_FILE_SIZE_UNKNOWN);
        }
        return size;
    }

    @Override
    public Task.Milestone calculateMilestone() {
        // An installed map means the task is not needed (NEVER); otherwise it must run
        // (MANDATORY).
        return isFileValid(getSku()) ?
                Task.Milestone.NEVER : Task.Milestone.MANDATORY;
    }

    /**
     * Identifies the map to size, install and check; each concrete subclass here returns a fixed
     * string.
     */
    abstract String getSku();

    @Override
    public void run() {
        try {
            // A false result gets one retry before MAP_INSTALLATION_FAILURE is reported; an
            // IOException from either attempt skips straight to MAP_INSTALLATION_IO.
            boolean success = installMap();
            if (!success) {
                Log.e(MapServiceImpl.class.getName(), "Downloading map was not a success!!!\nTrying one final time");
                success = installMap();
            }
            if (success) {
                onSuccess();
            } else {
                notifyError(Error.MAP_INSTALLATION_FAILURE);
                Log.e(AbstractMapTask.class.getName(), "Second installation attempt failed for " + getSku());
            }
        } catch (IOException e) {
            notifyError(Error.MAP_INSTALLATION_IO);
            Log.e(AbstractMapTask.class.getName(), "Error installing file for " + getSku(), e);
        }
    }

    private boolean installMap() throws IOException {
        // The listener passes download progress straight through as task progress (0 to 1), pauses
        // to notifyPause, and failure codes to the switch below.
        return mMapService.installMap(getSku(), new DownloadServiceListener() {

            @Override
            public void downloadProgress(float progressProportion) {
                notifyProgress(progressProportion);
            }

            @Override
            public void downloadPaused() {
                // TODO display a message?
                notifyPause();
            }

            @Override
            public void downloadError(int reason) {
                // HTTP and redirect failures all count as no network, and ERROR_CANNOT_RESUME is
                // grouped with device not found; any code not listed falls through to the unknown
                // error.
                switch (reason) {
                    case DownloadManager.ERROR_FILE_ERROR:
                        notifyError(Error.MAP_INSTALLATION_DOWNLOAD_MANAGER_ERROR_FILE_ERROR);
                        break;
                    case DownloadManager.ERROR_UNHANDLED_HTTP_CODE:
                    case DownloadManager.ERROR_HTTP_DATA_ERROR:
                    case DownloadManager.ERROR_TOO_MANY_REDIRECTS:
                        notifyError(Error.NO_NETWORK);
                        break;
                    case DownloadManager.ERROR_INSUFFICIENT_SPACE:
                        notifyError(Error.NO_STORAGE_AVAILABLE);
                        break;
                    case DownloadManager.ERROR_DEVICE_NOT_FOUND:
                    case DownloadManager.ERROR_CANNOT_RESUME:
                        notifyError(Error.MAP_INSTALLATION_DOWNLOAD_MANAGER_ERROR_DEVICE_NOT_FOUND);
                        break;
                    case DownloadManager.ERROR_FILE_ALREADY_EXISTS:
                        notifyError(Error.MAP_INSTALLATION_DOWNLOAD_MANAGER_ERROR_FILE_ALREADY_EXISTS);
                        break;
                    case DownloadManager.ERROR_UNKNOWN:
                    default:
                        notifyError(Error.MAP_INSTALLATION_DOWNLOAD_MANAGER_UNKNOWN_ERROR);
                        break;
                }
            }
        });
    }

    /**
     * Valid here just means the service reports the map as installed.
     */
    protected boolean isFileValid(String sku) {
        return mMapService.isMapInstalled(sku);
    }

    /**
     * Reports completion as progress 1; subclasses call this after storing their own state.
     */
    void onSuccess() {
        notifyProgress(1);
    }
}
