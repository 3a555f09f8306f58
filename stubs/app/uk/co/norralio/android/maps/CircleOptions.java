// Stand-in for the map SDK's CircleOptions (uk.co.norralio.android.maps), which is not available.
package uk.co.norralio.android.maps;

/**
 * Builder for a circle: centre, radius in metres, colours (ARGB) and stroke width in pixels.
 */
public class CircleOptions {
    GridPoint mCenter;
    float mRadius;
    int mFillColor;
    int mStrokeColor;
    float mStrokeWidth;

    public CircleOptions center(GridPoint center) {
        mCenter = center;
        return this;
    }

    public CircleOptions radius(float radius) {
        mRadius = radius;
        return this;
    }

    public CircleOptions fillColor(int color) {
        mFillColor = color;
        return this;
    }

    public CircleOptions strokeColor(int color) {
        mStrokeColor = color;
        return this;
    }

    public CircleOptions strokeWidth(float width) {
        mStrokeWidth = width;
        return this;
    }
}
