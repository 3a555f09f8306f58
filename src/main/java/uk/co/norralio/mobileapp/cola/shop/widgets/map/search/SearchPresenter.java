/*
 * Draws the chosen gazetteer search result on the map and moves the camera to it. It does this as
 * the listener that the search view calls when a result is selected or the search is cleared. The
 * constructor registers itself with the view. init then sets up the view and, if the view still
 * remembers a previous selection, redraws it at once or after one retry 500 ms later. The marker
 * and bounding-box polygon it draws are kept in two fields, so each new selection or clear removes
 * the previous drawing first.
 */
package uk.co.norralio.mobileapp.cola.shop.widgets.map.search;

import android.os.Handler;
import android.util.Log;

import uk.co.norralio.android.maps.BitmapDescriptorFactory;
import uk.co.norralio.android.maps.GridPoint;
import uk.co.norralio.android.maps.Marker;
import uk.co.norralio.android.maps.MarkerOptions;
import uk.co.norralio.android.maps.Polygon;
import uk.co.norralio.android.maps.PolygonOptions;
import uk.co.norralio.mobileapp.cola.R;
import uk.co.norralio.mobileapp.cola.shop.warehouse.gazetteer.GazetteerResult;
import uk.co.norralio.mobileapp.cola.shop.warehouse.gis.BoundingBox;
import uk.co.norralio.mobileapp.cola.shop.widgets.map.simplemap.SimpleMapView;

public class SearchPresenter implements SearchView.SearchViewListener {
    /**
     * Compared with the shorter side of a result's bounding box. A 300 by 2000 box gives 300,
     * which is under 500, so a marker is drawn as well as the outline. An 800 by 2000 box gets
     * only the outline.
     */
    private static final long BOUNDING_BOX_SIZE_WHERE_ADDITIONAL_MARKER_IS_UNNECESSARY = 500;
    /**
     * Passed to moveTo together with the bounding box when zooming to an area result.
     */
    private static final float BOUNDING_BOX_ZOOM_EXPANSION = 0.1f;
    /**
     * Zoom passed to moveTo for results that have no bounding box and are shown as a single
     * marker.
     */
    private static final float DEFAULT_POINT_ZOOM = 10;
    /**
     * Used as both the stroke and the fill colour of the bounding-box outline.
     */
    private static final int BOUNDING_BOX_COLOR = 0x323a3a3a;
    private final SimpleMapView mMapView;
    private final SearchView mSearchView;

    /**
     * Null whenever nothing is drawn; set by setSearchMarker and reset by clearSearchMarker, as is
     * the polygon below.
     */
    private Marker mSearchMarker;
    private Polygon mSearchPolygon;

    public SearchPresenter(SearchView searchView, SimpleMapView mapView) {
        this.mMapView = mapView;
        this.mSearchView = searchView;
        this.mSearchView.setSearchViewListener(this);
    }

    public void init() {
        mSearchView.setUp();

        // Show the location that was previously selected in search
        final GazetteerResult lastGazetteerResult = mSearchView.getLastSelectedGazetteerResult();
        if (lastGazetteerResult != null) {
            // Show the result on the map if the map view is ready, otherwise
            // post a delayed runnable that will try once more.
            if (mMapView.isReady()) {
                onSearchResultSelected(lastGazetteerResult);
            } else {
                // The Handler binds to the calling thread's Looper, so the retry runs on that
                // thread. It is tried only once, after 500 ms, and then gives up with a log.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (mMapView.isReady()) {
                            onSearchResultSelected(lastGazetteerResult);
                        } else {
                            Log.e(SearchPresenter.class.getSimpleName(), "Giving up trying to paint search result");
                        }
                    }

                }, 500);
            }
        }
    }

    @Override
    public void onSearchResultSelected(GazetteerResult gazetteerResult) {
        clearSearchMarker();
        setSearchMarker(gazetteerResult);
    }

    @Override
    public void onSearchCleared() {
        clearSearchMarker();
    }

    /**
     * Clears first itself, so it can be called on its own without leaving an earlier marker or
     * outline on the map.
     */
    private void setSearchMarker(GazetteerResult gazetteerResult) {
        clearSearchMarker();

        final BoundingBox boundingBox = gazetteerResult.getBoundingBox();
        if (boundingBox == null) { // Some regions do not have a bounding box
            // associated
            mSearchMarker = mMapView.drawMarker(buildSearchResultMarker(gazetteerResult));

            // drawMarker can return null, and then there is no point to move to, so only an error
            // is logged.
            if (mSearchMarker != null) {
                mMapView.moveTo(mSearchMarker.getGridPoint(), true, DEFAULT_POINT_ZOOM);
            } else {
                Log.e(SearchPresenter.class.getSimpleName(), "cannot draw search marker");
            }
        } else {

            // Outline the bounding box and zoom to it
            final GridPoint gp1 = new GridPoint(boundingBox.getMinX(), boundingBox.getMinY()), gp2 = new GridPoint(boundingBox.getMinX(), boundingBox.getMaxY()), gp3 = new GridPoint(boundingBox.getMaxX(), boundingBox.getMaxY()), gp4 = new GridPoint(boundingBox.getMaxX(), boundingBox.getMinY());

            final double shorterSide = Math.min(boundingBox.getHeight(), boundingBox.getWidth());
            if (shorterSide < BOUNDING_BOX_SIZE_WHERE_ADDITIONAL_MARKER_IS_UNNECESSARY) {
                // Only draw the marker for small bounding boxes, but always
                // perform the zoom
                mSearchMarker = mMapView.drawMarker(buildSearchResultMarker(gazetteerResult));
            }

            // The corners are added in the order min/min, min/max, max/max, max/min, so the edges
            // trace the rectangle without crossing.
            mSearchPolygon = mMapView.drawPolygon(new PolygonOptions().add(gp1).add(gp2).add(gp3).add(gp4).strokeColor(BOUNDING_BOX_COLOR).strokeWidth(1).fillColor(BOUNDING_BOX_COLOR));

            // The camera moves for every bounding box, whether or not a marker was drawn for it.
            mMapView.moveTo(boundingBox, true, BOUNDING_BOX_ZOOM_EXPANSION);
        }
    }

    /**
     * Removes and nulls each drawn object, so calling it again, or with nothing drawn, does
     * nothing.
     */
    private void clearSearchMarker() {
        if (mSearchMarker != null) {
            mSearchMarker.remove();
            mSearchMarker = null;
        }

        if (mSearchPolygon != null) {
            mSearchPolygon.remove();
            mSearchPolygon = null;
        }
    }

    private MarkerOptions buildSearchResultMarker(GazetteerResult result) {
        // The marker is placed at the result's easting and northing, not at the centre of its
        // bounding box.
        GridPoint gridPoint = new GridPoint(result.getEasting(), result.getNorthing());
        return new MarkerOptions().gridPoint(gridPoint).icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_searchresultmarker));
    }

}
