package uk.co.norralio.mobileapp.cola.shop.warehouse.catalog.logic;

/**
 * Reports whether the content provider holds enough products to count as having a catalog.
 */
public interface CatalogChecker {

    /**
     * Checks whether it has available catalogs in the content provider.
     * @return a boolean value indicating if there are catalogs or not, if
     * something went wrong querying the database this will return false as well.
     */
    boolean hasExistingCatalog();
}
