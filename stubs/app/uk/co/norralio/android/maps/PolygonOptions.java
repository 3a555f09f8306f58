// Stand-in for the map SDK's PolygonOptions (uk.co.norralio.android.maps), which is not available.
package uk.co.norralio.android.maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Builder for a polygon: its ring of grid points (closed implicitly), colours (ARGB) and stroke
 * width in pixels.
 */
public class PolygonOptions {
    final List<GridPoint> mPoints = new ArrayList<>();
    int mStrokeColor;
    float mStrokeWidth;
    int mFillColor;

    public PolygonOptions add(GridPoint... points) {
        mPoints.addAll(Arrays.asList(points));
        return this;
    }

    public PolygonOptions strokeColor(int color) {
        mStrokeColor = color;
        return this;
    }

    public PolygonOptions strokeWidth(float width) {
        mStrokeWidth = width;
        return this;
    }

    public PolygonOptions fillColor(int color) {
        mFillColor = color;
        return this;
    }
}
