package uk.co.norralio.mobileapp.cola.shop.widgets.map;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import uk.co.norralio.android.maps.BitmapDescriptor;
import uk.co.norralio.android.maps.BitmapDescriptorFactory;
import uk.co.norralio.android.maps.GridPoint;
import uk.co.norralio.android.maps.Marker;
import uk.co.norralio.android.maps.MarkerOptions;
import uk.co.norralio.android.maps.Polyline;
import uk.co.norralio.android.maps.PolylineOptions;
import uk.co.norralio.mobileapp.cola.shop.warehouse.gis.Multipoint;

/**
 * One drawing layer on a shared map: paints a trail as one line per path, optionally with a
 * marker on each point, and removes only what it drew itself.
 */
public class Painter {

    private static final int DEFAULT_COLOR = 0xffd0021b;
    private static final float LINE_WIDTH = 4f;
    private static final float MIDDLE = 0.5f;

    private final MapFragment mMapFragment;
    private final Context mContext;
    private final List<Polyline> mLines = new ArrayList<>();
    private final List<Marker> mMarkers = new ArrayList<>();
    private int mColor = DEFAULT_COLOR;
    private int mMarkerDrawable = -1;

    public Painter(MapFragment mapFragment, Context context) {
        mMapFragment = mapFragment;
        mContext = context;
    }

    /**
     * @param colorResId a colour resource id for the line
     */
    public void setColor(int colorResId) {
        // Resolved now: lines already drawn keep their old colour until the next paintTrail.
        mColor = mContext.getResources().getColor(colorResId);
    }

    /**
     * @param drawableResId a drawable resource id for a marker on each point, or -1 for none
     */
    public void setMarkerDrawable(int drawableResId) {
        mMarkerDrawable = drawableResId;
    }

    /**
     * Replaces whatever this painter drew before with the given trail.
     */
    public void paintTrail(uk.co.norralio.mobileapp.cola.shop.warehouse.gis.Polyline trail) {
        // Clearing first keeps a repaint from stacking new lines on old ones.
        clear();
        // One descriptor is built per paint and shared by every marker.
        BitmapDescriptor icon = mMarkerDrawable == -1 ? null : BitmapDescriptorFactory.fromResource(mMarkerDrawable);
        for (Multipoint path : trail.getPaths()) {
            List<GridPoint> points = path.getPoints();
            // A line needs two points. A one-point path gets only its marker, if any, and an empty
            // path draws nothing.
            if (points.size() > 1) {
                mLines.add(mMapFragment.drawPolyline(new PolylineOptions()
                        .add(points.toArray(new GridPoint[points.size()])).color(mColor).width(LINE_WIDTH)));
            }
            if (icon != null) {
                for (GridPoint point : points) {
                    mMarkers.add(mMapFragment.drawMarker(new MarkerOptions().gridPoint(point).anchor(MIDDLE, MIDDLE).icon(icon)));
                }
            }
        }
    }

    /**
     * Removes this painter's lines and markers only.
     */
    public void clear() {
        for (Polyline line : mLines) {
            line.remove();
        }
        for (Marker marker : mMarkers) {
            marker.remove();
        }
        // Emptied after removal, so a second clear() removes nothing twice.
        mLines.clear();
        mMarkers.clear();
    }
}
