/*
 * Callbacks for map events: zoom and visible-area changes after camera moves, marker taps, and
 * plain and long map clicks, each given the value involved.
 */
package uk.co.norralio.mobileapp.cola.shop.widgets.map.simplemap;

import uk.co.norralio.android.maps.GridPoint;
import uk.co.norralio.android.maps.Marker;
import uk.co.norralio.mobileapp.cola.shop.warehouse.gis.BoundingBox;

public interface MapViewListener {

    void onZoomChange(float newZoomLevel);

    void onBoundsChange(BoundingBox newBoundingBox);

    void onMarkerSelected(Marker marker);

    void onMapClick(GridPoint gridPoint);

    void onMapLongClick(GridPoint gridPoint);

}
