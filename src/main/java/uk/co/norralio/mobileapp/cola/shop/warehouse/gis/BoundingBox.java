package uk.co.norralio.mobileapp.cola.shop.warehouse.gis;

import java.io.Serializable;

/**
 * A bounding box is the rectangle from a minimum to a maximum easting (x) and northing (y), in
 * map units. A box may have no width or height.
 */
public class BoundingBox implements Serializable {
    private static final long serialVersionUID = 1L;

    private final double mMinX;
    private final double mMinY;
    private final double mMaxX;
    private final double mMaxY;

    public BoundingBox(double minX, double minY, double maxX, double maxY) {
        mMinX = minX;
        mMinY = minY;
        mMaxX = maxX;
        mMaxY = maxY;
    }

    /**
     * True when the values make a box with some width and some height; note the maximums come
     * first. All zeros, as a row without a box reads, is not valid.
     */
    public static boolean isValidBoundingBox(double maxX, double maxY, double minX, double minY) {
        // Strict comparison, so a box of no width or height fails: minX = maxX = 5 is not valid,
        // though the constructor accepts it.
        return maxX > minX && maxY > minY;
    }

    public double getMinX() {
        return mMinX;
    }

    public double getMinY() {
        return mMinY;
    }

    public double getMaxX() {
        return mMaxX;
    }

    public double getMaxY() {
        return mMaxY;
    }

    public double getWidth() {
        // The constructor does not order its arguments, so minX 10 and maxX 4 gives a width of -6.
        return mMaxX - mMinX;
    }

    public double getHeight() {
        return mMaxY - mMinY;
    }

    /**
     * True when the boxes overlap or one holds the other; boxes that only touch at an edge
     * intersect too.
     */
    public boolean intersects(BoundingBox other) {
        // Inclusive comparisons: (0,0,10,10) and (10,0,20,10) share only x = 10 and still
        // intersect.
        return mMinX <= other.mMaxX && mMaxX >= other.mMinX
                && mMinY <= other.mMaxY && mMaxY >= other.mMinY;
    }

    /**
     * Made from the coordinates only, so boxes with the same coordinates give the same text; it
     * serves as the id of a box.
     */
    @Override
    public String toString() {
        // Changing this text changes the id of every box.
        return "BoundingBox[minX=" + mMinX + ", minY=" + mMinY + ", maxX=" + mMaxX + ", maxY=" + mMaxY + "]";
    }
}
