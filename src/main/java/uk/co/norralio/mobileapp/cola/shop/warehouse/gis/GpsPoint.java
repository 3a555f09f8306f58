package uk.co.norralio.mobileapp.cola.shop.warehouse.gis;

import uk.co.norralio.android.maps.GridPoint;
import uk.co.norralio.android.maps.MapProjection;

/**
 * A point from a GPS fix or a GPX file. Latitude and longitude are WGS84 degrees; x and y are
 * their British National Grid easting and northing in metres.
 */
public class GpsPoint extends Point {
    private final double mLatitude;
    private final double mLongitude;
    private final double mAltitude;
    private final long mTime;
    private final String mName;
    private final String mDescription;

    /**
     * A point with no name or description. Altitude is in metres and time in milliseconds since
     * the epoch; 0 means missing for both.
     */
    public GpsPoint(double latitude, double longitude, double altitude, long time) {
        this(latitude, longitude, altitude, time, null, null);
    }

    public GpsPoint(double latitude, double longitude, double altitude, long time, String name, String description) {
        // x and y are projected once, here, with the projection that is the default at
        // construction.
        this(MapProjection.getDefault().toGridPoint(latitude, longitude), latitude, longitude, altitude, time, name, description);
    }

    /**
     * super() must come first, so the grid point arrives as an argument; one projection result
     * gives both x and y.
     */
    private GpsPoint(GridPoint gridPoint, double latitude, double longitude, double altitude, long time, String name, String description) {
        super(gridPoint.x, gridPoint.y);
        mLatitude = latitude;
        mLongitude = longitude;
        mAltitude = altitude;
        mTime = time;
        mName = name;
        mDescription = description;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    public double getAltitude() {
        return mAltitude;
    }

    public long getTime() {
        return mTime;
    }

    public String getName() {
        return mName;
    }

    public String getDescription() {
        return mDescription;
    }

    /**
     * An altitude of 0 counts as missing, as GPS fixes and GPX files without one give 0.
     */
    public boolean hasAltitude() {
        // A real altitude of exactly 0 metres also reads as missing.
        return mAltitude != 0;
    }

    /**
     * A time of 0 counts as missing.
     */
    public boolean hasTime() {
        // A time of exactly the epoch also reads as missing.
        return mTime != 0;
    }

    public boolean hasName() {
        return mName != null;
    }

    public boolean hasDescription() {
        return mDescription != null;
    }
}
