/*
 * Holds one product catalog entry as read from JSON by Gson, with each @SerializedName key mapping
 * a JSON property onto a package-private field. The getters return those field values.
 */
package uk.co.norralio.mobileapp.cola.shop.warehouse.catalog.logic.entities;

import com.google.gson.annotations.SerializedName;

/**
 * Java representation of a product catalog JSON structure.
 *
 */
public class Product {

    /**
     * Gson can create an instance through this no-argument constructor and then set the fields by
     * reflection. A key missing from the JSON leaves its field at the Java default: null for
     * strings and 0 for the longs.
     */
    public Product() {
        // Empty constructor.
    }

    /**
     * Builds an entry without JSON. The arguments follow the field order, with the four bounds
     * given as minX, minY, maxX, maxY.
     */
    public Product(String productId, String scale, String type, long minX, long minY, long maxX, long maxY,
                   String displayName, String description, String tier, long downloadSizeBytes) {
        mProductId = productId;
        mScale = scale;
        mType = type;
        mMinX = minX;
        mMinY = minY;
        mMaxX = maxX;
        mMaxY = maxY;
        mDisplayName = displayName;
        mDescription = description;
        mTier = tier;
        mDownloadSizeBytes = downloadSizeBytes;
    }

    @SerializedName("productId")
    String mProductId;

    @SerializedName("scale")
    String mScale;

    @SerializedName("type")
    String mType;

    /**
     * The four bounds are longs. JSON numbers with a fractional part will not fit these fields.
     */
    @SerializedName("minX")
    long mMinX;

    @SerializedName("minY")
    long mMinY;

    @SerializedName("maxX")
    long mMaxX;

    @SerializedName("maxY")
    long mMaxY;

    @SerializedName("displayName")
    String mDisplayName;

    @SerializedName("description")
    String mDescription;

    @SerializedName("tier")
    String mTier;

    /**
     * The size is held as a long, so values beyond the int range are kept.
     */
    @SerializedName("downloadSizeBytes")
    long mDownloadSizeBytes;

    public String getProductId() {
        return mProductId;
    }

    public String getScale() {
        return mScale;
    }

    public String getType() {
        return mType;
    }

    public long getMinX() {
        return mMinX;
    }

    public long getMinY() {
        return mMinY;
    }

    public long getMaxX() {
        return mMaxX;
    }

    public long getMaxY() {
        return mMaxY;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public String getDescription() {
        return mDescription;
    }

    public String getTier() {
        return mTier;
    }

    public long getDownloadSizeBytes() {
        return mDownloadSizeBytes;
    }

}
