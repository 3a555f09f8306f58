/*
 * Declares a class in the catalog logic package that has no members.
 */
package uk.co.norralio.mobileapp.cola.shop.warehouse.catalog.logic;

public class ProductCatalogSaverImplTest {
}
