/*
 * Pairs an edition string with its list of products. The list reference is stored and returned as
 * given, without copying.
 */
package uk.co.norralio.mobileapp.cola.shop.warehouse.catalog.logic.entities;

import java.util.List;

public class ProductCatalog {

    private String mEdition;
    private List<Product> mProducts;

    public ProductCatalog(String edition, List<Product> products) {
        mEdition = edition;
        mProducts = products;
    }

    public String getEdition() {
        return mEdition;
    }

    public List<Product> getProducts() {
        return mProducts;
    }

}
