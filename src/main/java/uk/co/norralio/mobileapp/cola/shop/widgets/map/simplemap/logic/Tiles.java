package uk.co.norralio.mobileapp.cola.shop.widgets.map.simplemap.logic;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import uk.co.norralio.android.maps.OSMap;
import uk.co.norralio.android.maps.OSTileSource;
import uk.co.norralio.mobileapp.cola.shop.utils.logging.DebugLogger;
import uk.co.norralio.mobileapp.cola.shop.warehouse.maps.MapDataListener;
import uk.co.norralio.mobileapp.cola.shop.warehouse.maps.MapService;

/**
 * Loads and unloads tile sources into the map
 */
public class Tiles implements MapDataListener {

    private static final String CLASS_TAG = Tiles.class.getName();
    private static final String MAPS_DIRECTORY = "maps";

    private final Context mContext;
    private final OSMap mOsMap;
    private final MapService mMapService;
    /**
     * Replaced on every load; unload closes and clears whatever list is current.
     */
    private List<OSTileSource> mSources = new ArrayList<>();

    private final Handler mHandler = new Handler();
    private final Runnable mMapChangeRunnable = new Runnable() {
        @Override
        public void run() {
            load();
        }
    };

    public Tiles(final OSMap map, final Context context, final MapService mapService) {
        mOsMap = map;
        mContext = context;
        mMapService = mapService;
    }

    /**
     * Loads the tiles associated with this map down from the file system.
     */
    public void load() {
        // A reload first closes the sources it replaces and drops its listener.
        unload();
        mSources = getMapTiles();
        mOsMap.setTileSources(mSources);
        // Registered on every load; unload removes it again.
        mMapService.addDataListener(this);
    }

    /**
     * Unloads the tiles associated with this map, closing each tile source.
     */
    public void unload() {
        // A reload still waiting for its delay is dropped with the listener.
        mHandler.removeCallbacks(mMapChangeRunnable);
        mMapService.removeDataListener(this);
        if (mSources != null && !mSources.isEmpty()) {
            for (OSTileSource tileSource: mSources) {
                try {
                    tileSource.close();
                } catch (IOException e) {
                    DebugLogger.debug(Tiles.class.getSimpleName(), e.toString());
                }
            }
            mSources.clear();
        }
    }

    /**
     * Called by the MapService when it has new data
     */
    @Override
    public void onDataChange() {
        // Debounces bursts of data changes: each change restarts a one second delay, so several
        // changes within a second cause a single reload.
        mHandler.removeCallbacks(mMapChangeRunnable);
        // load runs on the thread that created this instance, since the Handler is bound to that
        // thread's looper.
        mHandler.postDelayed(mMapChangeRunnable, 1000);
    }

    private File getMapDirectory() {
        // Null when external storage is unavailable; the map then gets no tile sources.
        if (mContext.getExternalFilesDir(null) == null) {
            Log.e(CLASS_TAG, "No external directory: expect white map!");
            return null;
        }

        String path = mContext.getExternalFilesDir(null).getAbsolutePath() + File.separator + MAPS_DIRECTORY;

        // The directory is not created here if it does not exist.
        return new File(path);
    }

    /**
     * Gets all map tiles stored in the maps directory.
     */
    private List<OSTileSource> getMapTiles() {
        if (getMapDirectory() == null) {
            return new ArrayList<>();
        }

        // Copied into a new list so unload can clear it without touching the list returned by the
        // map.
        return new ArrayList<>(mOsMap.localTileSourcesInDirectory(mContext, getMapDirectory()));
    }
}
