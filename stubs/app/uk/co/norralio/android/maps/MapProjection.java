// Stand-in for the map SDK's MapProjection (uk.co.norralio.android.maps), which is not available:
// the conversion itself is done by proj4j.
package uk.co.norralio.android.maps;

import org.locationtech.proj4j.CRSFactory;
import org.locationtech.proj4j.CoordinateReferenceSystem;
import org.locationtech.proj4j.CoordinateTransform;
import org.locationtech.proj4j.CoordinateTransformFactory;
import org.locationtech.proj4j.ProjCoordinate;

/**
 * Converts between WGS84 latitude/longitude (EPSG:4326, degrees) and British National Grid
 * easting/northing (EPSG:27700, metres). Safe to use from any thread.
 */
public class MapProjection {
    private static final MapProjection DEFAULT = new MapProjection();

    private final CoordinateTransform mToGrid;
    private final CoordinateTransform mFromGrid;

    private MapProjection() {
        CRSFactory factory = new CRSFactory();
        CoordinateReferenceSystem wgs84 = factory.createFromName("EPSG:4326");
        CoordinateReferenceSystem grid = factory.createFromName("EPSG:27700");
        CoordinateTransformFactory transforms = new CoordinateTransformFactory();
        mToGrid = transforms.createTransform(wgs84, grid);
        mFromGrid = transforms.createTransform(grid, wgs84);
    }

    public static MapProjection getDefault() {
        return DEFAULT;
    }

    public synchronized GridPoint toGridPoint(double latitude, double longitude) {
        ProjCoordinate grid = mToGrid.transform(new ProjCoordinate(longitude, latitude), new ProjCoordinate());
        return new GridPoint(grid.x, grid.y);
    }

    /**
     * Puts the latitude of the grid point in latLong[0] and its longitude in latLong[1].
     */
    public synchronized void fromGridPoint(GridPoint gridPoint, double[] latLong) {
        ProjCoordinate wgs84 = mFromGrid.transform(new ProjCoordinate(gridPoint.x, gridPoint.y), new ProjCoordinate());
        latLong[0] = wgs84.y;
        latLong[1] = wgs84.x;
    }
}
