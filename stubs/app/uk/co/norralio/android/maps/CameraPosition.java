// Stand-in for the map SDK's CameraPosition (uk.co.norralio.android.maps), which is not available.
package uk.co.norralio.android.maps;

/**
 * Where the map looks: the grid point at the centre of the view and the zoom in map units
 * (metres) per screen pixel.
 */
public class CameraPosition {
    public final GridPoint target;
    public final float zoom;

    public CameraPosition(GridPoint target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
