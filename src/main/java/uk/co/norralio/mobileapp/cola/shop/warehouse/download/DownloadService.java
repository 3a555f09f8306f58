package uk.co.norralio.mobileapp.cola.shop.warehouse.download;

import java.io.File;
import java.io.IOException;

/**
 * Provides a method to download a remote file and attaches to an in-progress download.
 */
public interface DownloadService {
    /**
     * <p/>
     * Download a file from a given url and emit progress from the {@code downloadServiceListener} callbacks<br>
     * Note:  You should not call this from the main thread.
     *
     * @param downloadServiceListener listener to emit progress back
     * @param url                     the url to download on the internet
     * @return the download File
     * @throws IOException if there is a problem downloading
     */
    File download(String url, DownloadServiceListener downloadServiceListener) throws IOException;

    /**
     * Attach to and wait for an already in-progress downlaod. Useful if a download was
     * initiated in a background thread and you want to stay updated on progress before proceeding.
     *
     * @param url                     the url to download on the internet
     * @param downloadServiceListener listener to emit progress back
     * @return the download File
     */
    File attach(String url, DownloadServiceListener downloadServiceListener) throws IOException;

    /**
     * Check if a file is downloading already - typically if a user periodically navigates away from
     * the process and returns
     *
     * @param url                     the url to download on the internet
     * @param downloadServiceListener listener to emit progress back
     * @return true if the file is downloading
     */
    boolean isFileDownloading(String url, DownloadServiceListener downloadServiceListener);
}
