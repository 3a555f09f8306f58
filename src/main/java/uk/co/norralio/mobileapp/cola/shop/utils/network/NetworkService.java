package uk.co.norralio.mobileapp.cola.shop.utils.network;

import java.util.List;

import org.apache.http.NameValuePair;

/**
 * Connectivity, download-preference and plain HTTP helpers behind one interface, so they can be
 * swapped under injection.
 */
public interface NetworkService {
    /**
     * Checks device has an active network connection.
     *
     * @return true if active network, otherwise false
     */
    boolean hasNetworkConnectivity();

    /**
     * Checks if cellular data downloads are allowed by user preferences.
     *
     * @return true if cellular downloads are allowed, otherwise false
     */
    boolean isCellularDownloadAllowed();

    /**
     * Checks if user has actively specified if cellular downloads are allowed.
     *
     * @return true if preference is available, otherwise false
     */
    boolean isCellularDownloadPreferenceSpecified();

    /**
     * Sets cellular data downloads to enabled or disabled.
     */
    void setCellularDownloadAllowed(boolean cellularDownloadAllowed);

    /**
     * Gets the MD5 hash of an online file.
     * <p><strong>Checks for the Content-MD5 header first. If it does not exist uses an adjacent MD5 file
     * parsed for MD5</strong>.</p>
     *
     * @param url URL of the file
     * @return An MD5 hash in hex format matching the format suitable for passing around in HTTP in general
     */
    String requestFileMd5(String url);

    /**
     * Makes a synchronous POST call.
     *
     * @param nameValuePairs to be encoded into the body
     * @param url            to POST to
     * @return the body as a string
     */
    String post(List<NameValuePair> nameValuePairs, String url);

    /**
     * Checks if the device has a cellular radio.
     */
    boolean hasCellularRadio();

}
