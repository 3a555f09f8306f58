package uk.co.norralio.mobileapp.cola.shop.warehouse.catalog.logic;

import java.io.File;
import java.io.IOException;

/**
 * Persists a catalog.
 */
public interface CatalogSaver {

    /**
     * Saves the catalog on the provided file to the database.
     *
     * @param catalogFile a file with the new catalog.
     * @throws IOException in case something could not be inserted.
     */
    void saveCatalog(File catalogFile) throws IOException;
}
