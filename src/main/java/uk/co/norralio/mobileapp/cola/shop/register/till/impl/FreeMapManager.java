package uk.co.norralio.mobileapp.cola.shop.register.till.impl;

import java.util.ArrayList;
import java.util.List;

/**
 * Manager to provide access for the current free maps
 */
public final class FreeMapManager {

    /**
     * IDs of products given away free; isFreeMap compares them case-sensitively, while getUrl
     * ignores case.
     */
    public static final String EXETER_LANDRANGER = "uk.co.norralio.cola.v1.MOB50K_10SX99";
    public static final String EXETER_EXPLORER = "uk.co.norralio.cola.v1.MOB25K_10SX99";
    public static final String OVERVIEW = "uk.co.norralio.cola.v1.cs-ov-310113";

    private static final String URL_LANDRANGER = "http://tile-assets.example/assets-secured/" +
            "resources/SX99L.ostiles?sr=c&sv=2012-02-12" +
            "&sig=SAS_SIGNATURE_PLACEHOLDER&si=r";
    private static final String URL_EXPLORER = "http://tile-assets.example/assets-secured/" +
            "resources/SX99E.ostiles?sr=c&sv=2012-02-12&" +
            "sig=SAS_SIGNATURE_PLACEHOLDER&si=r";
    private static final String OVERVIEW_URL = "https://overview-data.example/data/cs-ov-310113.ostiles";

    /**
     * Determine if product is free (and is also known by manager).
     * @param productId id of product
     * @return true if free.
     */
    public static boolean isFreeMap(final String productId) {
        // Throws NullPointerException for a null productId.
        if (productId.equals(EXETER_LANDRANGER) || productId.equals(EXETER_EXPLORER) || productId.equals(OVERVIEW)) {
            return true;
        }
        return false;
    }

    /**
     * Get URL for map with given id.
     * @param mapId map chosen
     * @return full url for downloading.
     */
    public static String getUrl(final String mapId) {
        // Only call this after isFreeMap returns true; any other ID throws
        // IllegalArgumentException.
        if (mapId.equalsIgnoreCase(EXETER_LANDRANGER)) {
            return URL_LANDRANGER;
        } else if (mapId.equalsIgnoreCase(EXETER_EXPLORER)) {
            return URL_EXPLORER;
        } else if (mapId.equalsIgnoreCase(OVERVIEW)) {
            return OVERVIEW_URL;
        } else {
            throw new IllegalArgumentException("Unknown free product ID");
        }
    }

    /**
     * Get list of free map IDs, not including the overview.
     * @return list of free maps.
     */
    public static List<String> getFreeMaps() {
        // Returns a new mutable list on each call, so callers may change it without affecting
        // later calls; OVERVIEW is left out on purpose.
        List<String> list = new ArrayList<>();
        list.add(EXETER_EXPLORER);
        list.add(EXETER_LANDRANGER);
        return list;
    }
}
