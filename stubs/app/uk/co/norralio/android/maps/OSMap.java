// Stand-in for the map SDK's OSMap (uk.co.norralio.android.maps), which is not available: it keeps
// the overlays, camera, tile sources and listeners it is given and draws nothing.
package uk.co.norralio.android.maps;

import android.content.Context;
import android.view.View;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * A map on the British National Grid. The camera's zoom is in map units (metres) per pixel
 * around the target at the centre of the view, with northings growing upwards.
 */
public class OSMap {

    public interface OnMapClickListener {
        boolean onMapClick(GridPoint gridPoint);
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(GridPoint gridPoint);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    private static final String TILE_EXTENSION = ".ostiles";

    /**
     * Size in pixels of the tap target of a marker whose icon size is unknown.
     */
    private static final int DEFAULT_MARKER_SIZE = 48;

    final List<Marker> mMarkers = new ArrayList<>();
    final List<Polygon> mPolygons = new ArrayList<>();
    final List<Polyline> mPolylines = new ArrayList<>();
    final List<Circle> mCircles = new ArrayList<>();

    private final MapView mView;
    private Collection<OSTileSource> mTileSources = new ArrayList<>();
    private CameraPosition mCamera;

    private OnMapClickListener mMapClickListener;
    private OnMapLongClickListener mMapLongClickListener;
    private OnMarkerClickListener mMarkerClickListener;
    private OnCameraChangeListener mCameraChangeListener;

    OSMap(Context context) {
        mView = new MapView(context, this);
    }

    View getView() {
        return mView;
    }

    public void clear() {
        mMarkers.clear();
        mPolygons.clear();
        mPolylines.clear();
        mCircles.clear();
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options);
        mMarkers.add(marker);
        return marker;
    }

    public Polygon addPolygon(PolygonOptions options) {
        Polygon polygon = new Polygon(this);
        mPolygons.add(polygon);
        return polygon;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(this, options);
        mPolylines.add(polyline);
        return polyline;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(this);
        mCircles.add(circle);
        return circle;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mMapClickListener = listener;
    }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        mMapLongClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        mMarkerClickListener = listener;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        mCameraChangeListener = listener;
    }

    /**
     * Moves at once (there is no animation) and tells the camera change listener.
     */
    public void moveCamera(CameraPosition position, boolean animated) {
        mCamera = position;
        if (mCameraChangeListener != null) {
            mCameraChangeListener.onCameraChange(position);
        }
    }

    void reportCamera() {
        if (mCamera != null && mCameraChangeListener != null) {
            mCameraChangeListener.onCameraChange(mCamera);
        }
    }

    public void setTileSources(Collection<OSTileSource> tileSources) {
        mTileSources = tileSources;
    }

    /**
     * The .ostiles files in the directory, by name; empty when the directory does not exist.
     */
    public Collection<OSTileSource> localTileSourcesInDirectory(Context context, File directory) {
        List<OSTileSource> sources = new ArrayList<>();
        File[] files = directory.listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (File file : files) {
                if (file.isFile() && file.getName().endsWith(TILE_EXTENSION)) {
                    sources.add(new OSTileSource(file));
                }
            }
        }
        return sources;
    }

    // What the map holds, for looking at it from outside.

    public CameraPosition getCameraPosition() {
        return mCamera;
    }

    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(mMarkers);
    }

    public List<Polygon> getPolygons() {
        return Collections.unmodifiableList(mPolygons);
    }

    public List<Polyline> getPolylines() {
        return Collections.unmodifiableList(mPolylines);
    }

    public List<Circle> getCircles() {
        return Collections.unmodifiableList(mCircles);
    }

    public Collection<OSTileSource> getTileSources() {
        return Collections.unmodifiableCollection(mTileSources);
    }

    /**
     * A tap goes to the marker under it, the top one first, or else to the map as a grid point.
     */
    void onTap(float px, float py) {
        if (mCamera == null) {
            return;
        }
        Marker marker = markerAt(px, py);
        if (marker != null) {
            if (mMarkerClickListener != null) {
                mMarkerClickListener.onMarkerClick(marker);
            }
        } else if (mMapClickListener != null) {
            mMapClickListener.onMapClick(toGridPoint(px, py));
        }
    }

    void onLongPress(float px, float py) {
        if (mCamera != null && mMapLongClickListener != null) {
            mMapLongClickListener.onMapLongClick(toGridPoint(px, py));
        }
    }

    private GridPoint toGridPoint(float px, float py) {
        return new GridPoint(mCamera.target.x + (px - mView.getWidth() / 2.0) * mCamera.zoom,
                mCamera.target.y + (mView.getHeight() / 2.0 - py) * mCamera.zoom);
    }

    private Marker markerAt(float px, float py) {
        for (int i = mMarkers.size() - 1; i >= 0; i--) {
            MarkerOptions options = mMarkers.get(i).mOptions;
            if (options.mGridPoint == null) {
                continue;
            }
            int[] size = options.mIcon == null ? null : options.mIcon.size(mView.getResources());
            if (size == null) {
                size = new int[]{DEFAULT_MARKER_SIZE, DEFAULT_MARKER_SIZE};
            }
            double x = mView.getWidth() / 2.0 + (options.mGridPoint.x - mCamera.target.x) / mCamera.zoom;
            double y = mView.getHeight() / 2.0 - (options.mGridPoint.y - mCamera.target.y) / mCamera.zoom;
            double left = x - options.mAnchorU * size[0];
            double top = y - options.mAnchorV * size[1];
            if (px >= left && px <= left + size[0] && py >= top && py <= top + size[1]) {
                return mMarkers.get(i);
            }
        }
        return null;
    }
}
