package uk.co.norralio.mobileapp.cola.shop.warehouse.download;

/**
 * Use to emit events back from part of the download process
 */
public interface DownloadServiceListener {
    /**
     * Sent while DownloadManager reports the request as paused. It is a state, not an error, and
     * polling carries on.
     */
    void downloadPaused();

    /**
     * @param progress 0.0 -> 1.0f
     */
    void downloadProgress(float progress);

    /**
     * Callback to indicate an error downloading the file
     */
    void downloadError(int errorCode);
}
