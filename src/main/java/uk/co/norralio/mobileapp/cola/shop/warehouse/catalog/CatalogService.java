package uk.co.norralio.mobileapp.cola.shop.warehouse.catalog;

import java.io.IOException;
import java.util.List;

import uk.co.norralio.mobileapp.cola.shop.warehouse.download.DownloadServiceListener;

/**
 * Downloads and installs the product catalog, lists products stored in the content provider and
 * tells free SKUs apart.
 */
public interface CatalogService {

    /**
     * Downloads the product catalog.
     * @param downloadServiceListener a listener.
     */
    void getProductCatalog(DownloadServiceListener downloadServiceListener) throws IOException;

    /**
     * Gets the list of downloadable products that reside in the content provider.
     * @return the available SkuIds.
     */
    List<String> getDownloadableProducts();

    /**
     * Informs if a Sku is free or not.
     * @param skuId the id of the Sku.
     * @return {@code true} if it's free, or otherwise {@code false}
     */
    boolean isFreeProduct(String skuId);
}
