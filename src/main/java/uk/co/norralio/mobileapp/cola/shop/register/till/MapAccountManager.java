/*
 * Extends the downloadable account contract with one method that returns a list of strings.
 */
package uk.co.norralio.mobileapp.cola.shop.register.till;

import java.util.List;

public interface MapAccountManager extends DownloadableAccountManager {

    public List<String> getFreeMaps();
}
