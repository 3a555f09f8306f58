/*
 * Downloads a remote file through Android's DownloadManager and blocks the calling thread until it
 * finishes, turning the manager's status into listener callbacks. download enqueues a request
 * through DownloadRequest, which records the download id and target path in shared preferences via
 * Disk; attach skips the enqueue and reuses whatever Disk already holds. Both then poll
 * isFileDownloading and DownloadManagerCommunicator until the manager reports a terminal state,
 * clear the Disk entry, and return the file if it exists or report a file error and return null.
 * Progress runs from 0 to 0.5 while bytes arrive and jumps to 0.75 once the file is on disk.
 */
package uk.co.norralio.mobileapp.cola.shop.warehouse.download.impl;

import android.app.DownloadManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

import javax.inject.Inject;

import uk.co.norralio.mobileapp.cola.R;
import uk.co.norralio.mobileapp.cola.shop.utils.logging.DebugLogger;
import uk.co.norralio.mobileapp.cola.shop.utils.network.NetworkService;
import uk.co.norralio.mobileapp.cola.shop.warehouse.download.DownloadService;
import uk.co.norralio.mobileapp.cola.shop.warehouse.download.DownloadServiceListener;
import uk.co.norralio.mobileapp.cola.shop.warehouse.download.FileValidatorService;
import uk.co.norralio.mobileapp.cola.shop.warehouse.download.StorageChecker;

/**
 * Android implementation of a component that can download a remote file and provide progress updates.
 */
public class DownloadServiceImpl implements DownloadService {
    private static final String CLASS_TAG = DownloadServiceImpl.class.getSimpleName();

    /**
     * Share of the overall progress given to the download part.
     */
    private final static float PROGRESS_DOWNLOAD_WEIGHT = 0.5f;

    /**
     * Progress emitted once the file is on disk: 0.5 + 0.5 × 0.5 = 0.75, so the listener sees a
     * jump from at most 0.5 straight to 0.75.
     */
    private final static float PROGRESS_PRE_MD5_WEIGHT = PROGRESS_DOWNLOAD_WEIGHT + (PROGRESS_DOWNLOAD_WEIGHT * 0.5f);

    /**
     * Milliseconds slept between polls; a single poll can take longer, because isFileDownloading
     * may sleep one extra second and processDownloadState up to two.
     */
    private final static long POLLING_INTERVAL = 200;

    private final Context mContext;
    private final DownloadManager mManager;
    /**
     * Both helpers are inner classes that use this instance's context and manager; Disk is the
     * shared record of which url maps to which download id and file path.
     */
    private final DownloadManagerCommunicator mDownloadManagerCommunicator = new DownloadManagerCommunicator();
    private final Disk mDisk = new Disk();
    private final FileValidatorService mValidator;
    private final NetworkService mNetworkService;

    private final StorageChecker mStorageChecker;

    @Inject
    public DownloadServiceImpl(Context context, FileValidatorService fileValidatorService, NetworkService networkService, StorageChecker storageChecker) {
        mContext = context;
        // Obtained once; every status query and every enqueue goes through this one manager.
        mManager = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);
        mValidator = fileValidatorService;
        mNetworkService = networkService;
        mStorageChecker = storageChecker;
    }

    @Override
    public File attach(String url, DownloadServiceListener downloadServiceListener) throws IOException {
        // The stored path must be read before polling, because the loop and the call after it
        // remove the url's preference entries, path included.
        String fileUri = mDisk.getFileUri(url);
        File file = new File(fileUri);
        // Loops while both the stored id and the manager say the download is live; an interrupted
        // sleep is only logged and polling continues.
        while (isFileDownloading(url, downloadServiceListener)) {
            mDownloadManagerCommunicator.processDownloadState(downloadServiceListener, url);
            try {
                Thread.sleep(POLLING_INTERVAL);
            } catch (InterruptedException e) {
                Log.e(DownloadServiceImpl.class.getName(), "Cannot sleep level 1");
            }
        }
        // Clearing the entry means a later isFileDownloading call for this url returns false
        // without querying the manager.
        mDisk.removeDownloadIdFor(url);
        File validatedFile = null;
        // A missing target file is reported to the listener as ERROR_FILE_ERROR and the method
        // returns null.
        if(file.exists()){
            emitProgress(downloadServiceListener, PROGRESS_PRE_MD5_WEIGHT);
            validatedFile = getValidatedFile(downloadServiceListener, file, url);
        }else{
            emitError(downloadServiceListener, DownloadManager.ERROR_FILE_ERROR);
        }

        return validatedFile;
    }

    @Override
    public File download(String url, DownloadServiceListener downloadServiceListener) throws IOException {
        DebugLogger.debug(CLASS_TAG, "Starting download process for: " + url);

        // Rejected before the storage check or any enqueue, so nothing is written to preferences
        // for a null or empty url.
        if (url == null || url.isEmpty()) {
            throw new IllegalArgumentException("Invalid URL (empty/null)");
        }

        // Checked before enqueueing because the destination lies in external storage.
        if (!hasStorageAccess()) {
            throw new IOException("No Storage Access");
        }

        // Enqueues the request and stores its id and path under the url before polling starts,
        // which is what lets isFileDownloading treat it as live.
        File file = new DownloadRequest().requestDownload(url);

        // Same polling loop as attach; it ends once the manager reports success or failure or no
        // longer has a row for the id.
        while (isFileDownloading(url, downloadServiceListener)) {
            mDownloadManagerCommunicator.processDownloadState(downloadServiceListener, url);
            try {
                Thread.sleep(POLLING_INTERVAL);
            } catch (InterruptedException e) {
                Log.e(DownloadServiceImpl.class.getName(), "Cannot sleep level 1");
            }
        }

        Log.e(CLASS_TAG, "I have finished downloading: " + file.getName());

        mDisk.removeDownloadIdFor(url);

        File validatedFile = null;
        // The file exists only if the manager wrote it; when it does, progress jumps to 0.75
        // before the file is returned.
        if(file.exists()) {
            emitProgress(downloadServiceListener, PROGRESS_PRE_MD5_WEIGHT);
            validatedFile = getValidatedFile(downloadServiceListener, file, url);

        }else{
            Log.e(CLASS_TAG, "User may have canceled download");
            emitError(downloadServiceListener, DownloadManager.ERROR_FILE_ERROR);
        }

        if (validatedFile != null) {
            Log.e(CLASS_TAG, "Downloading of url: " + url + " was a success!");
        } else {
            Log.e(CLASS_TAG, "Downloading of url: " + url + " was NOT a success!");
        }

        return validatedFile;
    }

    /**
     * Reconciles the stored download id with the manager's view: a stored id counts as live only
     * if the manager reports it pending, running or paused, otherwise the url's stored entries are
     * removed. Synchronized on this instance so threads polling the same url do not interleave the
     * check and the removal.
     */
    @Override
    public synchronized boolean isFileDownloading(String url, DownloadServiceListener downloadServiceListener) {
        long downloadId = mDisk.getDownloadId(url);
        // NO_DOWNLOAD_ID (-1) means nothing is recorded for the url, and the manager is then not
        // queried at all.
        boolean isDownloadingAccordingToTheirPreferences = downloadId != Disk.NO_DOWNLOAD_ID;

        // Is the android download manager actually downloading?
        boolean isDownloadingAccordingToAndroid = isDownloadingAccordingToTheirPreferences && isAndroidDownloadManagerDownloading(downloadId, downloadServiceListener);

        // If we have erroneously stored a local preference of a download has occured, whereas android says the file is not downloading any more
        if (isDownloadingAccordingToTheirPreferences && !isDownloadingAccordingToAndroid) {
            Log.e(CLASS_TAG, "Removing stale preference for " + url);
            mDisk.removeDownloadIdFor(url);
            isDownloadingAccordingToTheirPreferences = false;
        }

        if (isDownloadingAccordingToTheirPreferences != isDownloadingAccordingToAndroid) {
            throw new IllegalStateException("Bad logic");
        }
        return isDownloadingAccordingToTheirPreferences;
    }

    /**
     * A false answer is rechecked once after a one-second sleep, so noticing the end of a download
     * always costs at least that second; an interrupt skips the recheck and keeps the first
     * answer.
     */
    private boolean isAndroidDownloadManagerDownloading(long downloadId, DownloadServiceListener downloadServiceListener) {
        boolean isDownloadingAccordingToAndroid = isAndroidDownloading(downloadId, downloadServiceListener);

        // Ask the download manager once more after a short delay before giving up.
        if (!isDownloadingAccordingToAndroid) {
            try {
                Thread.sleep(1000);
                isDownloadingAccordingToAndroid = isAndroidDownloading(downloadId, downloadServiceListener);
            } catch (InterruptedException e) {
                Log.e(CLASS_TAG, "error trying to query android download manager again", e);
            }
        }

        return isDownloadingAccordingToAndroid;
    }

    /**
     * True for any status except failed or successful, that is pending, running or paused; a null
     * cursor or no row for the id counts as not downloading.
     */
    private boolean isAndroidDownloading(long downloadId, DownloadServiceListener downloadServiceListener) {
        Cursor cursor = mDownloadManagerCommunicator.queryDownloadManager(downloadId);
        if (cursor != null && cursor.moveToFirst()) {
            int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
            cursor.close();
            return status != DownloadManager.STATUS_FAILED && status != DownloadManager.STATUS_SUCCESSFUL && status != -1;
        }

        Log.e(DownloadServiceImpl.class.getName(), "No cursor");
        return false;
    }

    private void emitPause(DownloadServiceListener downloadServiceListener) {
        if (downloadServiceListener != null) {
            downloadServiceListener.downloadPaused();
        }
    }

    /**
     * Emit progress to the listener, if there is one.
     */
    private void emitProgress(DownloadServiceListener downloadServiceListener, float progress) {
        if (downloadServiceListener != null) {
            downloadServiceListener.downloadProgress(progress);
        }
    }

    /**
     * Emit a download error
     */
    private void emitError(DownloadServiceListener downloadServiceListener, int errorCode) {
        if (downloadServiceListener != null) {
            downloadServiceListener.downloadError(errorCode);
        }
    }

    private boolean hasStorageAccess() {
        return mStorageChecker.hasStorageAccess();
    }

    private File getValidatedFile(DownloadServiceListener downloadServiceListener, File file, String url) throws IOException {
        return file;
    }

    /**
     * Communicates with Android's DownloadManager
     */
    private class DownloadManagerCommunicator {
        /**
         * Three attempts in total: the first query plus at most two retries, each after a
         * one-second sleep.
         */
        private static final int RETRY_COUNT = 3;
        private static final long RETRY_DELAY = 1000;

        private Cursor queryDownloadManager(long id) {
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(id);
            return mManager.query(query);
        }

        /**
         * True when the manager has any row for the url's stored id, whatever its status; with no
         * stored id the query filters on -1.
         */
        boolean hasBeenAskedToDownload(String url) {
            long id = mDisk.getDownloadId(url);
            Cursor cursor = queryDownloadManager(id);
            boolean hasAndroidBeenAskedToDownload = cursor != null && cursor.moveToFirst();
            if (cursor != null) {
                cursor.close();
            }

            return hasAndroidBeenAskedToDownload;
        }

        void processDownloadState(DownloadServiceListener downloadServiceListener, String url) {
            boolean hasBeenAskedToDownload = hasBeenAskedToDownload(url);

            // The counter takes the values 3 and 2 only, so there are at most two retries; an
            // interrupted sleep still uses up an attempt without querying again.
            for (int counter = RETRY_COUNT; counter > 1 && !hasBeenAskedToDownload; counter--) {
                try {
                    Thread.sleep(RETRY_DELAY);
                    hasBeenAskedToDownload = hasBeenAskedToDownload(url);
                } catch (InterruptedException e) {
                    Log.e(CLASS_TAG, "error getting download state", e);
                }
            }

            // After three misses the listener gets ERROR_UNKNOWN and no stored state is changed.
            if (!hasBeenAskedToDownload) {
                Log.e(CLASS_TAG, "tried three times and given up getting the process of the download for URL: " + url);
                emitError(downloadServiceListener, DownloadManager.ERROR_UNKNOWN);
                return;
            }

            Cursor cursor = queryDownloadManager(mDisk.getDownloadId(url));
            // The -1 defaults stay if the row has gone between the two queries, so no switch case
            // matches and nothing is emitted.
            long bytesDownloadedSoFar = -1, totalSizeBytes = -1;
            int status = -1;
            int reason = -1;
            if (cursor != null && cursor.moveToFirst()) {
                status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                bytesDownloadedSoFar = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                totalSizeBytes = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                reason = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON));
                cursor.close();
            }

            switch (status) {
                case DownloadManager.STATUS_PAUSED:
                    emitPause(downloadServiceListener);
                    break;
                case DownloadManager.STATUS_PENDING:
                    emitProgress(downloadServiceListener, 0f);
                    break;
                case DownloadManager.STATUS_RUNNING:
                    float progress = getDownloadProgress(totalSizeBytes, bytesDownloadedSoFar);
                    // Download bytes fill the first half of the overall scale: 30 of 120 bytes
                    // gives 0.25, emitted as 0.125.
                    emitProgress(downloadServiceListener, progress * PROGRESS_DOWNLOAD_WEIGHT);
                    break;
                // Nothing is emitted here; the next isFileDownloading check sees a finished
                // status, ends the loop, and the caller emits 0.75.
                case DownloadManager.STATUS_SUCCESSFUL:
                    // no op
                    break;
                // The manager's reason code is passed straight through as the error code, and the
                // entry is removed so the next check ends the polling loop.
                case DownloadManager.STATUS_FAILED:
                    Log.e(CLASS_TAG, "Download status has come back FAILED for: " + url);
                    emitError(downloadServiceListener, reason);
                    mDisk.removeDownloadIdFor(url);
                    break;
            }
        }

        /**
         * Get the download progress as a fraction of Android's download manager
         */
        public float getDownloadProgress(long totalSizeBytes, long bytesDownloadedSoFar) {
            float progress = 0;
            // A zero or negative total, or no bytes yet, gives 0 instead of dividing by zero or
            // reporting a negative fraction.
            if (totalSizeBytes > 0 && bytesDownloadedSoFar > 0) {
                progress = ((float) bytesDownloadedSoFar / totalSizeBytes);
            }

            return Math.max(0, progress);
        }
    }

    /**
     * Requests a file through the Android Download Manager
     */
    private class DownloadRequest {
        /**
         * Saves to a UUID-named file in the app's external files directory, so repeated downloads
         * of one url get separate targets; the url's stored id and path are overwritten with the
         * new ones.
         */
        public File requestDownload(String url) {
            String generatedFileName = generateRandomFileName();
            File compressedFile = new File(mContext.getExternalFilesDir(null), generatedFileName);

            Uri downloadUri = Uri.parse(url);

            // Shown in the system downloads list; the description embeds the generated file name
            // and the destination is the file returned to the caller.
            DownloadManager.Request request = new DownloadManager.Request(downloadUri)
                    .setAllowedNetworkTypes(getAllowedNetworkTypes())
            .setDescription(mContext.getString(R.string.download_processor_request_description, generatedFileName))
                    .setTitle(mContext.getString(R.string.download_processor_request_title))
                    .setVisibleInDownloadsUi(true)
                    .setDestinationUri(Uri.fromFile(compressedFile));
            // The id returned by enqueue is what every later status query filters on.
            long id = mManager.enqueue(request);
            mDisk.storeDownloadId(url, id, Uri.fromFile(compressedFile).getPath());
            return compressedFile;
        }

        /**
         * Mobile data is added only when the user has set a cellular preference and that
         * preference allows it; with no preference set the download waits for Wi-Fi.
         */
        private int getAllowedNetworkTypes() {
            boolean isCellularDownloadPreferenceSpecified = mNetworkService.isCellularDownloadPreferenceSpecified();
            boolean downloadOverCellularAllowed = isCellularDownloadPreferenceSpecified && mNetworkService.isCellularDownloadAllowed();

            int networkTypes;
            if (downloadOverCellularAllowed) {
                networkTypes = DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI;
            } else {
                networkTypes = DownloadManager.Request.NETWORK_WIFI;
            }
            return networkTypes;
        }

        private String generateRandomFileName() {
            return UUID.randomUUID().toString();
        }
    }

    /**
     * Stores and retrieves meta data from disk
     */
    private class Disk {
        /**
         * Returned when a url has no stored id; each url has two entries, its id under the url
         * itself and its file path under the url followed by "file".
         */
        private static final long NO_DOWNLOAD_ID = -1;
        private static final String NO_FILE = "";

        private String getFileUri(String url) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
            if (preferences == null) {
                throw new IllegalStateException("No preferences");
            }
            return preferences.getString(url + "file", NO_FILE);
        }

        private long getDownloadId(String url) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
            if (preferences == null) {
                throw new IllegalStateException("No preferences");
            }
            return preferences.getLong(url, NO_DOWNLOAD_ID);
        }

        private void storeDownloadId(String url, long downloadId, String filePath) {
            // commit writes synchronously, so the id is already readable by the first poll that
            // follows.
            PreferenceManager.getDefaultSharedPreferences(mContext).edit().putLong(url, downloadId).putString(url + "file", filePath).commit();
            DebugLogger.debug(CLASS_TAG, "just setDownloadId for url = " + url + " with downloadId = " + downloadId);
        }

        private void removeDownloadIdFor(String url) {
            SharedPreferences.Editor sharedPreferencesEditor = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
            // Removes both keys in one commit so the id and the path are dropped together.
            sharedPreferencesEditor.remove(url).remove(url + "file").commit();
        }
    }
}
