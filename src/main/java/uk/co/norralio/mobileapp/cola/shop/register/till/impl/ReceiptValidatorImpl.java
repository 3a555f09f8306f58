/*
 * Turns a purchase receipt into a download URL. The receipt's JSON, its signature and a fixed app
 * version are posted as form pairs through the injected NetworkService to a receipt-checking
 * endpoint. The first map package's URL is then read from the JSON reply. A null receipt, a null
 * reply, a reply that fails to parse or a root that is not a JSON object all give null.
 */
package uk.co.norralio.mobileapp.cola.shop.register.till.impl;

import android.util.Log;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import uk.co.norralio.mobileapp.cola.shop.register.till.Receipt;
import uk.co.norralio.mobileapp.cola.shop.register.till.ReceiptValidator;
import uk.co.norralio.mobileapp.cola.shop.utils.network.NetworkService;

public class ReceiptValidatorImpl implements ReceiptValidator {

    private final NetworkService mNetworkService;

    @Inject
    public ReceiptValidatorImpl(NetworkService networkService) {
        mNetworkService = networkService;
    }

    @Override
    public String getUrlForReceipt(Receipt receipt) {

        if (receipt == null) {
            return null;
        }

        // Capacity matches the three pairs added below.
        final List<NameValuePair> params = new ArrayList<>(3);
        params.add(new BasicNameValuePair("receipt", receipt.getJson()));
        params.add(new BasicNameValuePair("signature", receipt.getSignature()));
        final String appVersion = "1.0";
        params.add(new BasicNameValuePair("appVersion", appVersion));

        final String receiptCheckerUrl = "https://receipts.example/mobile/downloadmap/gplay/receipt";
        final String rawJson = mNetworkService.post(params, receiptCheckerUrl);

        return rawJson == null ? null : getUrlFromJson(rawJson);
    }

    private String getUrlFromJson(String json) {
        final JsonParser parser = new JsonParser();
        final JsonElement rootElement;
        try {
            rootElement = parser.parse(json);
        } catch (JsonSyntaxException e) {
            // The whole reply body is logged with the exception, so the rejected text can be
            // inspected.
            Log.e(ReceiptValidatorImpl.class.getSimpleName(),
                    "Error parsing URL from json containing: " + json, e);
            return null;
        }

        // Only mapPackages[0].url is read, and any later packages are ignored. Only
        // JsonSyntaxException is caught above, so a reply object that lacks these members or has
        // an empty array throws out of this method to the caller.
        if (rootElement.isJsonObject()) {
            return rootElement.getAsJsonObject()
                    .get("mapPackages")
                    .getAsJsonArray()
                    .get(0)
                    .getAsJsonObject()
                    .get("url")
                    .getAsString();
        }

        return null;
    }

}
