// Stand-in for the map SDK's Polyline (uk.co.norralio.android.maps), which is not available.
package uk.co.norralio.android.maps;

import java.util.List;

/**
 * A line on the map, as returned by {@link OSMap#addPolyline}.
 */
public class Polyline {
    private final OSMap mMap;
    private final PolylineOptions mOptions;

    Polyline(OSMap map, PolylineOptions options) {
        mMap = map;
        mOptions = options;
    }

    public List<GridPoint> getPoints() {
        return mOptions.mPoints;
    }

    /**
     * Takes the line off the map; removing it again does nothing.
     */
    public void remove() {
        mMap.mPolylines.remove(this);
    }
}
