/*
 * Loads a trail as a Polyline in the background. It finds the trail's sessions, reads each
 * session's points ordered by _id, and adds one simplified path per session. The last result is
 * cached in mData so it can be handed out again on restart. An observer on the points table flags
 * changed content, which triggers a reload. onStartLoading registers the observer and loads when
 * there is no data or a change is pending, onStopLoading cancels, and onReset drops the data and
 * the observer.
 */
package uk.co.norralio.mobileapp.cola.shop.trails;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;

import com.goebl.simplify.PointExtractor;
import com.goebl.simplify.Simplify;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import uk.co.norralio.android.maps.GridPoint;
import uk.co.norralio.mobileapp.cola.shop.it.content.MapfinderContract;
import uk.co.norralio.mobileapp.cola.shop.warehouse.gis.Multipoint;
import uk.co.norralio.mobileapp.cola.shop.warehouse.gis.Polyline;

/**
 * Class to load and keep track of a trail.
 *
 */
public class TrailLoader extends AsyncTaskLoader<Polyline> {

    protected final Uri mTrail;
    protected Polyline mData;
    private TrackObserver mTrackObserver;

    public TrailLoader(Context context, Uri trail) {
        super(context);
        // The URI is rejected early because produceTrail reads the trail id from its last path
        // segment.
        if (trail == null) {
            throw new IllegalArgumentException("null trail URI");
        }
        mTrail = trail;
    }

    @Override
    public Polyline loadInBackground() {
        return produceTrail(getContext(), mTrail);
    }

    @Override
    public void deliverResult(Polyline data) {
        // A result that arrives after reset is neither cached nor delivered.
        if (this.isReset()) {
            // bail, we're done
            return;
        }

        // The result is cached even while the loader is stopped, so the next onStartLoading can
        // hand it out at once.
        mData = data;

        if (this.isStarted()) {
            super.deliverResult(data);
        }

    }

    @Override
    protected void onStartLoading() {
        if (mData != null) {
            deliverResult(mData);
        }

        // The observer stays registered across stop and start, and it is removed only in onReset.
        registerObserver();

        // takeContentChanged also clears the change flag set by the observer, so one change causes
        // one reload.
        if (takeContentChanged() || mData == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        // Attempt to cancel the current load task if possible.
        cancelLoad();
    }

    @Override
    protected void onReset() {
        // Ensure the loader is stopped
        onStopLoading();

        // Release all previously saved data
        if (mData != null) {
            mData = null;
        }
        unregisterObserver();
    }

    @Override
    public void onCanceled(Polyline data) {
        super.onCanceled(data);
    }

    /**
     * Pull the details of an entire trail (with coordinates) from the database
     *
     * @return A polyline with one simplified path per session of the trail given
     */
    private Polyline produceTrail(Context context, Uri trail) {

        // The session ids are collected and their cursor is closed before the per-session point
        // queries run; no sort order is given for the sessions.
        Cursor c = context.getContentResolver().query(MapfinderContract.Sessions.CONTENT_URI, new String[] { "_id" }, "trail_id = ?", new String[] { trail.getLastPathSegment() }, null);
        final List<Long> sessions = new ArrayList<Long>(c.getCount());

        while (c.moveToNext()) {
            long sessionId = c.getLong(c.getColumnIndex("_id"));
            sessions.add(sessionId);
        }
        c.close();

        Polyline path = new Polyline();

        for (long session : sessions) {

            Multipoint poly = new Multipoint();
            Cursor cursor = context
                    .getContentResolver()
                    .query(MapfinderContract.Points.CONTENT_URI,
                            new String[] { "easting", "northing", "session_id" },
                            "session_id = ?",
                            new String[] { String.valueOf(session) },
                            "_id");
            while (cursor.moveToNext()) {
                double easting = cursor.getDouble(cursor.getColumnIndex("easting"));
                double northing = cursor.getDouble(cursor.getColumnIndex("northing"));
                GridPoint gp = new GridPoint(easting, northing);
                poly.addPoint(gp);
            }
            cursor.close();
            // line simplification certainly improves performance for
            // screen-to-world point mapping and improves graphics with
            // paths that are far beyond the displayable area of the screen
            Multipoint simplified = simplify(poly);
            // A session with no points still adds an empty path.
            path.addPath(simplified);
        }

        return path;
    }

    private void registerObserver() {
        if (mTrackObserver == null) {
            mTrackObserver = new TrackObserver();
            // The observer is registered for the whole points URI and its descendants, so a point
            // change in any trail triggers a reload.
            getContext().getContentResolver().registerContentObserver(MapfinderContract.Points.CONTENT_URI, true, mTrackObserver);
        }
    }

    private Multipoint simplify(Multipoint poly) {
        List<GridPoint> points = poly.getPoints();
        GridPoint[] in = points.toArray(new GridPoint[points.size()]);
        // The empty array lets the library create its result arrays with the GridPoint type, and
        // the extractor gives it each point's x and y.
        Simplify<GridPoint> lineSimplifier = new Simplify<GridPoint>(new GridPoint[0], new PointExtractor<GridPoint>() {

            @Override
            public double getX(GridPoint gridPoint) {
                return gridPoint.x;
            }

            @Override
            public double getY(GridPoint gridPoint) {
                return gridPoint.y;
            }
        });
        // Simplification uses a tolerance of 2 in easting and northing units with the high quality
        // mode, and it is skipped for an empty session.
        if (in.length > 0) {
            in = lineSimplifier.simplify(in, 2, true);
        }
        return new Multipoint(Arrays.asList(in));
    }

    private void unregisterObserver() {
        // The observer field is cleared here, so a later registerObserver after a reset registers
        // again.
        if (mTrackObserver != null) {
            getContext().getContentResolver().unregisterContentObserver(mTrackObserver);
            mTrackObserver = null;
        }
    }

    /**
     * The Handler binds the callbacks to the thread that creates the observer, which is the thread
     * running onStartLoading; onContentChanged then forces a load when the loader is started, or
     * only flags the change when it is stopped.
     */
    private class TrackObserver extends ContentObserver {

        public TrackObserver() {
            super(new Handler());
        }

        @Override
        public void onChange(boolean selfChange) {
            // The one-argument callback is routed to the two-argument one, so both lead to
            // onContentChanged.
            this.onChange(selfChange, null);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            onContentChanged();
        }
    }

}
