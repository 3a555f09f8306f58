// Stand-in for the map SDK's Circle (uk.co.norralio.android.maps), which is not available.
package uk.co.norralio.android.maps;

/**
 * A circle on the map, as returned by {@link OSMap#addCircle}.
 */
public class Circle {
    private final OSMap mMap;

    Circle(OSMap map) {
        mMap = map;
    }

    /**
     * Takes the circle off the map; removing it again does nothing.
     */
    public void remove() {
        mMap.mCircles.remove(this);
    }
}
