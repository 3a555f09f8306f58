/*
 * Turns a downloaded catalog file into a ProductCatalog. getCatalog reads the whole file into
 * memory as UTF-8 text. parse then requires a JSON object at the top level, takes its edition as
 * the catalog name and maps each element of its skus array to a Product with Gson.
 */
package uk.co.norralio.mobileapp.cola.shop.warehouse.catalog.logic;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;

import uk.co.norralio.mobileapp.cola.shop.warehouse.catalog.logic.entities.Product;
import uk.co.norralio.mobileapp.cola.shop.warehouse.catalog.logic.entities.ProductCatalog;

public class CatalogParserImpl implements CatalogParser {

    private static final String UTF_8 = "UTF-8";
    private static final String EDITION = "edition";
    private static final String SKUS = "skus";

    @Override
    public ProductCatalog getCatalog(File catalogFile) throws IOException {
        // The file stream is closed once copied, also when the copy fails.
        InputStream iStream = new FileInputStream(catalogFile);
        StringWriter stringWriter = new StringWriter();
        try {
            IOUtils.copy(iStream, stringWriter, UTF_8);
        } finally {
            iStream.close();
        }
        String catalog = stringWriter.toString();

        // Malformed JSON, a root that is not an object, or a missing edition or skus field raises
        // an unchecked exception here rather than IOException.
        ProductCatalog result = parse(catalog);
        stringWriter.close();
        return result;
    }

    private ProductCatalog parse(final String catalog) {

        JsonObject jsonObject = new JsonParser().parse(catalog).getAsJsonObject();
        String catalogName = parseEdition(jsonObject.get(EDITION));
        List<Product> skus = parseSkus(jsonObject.get(SKUS));

        return new ProductCatalog(catalogName, skus);
    }

    private String parseEdition(final JsonElement edition) {
        return edition.getAsString();
    }

    private List<Product> parseSkus(final JsonElement skus) {

        List<Product> products = new ArrayList<>();
        JsonArray skusArray = skus.getAsJsonArray();
        Gson gson = new Gson();

        // Products keep the array order, and an empty skus array gives an empty list.
        for (int i = 0; i < skusArray.size(); i++) {
            Product sku = gson.fromJson(skusArray.get(i), Product.class);
            products.add(sku);
        }

        return products;
    }
}
