// Stand-in for the map SDK's OSMapOptions (uk.co.norralio.android.maps), which is not available.
package uk.co.norralio.android.maps;

/**
 * Options a map is built with: the product (layer) codes it shows.
 */
public class OSMapOptions {
    String[] mProducts = new String[0];

    public OSMapOptions products(String... products) {
        mProducts = products;
        return this;
    }
}
