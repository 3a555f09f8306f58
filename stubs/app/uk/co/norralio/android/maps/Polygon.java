// Stand-in for the map SDK's Polygon (uk.co.norralio.android.maps), which is not available.
package uk.co.norralio.android.maps;

/**
 * A polygon on the map, as returned by {@link OSMap#addPolygon}.
 */
public class Polygon {
    private final OSMap mMap;

    Polygon(OSMap map) {
        mMap = map;
    }

    /**
     * Takes the polygon off the map; removing it again does nothing.
     */
    public void remove() {
        mMap.mPolygons.remove(this);
    }
}
