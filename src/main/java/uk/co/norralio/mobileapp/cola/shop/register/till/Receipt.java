package uk.co.norralio.mobileapp.cola.shop.register.till;

/**
 * Holds details of a receipt from an In App Billing Purchase process.
 */
public class Receipt {

    /**
     * Immutable after construction; the JSON and signature are passed to a ReceiptValidator as
     * proof of purchase.
     */
    private final String mSku;
    private final String mJson;
    private final String mSignature;

    /**
     * Create a new Receipt from the given parameters.
     *
     * @param sku sku purchased.
     * @param json in-app billing receipt.
     * @param signature signature to verify.
     */
    public Receipt(final String sku, final String json, final String signature) {
        mSku = sku;
        mJson = json;
        mSignature = signature;
    }

    /**
     * @return sku for this receipt.
     */
    public String getSku() {
        return mSku;
    }

    /**
     * @return JSON representation of the receipt.
     */
    public String getJson() {
        return mJson;
    }

    /**
     * @return signature used to verify receipt.
     */
    public String getSignature() {
        return mSignature;
    }
}
