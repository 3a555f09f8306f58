package uk.co.norralio.mobileapp.cola.shop.register.till;

/**
 * Holds receipts per SKU so entitlement can be checked without going back to the billing service.
 */
public interface ReceiptManager {

    /**
     * Get the stored purchase receipt for a particular product.
     *
     * @param sku product id to get record for.
     * @return receipt.
     */
    Receipt getReceipt(String sku);

    /**
     * Store a receipt.
     *
     * @param receipt receipt to store.
     */
    void storeReceipt(Receipt receipt);
}
