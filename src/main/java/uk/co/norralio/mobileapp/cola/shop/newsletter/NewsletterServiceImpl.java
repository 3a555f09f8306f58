/*
 * Subscribes an email address by sending it as a URL-encoded form field in an HTTP POST to a fixed
 * endpoint. It returns true only when the server answers 200. Network and encoding failures are
 * logged and give false instead of propagating. The output stream and the connection are released
 * in the finally block however the request ends.
 */
package uk.co.norralio.mobileapp.cola.shop.newsletter;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import uk.co.norralio.mobileapp.cola.shop.utils.logging.DebugLogger;

public class NewsletterServiceImpl implements NewsletterService {
    private static final String CLASS_TAG = NewsletterServiceImpl.class.getSimpleName();

    private final static String EMAIL = "email";
    private final static String URL_TO_POST_TO = "https://www.mapshop.example/shop/newsletter/subscriber/new/?___SID=U";

    @Override
    public boolean subscribe(String emailAddress) {

        OutputStream out = null;
        HttpURLConnection connection = null;

        boolean subscribeWasSuccessful = false;

        try {

            // Builds a single form field, email=<encoded address>, with both the name and the
            // value percent-encoded as UTF-8.
            String formBody = URLEncoder.encode(EMAIL, "UTF-8")
                    + "=" + URLEncoder.encode(emailAddress, "UTF-8");

            URL url = new URL(URL_TO_POST_TO);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // Both length settings and the write below call formBody.getBytes() with the default
            // charset, so the declared length matches the bytes actually sent; fixed-length mode
            // fails the request if they differ.
            connection.setRequestProperty("Content-Length", String.valueOf(formBody.getBytes().length));
            connection.setFixedLengthStreamingMode(formBody.getBytes().length);

            out = new BufferedOutputStream(connection.getOutputStream());
            out.write(formBody.getBytes());
            out.flush();

            // Reading the response code completes the request and can block for up to the
            // 15-second read timeout. Any status other than 200, including 201 or 204, leaves the
            // result false.
            int returnCode = connection.getResponseCode();
            DebugLogger.debug(CLASS_TAG, "returnCode = " + returnCode);
            if(returnCode == HttpURLConnection.HTTP_OK) {
                subscribeWasSuccessful = true;
            }
            connection.disconnect();

        } catch (IOException e) {
            DebugLogger.error(CLASS_TAG, "error posting to url with msg = " + e.getMessage());
        } finally {
            // Runs on success as well, so the connection gets a second disconnect after the one in
            // the try block.
            try {
                if (out != null) {
                    out.close();
                }
                if (connection != null) {
                    connection.disconnect();
                }
            } catch (IOException e) {
                DebugLogger.error(CLASS_TAG, "error closing writer and reader when posting to url with msg = " + e.getMessage());
            }
        }
        return subscribeWasSuccessful;
    }

}
