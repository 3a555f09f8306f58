/*
 * Installs, checks, measures and removes offline map files, and tells registered listeners when
 * the map folder changes. installMap checks whether the file is already present and whether there
 * is network access, then tries a cached temporary URL, then a freshly fetched one. Each download
 * is moved into the map folder under a name derived from the SKU. A file observer on that folder
 * forwards create, delete and move events to the main thread. From there they fan out to every
 * MapDataListener. The folder is watched only while at least one data listener is registered.
 */
package uk.co.norralio.mobileapp.cola.shop.warehouse.maps.impl;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.FileObserver;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.inject.Inject;

import uk.co.norralio.mobileapp.cola.shop.register.till.impl.DownloadableUrlProvider;
import uk.co.norralio.mobileapp.cola.shop.register.till.impl.FreeMapManager;
import uk.co.norralio.mobileapp.cola.shop.utils.network.NetworkService;
import uk.co.norralio.mobileapp.cola.shop.warehouse.download.DownloadService;
import uk.co.norralio.mobileapp.cola.shop.warehouse.download.DownloadServiceListener;
import uk.co.norralio.mobileapp.cola.shop.warehouse.maps.MapDataListener;
import uk.co.norralio.mobileapp.cola.shop.warehouse.maps.MapService;

/**
 * This class handles all the logic for maps.
 * Maps are stored in the file system and are downloaded with a {@link uk.co.norralio.mobileapp.cola.shop.warehouse.download.DownloadService}
 */
public class MapServiceImpl implements MapService {

    private final MapStorageService mMapStorageService;
    /**
     * Built in the constructor; creating it also creates the map folder and starts watching it.
     */
    private final MapDirectoryObserver mMapDirectoryObserver;
    private final DownloadService mDownloadService;
    private final FreeMapManager mFreeManager = new FreeMapManager();
    /**
     * Listeners may be added and removed from different threads, so the list is copy-on-write.
     */
    private List<MapDataListener> mMapDataListeners = new CopyOnWriteArrayList<MapDataListener>();
    /**
     * Bridges folder events to the public listeners. It is registered with the observer only while
     * mMapDataListeners is non-empty.
     */
    private MapDirectoryListener mMapDirectoryListener =
            new MapDirectoryListener() {
                @Override
                public void onChange
                        (String pPath) {
                    Log.d("Maps", "Map Path changed: " + pPath);
                    // The copy-on-write list lets a listener be added or removed on another
                    // thread during dispatch.
                    for (MapDataListener mapDataListener : mMapDataListeners) {
                        mapDataListener.onDataChange();
                    }
                }
            };

    private final DownloadableUrlProvider mDownloadableUrlProvider;
    private final Context mContext;
    private final NetworkService mNetworkService;
    private final SkuToTempUrlCache mSkuToTempUrlCache;

    /**
     * Constructor.
     * @param pContext The Android context; may not be null
     * @param pNetworkService The network service; may not be null
     * @param pSkuToTempUrlCache A cache of SKU and download URLs; may not be null
     * @param pDownloadService The download service; may not be null
     * @param pDownloadableUrlProvider The service that fetches the download URL; may not be null
     */
    @Inject
    public MapServiceImpl(final Context pContext,
                          final NetworkService pNetworkService,
                          final SkuToTempUrlCache pSkuToTempUrlCache,
                          final DownloadService pDownloadService,
                          final DownloadableUrlProvider pDownloadableUrlProvider) {
        super();

        this.mContext                = pContext;
        this.mNetworkService         = pNetworkService;
        this.mDownloadableUrlProvider = pDownloadableUrlProvider;
        this.mDownloadService        = pDownloadService;
        this.mSkuToTempUrlCache      = pSkuToTempUrlCache;

        // The storage service must exist before the observer, whose constructor reads the folder
        // path from it.
        mMapStorageService = new MapStorageService();
        mMapDirectoryObserver = new MapDirectoryObserver(mMapStorageService);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addDataListener(MapDataListener pMapDataListener) {
        mMapDataListeners.add(pMapDataListener);
        // The size is checked after adding, so only the call that takes the list from zero to one
        // listener hooks the bridge into the observer.
        boolean isFirstListener = mMapDataListeners.size() == 1;
        if (isFirstListener) {
            mMapDirectoryObserver.addListener(mMapDirectoryListener);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean installMap(String pSKU, DownloadServiceListener pListener) throws IOException {
        if (pSKU == null || pSKU.isEmpty()) {
            throw new IllegalArgumentException("No sku!");
        }
        boolean isInstallable = true;
        // An already installed map returns false with only a log entry; unlike the no-network
        // case, the listener gets no error.
        boolean isInstalled = isMapInstalled(pSKU);
        if (isInstalled) {
            isInstallable = false;
            String message = "The map is already installed for SKU: " + pSKU;
            Log.e(MapServiceImpl.class.getName(), message);
        } else if (!mNetworkService.hasNetworkConnectivity()) {
            isInstallable = false;
            emitError(pListener, DownloadManager.ERROR_HTTP_DATA_ERROR);
            String message = "cannot install map with SKU " + pSKU + " because there isn't any internet connectivity";
            Log.e(MapServiceImpl.class.getName(), message);
        }
        if (!isInstallable) {
            return false;
        } else {
            // A cached temporary URL is tried first with attach. If it yields no file, its cache
            // entry is dropped and the code falls through to fetch a fresh URL.
            if (mSkuToTempUrlCache.getUrl(pSKU) != null) {
                String url = mSkuToTempUrlCache.getUrl(pSKU);
                File firstAttempt = mDownloadService.attach(url, pListener);
                if (firstAttempt != null && firstAttempt.exists()) {
                    // URL works
                    return processDownloadedFile(pSKU, firstAttempt, pListener);
                } else {
                    // URL has probably expired - remove the cache
                    mSkuToTempUrlCache.removeUrl(pSKU);
                }
            }

            final String url = getProductDownloadUrl(pSKU);
            if (url != null && !url.isEmpty()) {
                // The URL is cached before downloading so a later call can attach to it. The entry
                // is removed again on failure and after the file has been processed.
                mSkuToTempUrlCache.cacheUrl(pSKU, url);
                File downloadFile = mDownloadService.download(url, pListener);
                if (downloadFile != null && downloadFile.exists()) {
                    Log.e(MapServiceImpl.class.getName(), "file exists: " + downloadFile.getName());
                    return processDownloadedFile(pSKU, downloadFile, pListener);
                } else {
                    String message = pSKU;
                    if (downloadFile != null) {
                        message += " " + downloadFile.getName();
                    }
                    Log.d(MapServiceImpl.class.getName(),
                            "Where is the file!!" + message);
                    mSkuToTempUrlCache.removeUrl(pSKU);
                    // Reached when the download returned null or a file that is not on disk; the
                    // listener receives ERROR_FILE_ERROR.
                    emitError(pListener, DownloadManager.ERROR_FILE_ERROR);
                    return false;
                }
            } else {
                // A null or empty URL means no download link could be obtained for the SKU; the
                // listener gets ERROR_HTTP_DATA_ERROR.
                emitError(pListener, DownloadManager.ERROR_HTTP_DATA_ERROR);
                String message = "cannot install map with SKU " + pSKU
                        + "probably because our Ordnance Survey fulfillment server is unavailable, we cannot get a receipt from " +
                        "the API (e.g. GooglePlay) or Google's/Amazon's  'Receipt Verification Service' is down.";
                Log.e(MapServiceImpl.class.getName(), message);
                return false;
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isMapInstalled(String sku) {
        // Installed means only that the expected file exists at the path built by getMapFile.
        File map = mMapStorageService.getMapFile(sku);
        return map != null && map.exists();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void removeDataListener(MapDataListener pMapDataListener) {
        mMapDataListeners.remove(pMapDataListener);
        if (mMapDataListeners.isEmpty()) {
            // When the last data listener goes, the bridge is unhooked, which in turn stops the
            // file observer.
            mMapDirectoryObserver.removeListener(mMapDirectoryListener);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean uninstallMap(String sku) {
        // File.delete returns false when no map file exists for the SKU, so uninstalling a missing
        // map reports failure.
        return mMapStorageService.getMapFile(sku).delete();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getSize(String sku) {
        long size;
        if (isMapInstalled(sku)) {
            File file = mMapStorageService.getMapFile(sku);
            size = file.length();
        } else {
            // Unlike installMap, this always asks the URL provider, without the free-map check in
            // getProductDownloadUrl.
            String httpLocation = mDownloadableUrlProvider.getUrlForProduct(sku);
            int byteCount = -1;
            HttpURLConnection httpConnection = null;
            try {
                if (httpLocation == null) {
                    throw new IOException("No download URL");
                }
                Uri downloaderUri = Uri.parse(httpLocation);
                String processedUrl = downloaderUri.toString();
                URL url = new URL(processedUrl);
                httpConnection = (HttpURLConnection) url.openConnection();
                // getContentLength returns -1 when the server sends no length. A missing URL or
                // any IOException leaves byteCount at -1, so -1 means the size is unknown.
                byteCount = httpConnection.getContentLength();
                httpConnection.disconnect();
            } catch (IOException ex) {
                if (httpConnection != null) {
                    httpConnection.disconnect();
                }
                Log.e(MapServiceImpl.class.getName(), "Error getting the file size for " + sku, ex);
            }
            size = byteCount;
        }
        return size;
    }

    private void emitError(DownloadServiceListener pDownloadServiceListener, int reason) {
        if (pDownloadServiceListener != null) {
            pDownloadServiceListener.downloadError(reason);
        }
    }
    
    private String getProductDownloadUrl(String sku) {
    	String url;
    	// Free maps take their URL from FreeMapManager; all other SKUs go to the downloadable URL
    	// provider.
    	if (FreeMapManager.isFreeMap(sku)) {
    		url = FreeMapManager.getUrl(sku);
    	} else {
    		url = mDownloadableUrlProvider.getUrlForProduct(sku);
    	}
    	return url;
    }
    
    private boolean processDownloadedFile(String pSKU, File pDownloadedFile, DownloadServiceListener pListener) {
        // The downloaded file is moved to its final map path. The temporary URL is cleared whether
        // or not the move succeeds.
        File mapFile = mMapStorageService.getMapFile(pSKU);
        boolean result = rename(pDownloadedFile, mapFile);
        mSkuToTempUrlCache.removeUrl(pSKU);
        if (!result) {
            Log.e(MapServiceImpl.class.getName(), "File move was unsuccessful: " + mapFile.getName() + " (you should cleanup with a task)");
            emitError(pListener, DownloadManager.ERROR_FILE_ERROR);
        }
        Log.e(MapServiceImpl.class.getName(), "Was installing a success: " + result + ", for file: " + mapFile.getName());
        return result;
    }
    
    private boolean rename(File pBeforeFile, File pAfterFile) {
        // One attempt is followed by up to three retries, each failure sleeping one second. Four
        // failed attempts therefore take about three seconds before returning false.
        boolean renamed = pBeforeFile.renameTo(pAfterFile);
        if (!renamed) {
            for(int i = 0; i < 3 /*retries*/; i++) {
                renamed = pBeforeFile.renameTo(pAfterFile);
                if (renamed) {
                    break;
                } else {
                    try {
                        Thread.sleep(1000L); // wait a second
                    } catch (InterruptedException ex) {
                        Log.e(MapServiceImpl.class.getName(), "Cannot sleep", ex);
                    }
                }
            }
        }
        return renamed;
    }

    private class MapStorageService {

        private static final String MAPS_DIRECTORY = "maps";

        private static final String EXTENSION = "ostiles";

        public File getMapFile(String pSKU) {
            // The name uses only the text after the last dot, e.g. "os.12345" becomes
            // "12345.ostiles" inside the maps folder. A SKU without a dot is used whole.
            String[] parts = pSKU.split("\\.");
            // The file is named after the part following the last dot, e.g. os.<oplId>
            String oplId = parts[parts.length - 1];
            String fileName = oplId + "." + EXTENSION;
            return new File(getMapFolder() + File.separator + fileName);
        }

        public File getMapFolder() {
            if (null == mContext) {
                throw new IllegalStateException("Wow - null context :(");
            }
            // The folder lives under the app's external files directory, in a "maps" subfolder.
            File externalProvision = mContext.getExternalFilesDir(null);
            return new File(externalProvision + File.separator + MAPS_DIRECTORY);
        }

        public void createMapFolderIfRequired() {
            File file = getMapFolder();
            boolean exists = file.exists();
            if (!exists) {
                file.mkdirs();
            }
        }

    }

    private interface MapDirectoryListener {

        /**
         * Called when the map folder has a change (add, remove, move).
         * @param pPath The specific file
         */
        void onChange(String pPath);

    }

    private static class MapDirectoryObserver {

        /**
         * The event for a file changing.
         */
        private final static int FILE_EVENT = 0;

        private final FileObserver mFileObserver;

        private final List<MapDirectoryListener> mMapDirectoryListeners =
                new CopyOnWriteArrayList<MapDirectoryListener>();

        private final EventHandler mHandler = new EventHandler();

        public MapDirectoryObserver(MapStorageService pMapStorageService) {
            pMapStorageService.createMapFolderIfRequired();
            String path = pMapStorageService.getMapFolder().getAbsolutePath();
            // The mask covers creation, deletion and moves in or out of the folder. Changes to a
            // file's contents are not reported, and the event type is dropped so listeners see
            // only the path.
            mFileObserver = new FileObserver(path,
                    FileObserver.MOVED_FROM | FileObserver.MOVED_TO | FileObserver.CREATE | FileObserver.DELETE) {

                @Override
                public void onEvent(int event, String path) {
                    onFileEvent(path);
                }

            };
            // Watching starts here, before any listener exists; addListener starts it again for
            // the first listener, and removeListener stops it when the last one leaves.
            mFileObserver.startWatching();
        }

        /**
         * Add a listener for when the directory has a change caused by a file.
         * @param pFileChangeListener The listener
         */
        public synchronized void addListener(MapDirectoryListener pFileChangeListener) {
            mMapDirectoryListeners.add(pFileChangeListener);
            if (mMapDirectoryListeners.size() == 1) {
                mFileObserver.startWatching();
            }
        }

        /**
         * Remove a listener for when the directory has a change.
         * @param pFileChangeListener The listener
         */
        public synchronized void removeListener(MapDirectoryListener pFileChangeListener) {
            mMapDirectoryListeners.remove(pFileChangeListener);
            if (mMapDirectoryListeners.isEmpty()) {
                mFileObserver.stopWatching();
            }
        }

        private synchronized void notifyListeners(String pPath) {
            for (MapDirectoryListener l : mMapDirectoryListeners) {
                if (l != null) {
                    l.onChange(pPath);
                }
            }
        }

        /**
         * FileObserver calls onEvent on a background thread. dispatchMessage runs handleMessage at
         * once on that same thread, and handleMessage posts the real work to the main looper.
         */
        private void onFileEvent(String pPath) {
            Message message = new Message();
            message.what = FILE_EVENT;
            message.obj = pPath;
            mHandler.dispatchMessage(message);
        }

        private class EventHandler extends Handler {

            public EventHandler() {
                super(Looper.getMainLooper());
            }

            @Override
            public void handleMessage(final Message inputMessage) {
                switch (inputMessage.what) {
                    case FILE_EVENT:
                        // Posting to this main-looper handler moves notifyListeners onto the main
                        // thread, which is what MapDataListener promises its callers.
                        post(new Runnable() {
                            @Override
                            public void run() {
                                notifyListeners((String) inputMessage.obj);
                            }
                        });
                        break;
                    default:
                        // Unknown message
                        break;
                }
            }

        }

    }

}
