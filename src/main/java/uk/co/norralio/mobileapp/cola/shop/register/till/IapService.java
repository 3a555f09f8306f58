package uk.co.norralio.mobileapp.cola.shop.register.till;

import java.util.List;

/**
 * Blocking view of the billing service; implementations may wait on remote calls, so callers
 * should avoid the UI thread.
 */
public interface IapService {

    /**
     * Get the SKU items for the given IDs.
     *
     * @param ids the IDs to find.
     * @return a list of SKU items
     */
    public List<SkuItem> querySkus(List<String> ids);

    /** Get the SKU item returned for the given ID.
     *
     * @param id id to search for
     * @return The SkuItem, or null if none found.
     */
    public SkuItem querySku(String id);

    /**
     * Initiate the purchase process for the required SKU.
     *
     * @param sku id to purchase.
     * @return receipt, or null.
     */
    public Receipt purchaseSku(String sku);

    /**
     * Query purchases that have been made against the user's account.
     *
     * @return a list of purchases.
     */
    public List<Receipt> queryPurchases();
}
