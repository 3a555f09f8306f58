package uk.co.norralio.mobileapp.cola.shop.warehouse.catalog.logic;

import java.io.File;
import java.io.IOException;

import uk.co.norralio.mobileapp.cola.shop.warehouse.catalog.logic.entities.ProductCatalog;

/**
 * Parse the JSON catalog tree.
 */
public interface CatalogParser {

    /**
     * Parses the file provided with the format of the catalog.
     * @param catalogFile the result of the download of the catalog.
     * @return the catalog containing the products that the client can buy / download.
     * @throws IOException something went wrong reading the file.
     */
    ProductCatalog getCatalog(File catalogFile) throws IOException;

}
