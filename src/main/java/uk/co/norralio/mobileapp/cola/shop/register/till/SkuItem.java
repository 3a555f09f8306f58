package uk.co.norralio.mobileapp.cola.shop.register.till;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.norralio.mobileapp.cola.shop.warehouse.catalog.logic.entities.Product;

/**
 * Represents an item for sale or purchased.
 */
public class SkuItem {

    /**
     * Different SKU types.
     */
    public enum SkuType {
        TYPE_CONSUMABLE,
        TYPE_ENTITLED,
        TYPE_SUBSCRIPTION
    }

    /**
     * Keys read from the billing JSON document; a missing key yields an empty string through
     * optString, not null.
     */
    private static final String FIELD_PRICE = "price";
    private static final String FIELD_TYPE = "type";
    private static final String FIELD_ID = "productId";
    private static final String FIELD_TITLE = "title";
    private static final String FIELD_DESCRIPTION = "description";

    /**
     * mItemType is the caller-given kind, while mType is the raw "type" text from the JSON, and
     * the two are not checked against each other.
     */
    private SkuType mItemType;
    private String mType;
    private String mSku;
    private String mJson;
    private String mPrice;
    private String mTitle;
    private String mDescription;

    /**
     * Setup a new item with the following parameters
     *
     * @param json JSON document of item definition.
     */
    public SkuItem(final SkuType type, final String json) {
        JSONObject jsonObj;
        try {
            // Bad JSON is rethrown as an unchecked IllegalArgumentException, so callers need not
            // handle JSONException.
            jsonObj = new JSONObject(json);
        } catch (JSONException e) {
            throw new IllegalArgumentException("Not valid json");
        }
        this.mItemType = type;
        this.mJson = json;
        this.mSku = jsonObj.optString(FIELD_ID);
        this.mType = jsonObj.optString(FIELD_TYPE);
        this.mPrice = jsonObj.optString(FIELD_PRICE);
        this.mTitle = jsonObj.optString(FIELD_TITLE);
        this.mDescription = jsonObj.optString(FIELD_DESCRIPTION);
    }

    /**
     * Create an item for a product from the product catalogue. No fields are populated.
     *
     * @param type item type.
     * @param product product.
     */
    public SkuItem(final SkuType type, final Product product) {
    }

    /**
     * Copies every field from oldItem except the SKU, so getJson still returns the old document,
     * whose productId no longer matches getSku.
     */
    public SkuItem(final SkuItem oldItem, final String newSku) {
        mItemType = oldItem.getSkuType();
        mJson = oldItem.getJson();
        mSku = newSku;
        mType = oldItem.getTypeString();
        mPrice = oldItem.getPrice();
        mTitle = oldItem.getTitle();
        mDescription = oldItem.getDescription();
    }

    /**
     * @return JSON representing item.
     */
    public String getJson() {
        return mJson;
    }

    /**
     * @return item type for this item.
     */
    public SkuType getSkuType() {
        return mItemType;
    }

    /**
     * @return SKU.
     */
    public String getSku() {
        return mSku;
    }

    /**
     * @return item type.
     */
    public String getTypeString() {
        return mType;
    }

    /**
     * @return item price.
     */
    public String getPrice() {
        return mPrice;
    }

    /**
     * @return item title.
     */
    public String getTitle() {
        return mTitle;
    }

    /**
     * @return item description.
     */
    public String getDescription() {
        return mDescription;
    }

    @Override
    public String toString() {
        return "Inventory Item:" + mJson;
    }
}
