package uk.co.norralio.mobileapp.cola.shop.warehouse.gis;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import uk.co.norralio.android.maps.GridPoint;

/**
 * A multipoint is an array or list of points, usually these will be consecutive and can be
 * handled by algorithms
 */
public class Multipoint {
    private final List<GridPoint> mPoints;

    public Multipoint() {
        mPoints = new ArrayList<>();
    }

    /**
     * The given list is kept as is, not copied, so later changes to it are seen here and addPoint
     * writes into it.
     */
    public Multipoint(List<GridPoint> mPoints) {
        this.mPoints = mPoints;
    }

    public void addPoint(GridPoint gridPoint) {
        mPoints.add(gridPoint);
    }

    /**
     * Returns null when there are fewer than two points.
     */
    public BoundingBox getBoundingBox() {
        // A single point gives no extent, so the box needs at least two points.
        if (mPoints.size() <= 1) {
            return null;
        }

        List<Double> eastings = new ArrayList<>();
        List<Double> northings = new ArrayList<>();
        for (GridPoint p : mPoints) {
            eastings.add(p.x);
            northings.add(p.y);
        }

        // Longs truncate toward zero, so the minimums round down; the maximums round up, so a max
        // of 100.2 becomes 101 and the box still holds the outermost point.
        long minEasting = Collections.min(eastings).longValue();
        long minNorthing = Collections.min(northings).longValue();

        long maxEasting = (long) Math.ceil(Collections.max(eastings));
        long maxNorthing = (long) Math.ceil(Collections.max(northings));

        return new BoundingBox(minEasting, minNorthing, maxEasting, maxNorthing);
    }

    public List<GridPoint> getPoints() {
        return mPoints;
    }
}
