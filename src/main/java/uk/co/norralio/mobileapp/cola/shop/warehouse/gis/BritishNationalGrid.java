package uk.co.norralio.mobileapp.cola.shop.warehouse.gis;

/**
 * This is not a calculation class for deriving BNG grid references.
 */
public class BritishNationalGrid {

    /**
     * Helper class for either checking if a given lat lon is within Great Britain
     * or getting the extent of Great Britain.
     */
    public static class Extent {
        public static final double MAX_LAT = 61.4645902176;
        public static final double MIN_LAT =  49.766807227;

        public static final double MAX_LON = 3.63202114501;
        public static final double MIN_LON = -7.55716018087;

        /**
         * Bounds are exclusive, so a point lying exactly on a limit counts as outside; latitude
         * and longitude are in degrees.
         */
        public static boolean within(double lat, double lon) {
            return    lat > MIN_LAT && lat < MAX_LAT
                   && lon > MIN_LON && lon < MAX_LON;
        }
    }
}
