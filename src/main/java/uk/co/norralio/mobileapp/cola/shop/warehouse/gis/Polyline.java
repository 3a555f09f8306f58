/*
 * Groups Multipoint paths into one shape and derives a single bounding box that covers them all.
 * getBoundingBox asks each path for its own box, skips paths that give null because they have
 * fewer than two points, and pools the box edges. It then takes the overall minimum and maximum on
 * each axis.
 */
package uk.co.norralio.mobileapp.cola.shop.warehouse.gis;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A polyline is a series of paths forming a single polygon shape
 */
public class Polyline {
    private final List<Multipoint> mPaths;

    public Polyline() {
        mPaths = new ArrayList<>();
    }

    /**
     * The given list is stored without copying, so addPath and the caller both change the same
     * list.
     */
    public Polyline(List<Multipoint> mPaths) {
        this.mPaths = mPaths;
    }

    /**
     * Returns null when no path has a bounding box.
     */
    public BoundingBox getBoundingBox() {
        List<Double> eastings = new ArrayList<>();
        List<Double> northings = new ArrayList<>();
        for (Multipoint m : mPaths) {
            BoundingBox b = m.getBoundingBox();
            if (b == null) {
                continue;
            }

            eastings.add(b.getMinX());
            eastings.add(b.getMaxX());

            northings.add(b.getMinY());
            northings.add(b.getMaxY());
        }

        // An empty path list, or one where every path has fewer than two points, leaves nothing to
        // measure.
        if (eastings.size() == 0) {
            return null;
        }

        // Each box adds its min and max edge to each list, so the extremes come out the same:
        // boxes spanning x 0..10 and x 3..8 give x 0..10.
        double minEasting  = Collections.min(eastings);
        double minNorthing = Collections.min(northings);
        double maxEasting  = Collections.max(eastings);
        double maxNorthing = Collections.max(northings);

        return new BoundingBox(minEasting,minNorthing,maxEasting,maxNorthing);
    }

    public List<Multipoint> getPaths() {
        return mPaths;
    }

    public void addPath(Multipoint multipoint) {
        mPaths.add(multipoint);
    }
}
