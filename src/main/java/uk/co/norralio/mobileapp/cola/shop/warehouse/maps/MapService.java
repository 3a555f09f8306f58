package uk.co.norralio.mobileapp.cola.shop.warehouse.maps;

import java.io.IOException;

import uk.co.norralio.mobileapp.cola.shop.warehouse.download.DownloadServiceListener;

/**
 * This class handles all the logic for maps.
 * Maps are stored in the file system.
 */
public interface MapService {

    /**
     * Add a {@link MapDataListener} so that when a map list is changed you can be notified and updated
     * @param listener A valid listener object
     */
    void addDataListener(MapDataListener listener);

    /**
     * Install a map by SKU.
     *
     * @param sku The SKU belonging to this map or free-map (see {@link uk.co.norralio.mobileapp.cola.shop.register.till.impl.FreeMapManager})
     * @param listener A listener to be notified of state changes of this install such as when the download
     *                 relating to this install starts
     * @return Whether the map has been installed
     * @throws IOException When something has gone wrong
     */
    boolean installMap(final String sku, final DownloadServiceListener listener) throws IOException;

    /**
     * Checks if the map is installed
     * @param sku The map sku
     * @return {@code true} if the map file exists
     */
    boolean isMapInstalled(String sku);

    /**
     * Removes a map listener which listens to maps installed
     * @param listener A valid listener to be removed
     */
    void removeDataListener(MapDataListener listener);

    /**
     * Take an installed map and remove it from disk.
     * @param sku The installed map sku
     * @return Whether the uninstall has succeeded
     */
    boolean uninstallMap(String sku);

    /**
     * Gets the size of the installed map file, or otherwise asks the server for the Content-Length
     * of the file.
     *
     * @param sku The map sku
     * @return The file size in bytes, or -1 if it could not be determined
     */
    long getSize(String sku);
}
