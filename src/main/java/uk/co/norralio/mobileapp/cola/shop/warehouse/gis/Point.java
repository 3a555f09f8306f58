/*
 * Holds an immutable pair of double coordinates, x and y, fixed by the constructor and read
 * through the two getters.
 */
package uk.co.norralio.mobileapp.cola.shop.warehouse.gis;

/**
 * A point is a dimensionless value
 */
public class Point {
    private final double mX;
    private final double mY;

    public Point(double x, double y) {
        mX = x;
        mY = y;
    }

    public double getX() {
        return mX;
    }

    public double getY() {
        return mY;
    }
}
