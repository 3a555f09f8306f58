/*
 * Constants shared across the app: a content provider authority, an app version string and a
 * receipt endpoint URL.
 */
package uk.co.norralio.mobileapp.cola.shop;

public final class Configuration {

    public static final String CONTENT_PROVIDER_AUTHORITY = "uk.co.norralio.mobileapp.cola";
    public static final String APP_VERSION = "1.0";
    public static final String RVS_END_POINT = "https://shop.example/mobile/downloadmap/gplay/receipt";

}
