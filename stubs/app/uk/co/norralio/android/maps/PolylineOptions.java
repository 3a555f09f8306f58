// Stand-in for the map SDK's PolylineOptions (uk.co.norralio.android.maps), which is not
// available.
package uk.co.norralio.android.maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Builder for a line through grid points, with its colour (ARGB) and width in pixels.
 */
public class PolylineOptions {
    final List<GridPoint> mPoints = new ArrayList<>();
    int mColor;
    float mWidth;

    public PolylineOptions add(GridPoint... points) {
        mPoints.addAll(Arrays.asList(points));
        return this;
    }

    public PolylineOptions color(int color) {
        mColor = color;
        return this;
    }

    public PolylineOptions width(float width) {
        mWidth = width;
        return this;
    }
}
