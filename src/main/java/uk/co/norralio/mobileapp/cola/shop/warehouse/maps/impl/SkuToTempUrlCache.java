package uk.co.norralio.mobileapp.cola.shop.warehouse.maps.impl;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import javax.inject.Inject;

/** 
 * Handles caching the relationship between SKU and a temporary download url.
 */
public class SkuToTempUrlCache {
    private final Context mContext;

    /**
     * Constructor.
     * @param pContext The Android context; may not be null
     */
    @Inject
    public SkuToTempUrlCache(final Context pContext) {
        super();

        this.mContext = pContext;
    }

    /** 
     * Gets the url that matches the sku.
     * @param pSKU The map SKU
     * @return The temporary download URL
     */
    public String getUrl(String pSKU) {
        SharedPreferences preferences = PreferenceManager.
                getDefaultSharedPreferences(mContext);
        // Each SKU is its own key in the default preferences; null means no cached URL.
        return preferences.getString(pSKU, null);
    }

    /**
     * Commits synchronously, so the URL is stored before the download starts.
     */
    public void cacheUrl(String pSKU, String pUrl) {
        PreferenceManager.getDefaultSharedPreferences(mContext).
                edit().
                putString(pSKU, pUrl)
                .commit();
    }

    /**
     * Removing a SKU that was never cached is harmless.
     */
    public void removeUrl(String pSKU) {
        PreferenceManager.getDefaultSharedPreferences(mContext).
                edit().
                remove(pSKU)
                .commit();
    }

}
