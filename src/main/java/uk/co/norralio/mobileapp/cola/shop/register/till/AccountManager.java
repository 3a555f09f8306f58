package uk.co.norralio.mobileapp.cola.shop.register.till;

import java.util.List;
import java.util.Map;

/**
 * Base interface for any managers requiring account management capability.
 */
public interface AccountManager {

    /**
     * Get a map of prices for provided Strings.
     *
     * @param things Things to try to get prices for.
     * @return a Map containing keys Strings of thing product ids with their associated price.
     * Where a price has not been found, it is marked as unknown
     */
    Map<String, String> getPrices(List<String> things);

    /**
     * Get a price for a single product ID.
     *
     * @param thing ID to get price for
     * @return a string representing the price is a human readable string e.g. "£2.99",
     * or "Unknown" if no price is found.
     */
    String getPrice(String thing);

    /**
     * Update purchased products from remote IAB service.
     *
     * @return true if successful
     */
    boolean updatePurchasedProducts();

    /**
     * Get the owned products from the most recent update attempt.
     *
     * @return a list of owned IDs
     */
    List<String> getOwnedProducts();

    /**
     * Whether the manager is updating owned purchases.
     *
     * @return true if the manager is updating owned purchases
     */
    boolean isUpdatingPurchases();

    /**
     * @param productId product id to purchase.
     */
    Receipt purchaseProduct(String productId);

    /**
     * Whether a particular download is owned or not.
     * @param downloadId download id to check.
     *
     * @return true if the download is owned.
     */
    boolean isProductOwned(String downloadId);
}
