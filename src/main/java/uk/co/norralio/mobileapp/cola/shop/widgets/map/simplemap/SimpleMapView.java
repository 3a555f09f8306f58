/*
 * Operations a screen needs from a map: a readiness check, clearing and drawing markers and
 * shapes, camera moves to a box or a point, and registration of one MapViewListener for map
 * events.
 */
package uk.co.norralio.mobileapp.cola.shop.widgets.map.simplemap;

import uk.co.norralio.android.maps.Circle;
import uk.co.norralio.android.maps.CircleOptions;
import uk.co.norralio.android.maps.GridPoint;
import uk.co.norralio.android.maps.Marker;
import uk.co.norralio.android.maps.MarkerOptions;
import uk.co.norralio.android.maps.Polygon;
import uk.co.norralio.android.maps.PolygonOptions;
import uk.co.norralio.android.maps.Polyline;
import uk.co.norralio.android.maps.PolylineOptions;
import uk.co.norralio.mobileapp.cola.shop.warehouse.gis.BoundingBox;

/**
 * The intro to any map view in the application.
 */
public interface SimpleMapView {

    boolean isReady();

    void clearMap();

    Marker drawMarker(MarkerOptions markerOptions);

    void moveTo(BoundingBox bBox, boolean animate);

    /**
     * pad widens the box before the move; SimpleMapFragment takes it as a proportion of the box's
     * shorter side.
     */
    void moveTo(BoundingBox bBox, boolean animate, float pad);

    void moveTo(GridPoint gridPoint, boolean animate);

    void moveTo(GridPoint gridPoint, boolean animate, float zoomLevel);

    void setMapViewListener(MapViewListener listener);

    Polygon drawPolygon(PolygonOptions polygonOptions);

    Polyline drawPolyline(PolylineOptions polylineOptions);

    Circle drawCircle(CircleOptions circleOptions);

}
