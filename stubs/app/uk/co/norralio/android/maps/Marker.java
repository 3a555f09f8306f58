// Stand-in for the map SDK's Marker (uk.co.norralio.android.maps), which is not available.
package uk.co.norralio.android.maps;

/**
 * A marker on the map, as returned by {@link OSMap#addMarker}.
 */
public class Marker {
    private final OSMap mMap;
    final MarkerOptions mOptions;

    Marker(OSMap map, MarkerOptions options) {
        mMap = map;
        mOptions = options;
    }

    public GridPoint getGridPoint() {
        return mOptions.mGridPoint;
    }

    /**
     * Takes the marker off the map; removing it again does nothing.
     */
    public void remove() {
        mMap.mMarkers.remove(this);
    }
}
