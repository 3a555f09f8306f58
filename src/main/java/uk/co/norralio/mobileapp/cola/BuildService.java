package uk.co.norralio.mobileapp.cola;

import uk.co.norralio.mobileapp.cola.di.Module;

/**
 * Describes the build the app runs as: its flavour and whether it is a developer build.
 */
public final class BuildService {

    /**
     * The store flavour of this build; it takes its in-app purchases from Google Play.
     */
    private static final String FLAVOR = "gplay";

    /**
     * The flavour string of the Amazon Kindle build; isKindle compares FLAVOR with it.
     */
    private static final String KINDLE_FLAVOR = "amazon";

    private BuildService() {
    }

    /**
     * @return true when developer mode is turned on in {@link Module#DEVELOPER_MODE}
     */
    public static boolean isDeveloperVersion() {
        return Module.DEVELOPER_MODE;
    }

    /**
     * @return true for the Amazon Kindle flavour
     */
    public static boolean isKindle() {
        // With FLAVOR set to "gplay", this is false for this build.
        return KINDLE_FLAVOR.equals(FLAVOR);
    }

    public static String getFlavor() {
        return FLAVOR;
    }
}
