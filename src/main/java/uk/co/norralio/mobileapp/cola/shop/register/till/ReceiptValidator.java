package uk.co.norralio.mobileapp.cola.shop.register.till;

/**
 * Exchanges a receipt for a download URL; a null result means the receipt was not accepted.
 */
public interface ReceiptValidator {

    /**
     * In order to download a catalog item, the download URI must be requested from a service which
     * verifies the user has a valid receipt for the item. Valid receipt data are the receipt information
     * and the signature that accompanies it, and the method returns a URL pointing to the correct
     * file, or <code>null</code> if no receipt can be validated.
     * @param receipt Receipt information taken to be valid.
     * @return URL to download entitled data to, or null if the receipt could not be validated.
     */
    String getUrlForReceipt(Receipt receipt);
}
