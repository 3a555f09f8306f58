package uk.co.norralio.mobileapp.cola.shop.trails;

import uk.co.norralio.mobileapp.cola.shop.warehouse.gis.Point;

/**
 * An interface describing an editor for creating trails.
 *
 */
public interface TrailEditor {

    /**
     * Add a new point to the trail
     * @param point the point to add
     */
    void addPoint(Point point);

    /**
     * Delete this trail completely
     */
    void delete();

    /**
     * Signal that this trail is now complete and can be considered in the database for display.
     */
    void finished();

    /**
     * @return True if a trail is currently being edited
     */
    boolean isEditing();

}
