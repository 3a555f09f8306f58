/*
 * A map fragment that shows a fixed set of map product layers, draws shapes and markers on
 * request, and moves the camera to points or bounding boxes. The map service is injected in
 * onCreate and used at view creation to set up tile loading; tiles are unloaded when the view is
 * destroyed. Map clicks, marker taps and camera changes go into this class's own MapViewListener
 * methods. Those pass each event on to the single listener registered through setMapViewListener.
 * Zoom is treated as map units per pixel, so boxes and camera positions are converted using the
 * view's size in pixels.
 */
package uk.co.norralio.mobileapp.cola.shop.widgets.map.simplemap;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import javax.inject.Inject;

import roboguice.RoboGuice;

import uk.co.norralio.android.maps.CameraPosition;
import uk.co.norralio.android.maps.Circle;
import uk.co.norralio.android.maps.CircleOptions;
import uk.co.norralio.android.maps.GridPoint;
import uk.co.norralio.android.maps.MapFragment;
import uk.co.norralio.android.maps.Marker;
import uk.co.norralio.android.maps.MarkerOptions;
import uk.co.norralio.android.maps.OSMap;
import uk.co.norralio.android.maps.OSMapOptions;
import uk.co.norralio.android.maps.Polygon;
import uk.co.norralio.android.maps.PolygonOptions;
import uk.co.norralio.android.maps.Polyline;
import uk.co.norralio.android.maps.PolylineOptions;
import uk.co.norralio.mobileapp.cola.shop.warehouse.gis.BoundingBox;
import uk.co.norralio.mobileapp.cola.shop.warehouse.maps.MapService;
import uk.co.norralio.mobileapp.cola.shop.widgets.map.simplemap.logic.Position;
import uk.co.norralio.mobileapp.cola.shop.widgets.map.simplemap.logic.Tiles;

/**
 * The simplest of maps
 */
public class SimpleMapFragment extends MapFragment implements SimpleMapView, MapViewListener {

    /**
     * Smallest zoom that fitting a bounding box may produce: a box 10 units wide on a 1000-pixel
     * view would give 0.01 and is raised to 0.02.
     */
    public static final float MIN_ZOOM_LEVEL = 0.02f;

    /**
     * Milliseconds between retries of a bounding-box move made before layout.
     */
    private static final long VIEW_NOT_READY_DELAY = 200;

    private static final String[] MAP_LAYERS = {"CS00", "CS02", "CS04", "CS05", "50K-660DPI", "25K-660DPI"};

    private Position mPosition;

    @Inject
    private MapService mMapService;

    private Tiles mTiles;

    private MapViewListener mListener;

    public SimpleMapFragment() {
        super(new OSMapOptions());
        // Every instance requests the same layer list through the inherited options.
        mOptions.products(MAP_LAYERS);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Members are injected here, before onCreateView runs init, which hands mMapService to
        // Tiles.
        super.onCreate(savedInstanceState);
        // get roboguice to inject our expected objects
        RoboGuice.getInjector(getActivity()).injectMembersWithoutViews(this);
    }

    @Override
    public boolean isReady() {
        // Ready only between onResume and onPause.
        return isResumed();
    }

    @Override
    public void clearMap() {
        getMap().clear();
    }

    @Override
    public Marker drawMarker(MarkerOptions markerOptions) {
        return getMap().addMarker(markerOptions);
    }

    @Override
    public void moveTo(BoundingBox bBox, boolean animate) {
        // positionFromBounds reads the view's size, so this must be called after onCreateView; the
        // Handler posts to the looper of the calling thread.
        final CameraPosition positionFromBounds = positionFromBounds(bBox);
        if (positionFromBounds == null) {
            Log.d(SimpleMapFragment.class.getSimpleName(), "Call to moveTo() too early, delaying a retry");
            // Width or height is still zero before layout, so the move is posted again every 200
            // ms until it works; there is no retry limit. Once the view is destroyed (the user left
            // the screen) the move is dropped.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getView() != null) {
                        moveTo(bBox, animate);
                    }
                }
            }, VIEW_NOT_READY_DELAY);
        } else {
            moveTo(positionFromBounds, animate);
        }
    }

    @Override
    public void moveTo(BoundingBox bBox, boolean animate, float pad) {
        // pad is a proportion of the shorter side; see getPaddedBoundingBox.
        moveTo(getPaddedBoundingBox(bBox, pad), animate);
    }

    @Override
    public void moveTo(GridPoint gridPoint, boolean animate) {
        // Keeps the current zoom, which needs init to have created mPosition.
        moveTo(gridPoint, animate, mPosition.getPosition().zoom);
    }

    @Override
    public void moveTo(GridPoint gridPoint, boolean animate, float zoomLevel) {
        moveTo(new CameraPosition(gridPoint, zoomLevel), animate);
    }

    @Override
    public void setMapViewListener(MapViewListener mapViewListener) {
        // Only one listener is held; a later call replaces it, and null stops forwarding.
        mListener = mapViewListener;
    }

    @Override
    public Polygon drawPolygon(PolygonOptions polygonOptions) {
        return getMap().addPolygon(polygonOptions);
    }

    @Override
    public Polyline drawPolyline(PolylineOptions polylineOptions) {
        return getMap().addPolyline(polylineOptions);
    }

    @Override
    public Circle drawCircle(CircleOptions circleOptions) {
        return getMap().addCircle(circleOptions);
    }

    @Override
    public void onBoundsChange(BoundingBox newBoundingBox) {
        // Each of these forwarding methods drops the event when no listener is set.
        if (mListener != null) {
            mListener.onBoundsChange(newBoundingBox);
        }
    }

    @Override
    public void onMarkerSelected(Marker marker) {
        if (mListener != null) {
            mListener.onMarkerSelected(marker);
        }
    }

    @Override
    public void onMapClick(GridPoint gridPoint) {
        if (mListener != null) {
            mListener.onMapClick(gridPoint);
        }
    }

    @Override
    public void onMapLongClick(GridPoint gridPoint) {
        if (mListener != null) {
            mListener.onMapLongClick(gridPoint);
        }
    }

    @Override
    public void onZoomChange(float newZoomLevel) {
        if (mListener != null) {
            mListener.onZoomChange(newZoomLevel);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        View view = super.onCreateView(layoutInflater, viewGroup, savedInstanceState);
        // init runs on every view creation, so a recreated view gets a new Position, Tiles and set
        // of map listeners.
        init();
        return view;
    }

    @Override
    public void onDestroyView() {
        // Pairs with the load in init and is done before the view is torn down.
        mTiles.unload();
        super.onDestroyView();
    }

    private void init() {
        final OSMap map = getMap();

        // Position holds the camera position used for the initial move and is updated on every
        // camera change.
        mPosition = new Position(getActivity());
        mTiles = new Tiles(map, getActivity(), mMapService);

        mTiles.load();

        map.setOnMapClickListener(new OSMap.OnMapClickListener() {
            @Override
            public boolean onMapClick(GridPoint gridPoint) {
                SimpleMapFragment.this.onMapClick(gridPoint);
                // return true to mark the event as handled
                return true;
            }
        });

        map.setOnMarkerClickListener(new OSMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                SimpleMapFragment.this.onMarkerSelected(marker);
                // return true to mark the event as handled
                return true;
            }
        });

        map.setOnMapLongClickListener(new OSMap.OnMapLongClickListener() {
            @Override
            public void onMapLongClick(GridPoint gridPoint) {
                SimpleMapFragment.this.onMapLongClick(gridPoint);
            }
        });

        map.setOnCameraChangeListener(new OSMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {
                // The stored position is updated first so zoom and bounds below come from the new
                // camera; bounds are skipped when there is no view, since getBoundingBox needs its
                // size.
                mPosition.updatePosition(cameraPosition);
                onZoomChange(mPosition.getPosition().zoom);
                if (getView() != null) {
                    onBoundsChange(getBoundingBox());
                }
            }
        });

        // The initial move uses the private camera-position overload, which needs no layout,
        // unlike a bounding-box move.
        moveTo(mPosition.getPosition(), false);
    }

    /**
     * Example: a 1000 by 500 pixel view at zoom 2 centred on (5000, 3000) gives half-sizes 1000
     * and 500, so the box spans x 4000 to 6000 and y 2500 to 3500.
     */
    private BoundingBox getBoundingBox() {
        int width = getView().getWidth();
        int height = getView().getHeight();
        float zoom = mPosition.getPosition().zoom;
        GridPoint centre = mPosition.getPosition().target;

        // Approximately half the map width and height in map units
        double halfWidth = width * zoom / 2;
        double halfHeight = height * zoom / 2;

        // Return a rectangle centered on the display centre, offset by the display width and height
        long minX = Math.round(centre.x - halfWidth);
        long maxX = Math.round(centre.x + halfWidth);
        long minY = Math.round(centre.y - halfHeight);
        long maxY = Math.round(centre.y + halfHeight);

        return new BoundingBox(minX, minY, maxX, maxY);
    }

    private BoundingBox getPaddedBoundingBox(BoundingBox fullBB, float proportion) {
        // The same pad is added on all four sides, sized from the shorter side: a box 1000 by 400
        // with proportion 0.1 gets pad 40 and grows to 1080 by 480.
        double d = Math.min(fullBB.getMaxX() - fullBB.getMinX(), fullBB.getMaxY() - fullBB.getMinY());
        double pad = d * proportion;
        return new BoundingBox(
                fullBB.getMinX() - pad,
                fullBB.getMinY() - pad,
                fullBB.getMaxX() + pad,
                fullBB.getMaxY() + pad
        );
    }

    private void moveTo(CameraPosition cameraPosition, boolean animated) {
        getMap().moveCamera(cameraPosition, animated);
    }

    private CameraPosition positionFromBounds(BoundingBox bBox) {
        final View view = getView();
        final int width = view.getWidth();
        final int height = view.getHeight();

        // the view has not been laid out yet
        if (width == 0 || height == 0) {
            // Null tells moveTo to retry later.
            return null;
        }

        float zoomLevel = zoomFromBounds(width, height, bBox);
        // The camera target is the box's midpoint, so x from 0 to 1000 gives 500.
        double newX = bBox.getMinX() + (bBox.getMaxX() - bBox.getMinX()) / 2.0;
        double newY = bBox.getMinY() + (bBox.getMaxY() - bBox.getMinY()) / 2.0;

        return new CameraPosition(new GridPoint(newX, newY), zoomLevel);
    }

    private float zoomFromBounds(int widthPixels, int heightPixels, BoundingBox bBox) {
        // The larger of the two per-axis units-per-pixel values wins so the whole box fits: 2000
        // by 1000 units on 1000 by 800 pixels gives 2.0 and 1.25, so 2.0.
        float zoomLevelY = (float) (bBox.getMaxY() - bBox.getMinY()) / (float) heightPixels;
        float zoomLevelX = (float) (bBox.getMaxX() - bBox.getMinX()) / (float) widthPixels;
        return Math.max(zoomLevelY > zoomLevelX ? zoomLevelY : zoomLevelX, MIN_ZOOM_LEVEL);
    }
}
