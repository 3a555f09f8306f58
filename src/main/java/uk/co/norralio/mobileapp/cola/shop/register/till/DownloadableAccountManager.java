package uk.co.norralio.mobileapp.cola.shop.register.till;

/**
 * Extends account management with local download state, so owned products can also be fetched,
 * tracked and deleted on the device.
 */
public interface DownloadableAccountManager extends AccountManager {

    public enum DownloadState {
        DOWNLOADABLE,
        DOWNLOADING,
        DOWNLOADED
    }

    boolean isDownloaded(String downloadId);

    boolean isDownloading(String downloadId);

    /**
     * @param productId product id to download.
     * Any IO should be error handled and use listener to notify users.
     */
    boolean downloadProduct(String productId);

    /**
     * @param downloadId download id to delete.
     */
    boolean removeProduct(String downloadId);
}
