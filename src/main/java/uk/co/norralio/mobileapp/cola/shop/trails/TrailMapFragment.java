/*
 * Draws up to three trails on a map fragment: a trail handed to the fragment, the trail a
 * recording service is currently writing, and the trail open in the planner. Each is handled by an
 * inner helper that owns its own Painter and loader callback. The fragment forwards
 * activity-created and resume calls to all three helpers, and pause calls to the recorder and
 * planner. Each helper loads a Polyline through a TrailLoader in the fragment's LoaderManager
 * under its own loader ID, then paints the result. The planner helper reuses the plain trail logic
 * by subclassing it and overriding only the painter and the loader ID.
 */
package uk.co.norralio.mobileapp.cola.shop.trails;

import android.app.LoaderManager;
import android.content.ComponentName;
import android.content.Loader;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import javax.inject.Inject;

import uk.co.norralio.mobileapp.cola.R;
import uk.co.norralio.mobileapp.cola.shop.trails.planner.PlanningEditor;
import uk.co.norralio.mobileapp.cola.shop.trails.planner.PlanningEditorImpl;
import uk.co.norralio.mobileapp.cola.shop.trails.recorder.app.RecorderServiceConnection;
import uk.co.norralio.mobileapp.cola.shop.warehouse.gis.Polyline;
import uk.co.norralio.mobileapp.cola.shop.widgets.map.MapFragment;
import uk.co.norralio.mobileapp.cola.shop.widgets.map.Painter;

public class TrailMapFragment extends MapFragment {

    /**
     * Separate loader IDs let the three loads exist side by side in one LoaderManager; restarting
     * one ID replaces only that helper's load.
     */
    private static final int RECORDING_TRACK_LOADER = 0;
    private static final int TRACK_LOADER = 1;
    private static final int PLANNER_LOADER = 2;
    private Recorder mRecorder = new Recorder();
    private Trail mTrail = new Trail();
    /**
     * Created in onActivityCreated rather than at field initialisation because it needs the
     * injected editor; onResume and onPause assume it already exists.
     */
    private Planner mPlanner;
    public static final String ARG_TRAIL = "arg_trail";

    @Inject PlanningEditor mPlanningEditor;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mPlanner = new Planner(mPlanningEditor);
        mPlanner.onActivityCreated(savedInstanceState);
        mRecorder.onActivityCreated();
        mTrail.onActivityCreated(savedInstanceState);

        // Arguments are applied after the helpers are set up, so Trail's painter already exists;
        // the fragment is not yet resumed here, so setTrail only stores the uri and the load
        // starts in onResume.
        Bundle b = getArguments();
        if (b != null && b.containsKey(ARG_TRAIL)) {
            Uri trail = getArguments().getParcelable(ARG_TRAIL);
            mTrail.setTrail(trail);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each helper restarts its loader on resume, so data that changed while paused is
        // reloaded.
        mPlanner.onResume();
        mRecorder.onResume();
        mTrail.onResume();
    }

    @Override
    public void onPause() {
        // Trail has no pause step; only the planner listener and the recorder service binding are
        // released.
        super.onPause();
        mPlanner.onPause();
        mRecorder.onPause();
    }

    /**
     * Loads and paints a single trail uri with the default painter under TRACK_LOADER; Planner
     * subclasses it and swaps in its own painter and loader ID through getPainter and getLoaderId.
     */
    private class Trail {

        public static final String TAG_TRAIL = "trail";

        private Painter mPainter;
        private Uri mTrail;
        /**
         * Set true only on a fresh start (no saved state) so the map zooms to the trail once; it
         * is cleared after the first zoom, and it is protected so Planner can turn it off.
         */
        protected boolean mZoomToExtent = false;
        private TrailLoaderCallback mTrailLoaderCallback = new TrailLoaderCallback();

        public void onActivityCreated(Bundle savedInstanceState) {
            mPainter = new Painter(TrailMapFragment.this, getActivity());
            mPainter.setMarkerDrawable(-1);

            // Restoring reads the uri under TAG_TRAIL and leaves mZoomToExtent false, so restored
            // state does not trigger a zoom.
            if (savedInstanceState != null) {
                Uri uri = savedInstanceState.getParcelable(TAG_TRAIL);
                if(uri != null) mTrail = uri;
            }

            // Without saved state, fall back to the fragment arguments and zoom to the trail.
            if(savedInstanceState == null) {
                Bundle args = TrailMapFragment.this.getArguments();
                if(args != null) {
                    Uri uri = args.getParcelable(TAG_TRAIL);
                    if(uri != null) mTrail = uri;
                }

                mZoomToExtent = true;
            }
        }

        public void onResume() {
            restartLoader();
        }

        public void setTrail(Uri trail) {
            mTrail = trail;
            // While not resumed only the uri is stored; the restartLoader call in onResume picks
            // it up later.
            if (!isResumed()) {
                return;
            }

            if (mPainter == null) {
                mPainter = new Painter(TrailMapFragment.this, getActivity());
            }

            restartLoader();
        }

        /**
         * If the trail uri is not null, restarts the loader to load the trail.
         */
        private void restartLoader() {
            // A null uri or a detached fragment skips loading; an existing loader is left in
            // place, and onLoadFinished ignores its results while mTrail is null.
            if (mTrail != null && isAdded()) {
                getLoaderManager().restartLoader(getLoaderId(), null /* bundle */, mTrailLoaderCallback);
            }
        }

        protected Painter getPainter() {
            return mPainter;
        }

        protected int getLoaderId() {
            return TRACK_LOADER;
        }

        private class TrailLoaderCallback implements LoaderManager.LoaderCallbacks<Polyline> {

            @Override
            public Loader<Polyline> onCreateLoader(int id, Bundle args) {
                // Reads mTrail when the loader is created, so a restartLoader after setTrail loads
                // the new uri.
                return new TrailLoader(getActivity(), mTrail);
            }

            @Override
            public void onLoadFinished(Loader<Polyline> loader, Polyline trail) {
                // Log when the map is not resumed.
                if (!isResumed()) {
                    Log.e("map not resumed...", "map not resumed...");
                }

                // Results arriving after setTrail(null) are dropped rather than painted.
                if (mTrail != null) {
                    getPainter().paintTrail(trail);
                    // Zooms only once: on a fresh start, the first loaded trail with a bounding
                    // box moves the map with a 0.1f margin, then mZoomToExtent goes false and
                    // later reloads leave the view alone.
                    if (trail.getBoundingBox() != null && mZoomToExtent) {
                        moveTo(trail.getBoundingBox(), true, 0.1f /* margin */);
                        mZoomToExtent = false;
                    }
                }
            }

            @Override
            public void onLoaderReset(Loader<Polyline> loader) {

            }
        }
    }

    /**
     * Shows the trail a recording service is writing: binds to the service while resumed, reloads
     * on each onRecord callback, and clears the line when recording stops.
     */
    private class Recorder {
        private Painter mPainter;
        private TrailLoaderCallback mTrailLoaderCallback = new TrailLoaderCallback();

        private RecorderServiceConnection mServiceConnection = new RecorderServiceConnection() {

            @Override
            public void onRecord() {
                /**
                 * Do not bother trying to paint if we're in a paused state.
                 */
                if (!isResumed()) {
                    return;
                }

                restartLoader();
            }

            @Override
            public void onStop() {
                /**
                 * Do not bother trying to paint if we're in a paused state.
                 */
                if (!isResumed()) {
                    return;
                }
                // Clears the recording line and destroys its loader so no further results repaint
                // it.
                mPainter.clear();
                getLoaderManager().destroyLoader(RECORDING_TRACK_LOADER);
            }

            @Override
            public void onServiceConnected(ComponentName name,
                    IBinder service) {
                super.onServiceConnected(name, service);
                // A service that is already recording when bound has a trail, so painting starts
                // without waiting for the next onRecord.
                restartLoader();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                super.onServiceDisconnected(name);
                // Without the service getTrail returns null, so the recording loader is dropped.
                getLoaderManager().destroyLoader(RECORDING_TRACK_LOADER);
            }
        };

        public void onActivityCreated() {
            mPainter = new Painter(TrailMapFragment.this, getActivity());
            mPainter.setColor(R.color.trails_trail_recording_line);
            mPainter.setMarkerDrawable(-1);
        }

        public void onResume() {
            mServiceConnection.connect(getActivity());
        }

        public void onPause() {
            mServiceConnection.disconnect();
        }

        /**
         * Gets the current recording trail - or null if not currently recording.
         */
        protected Uri getTrail() {
            if(mServiceConnection.getService() != null) {
                return mServiceConnection.getService().getTrail();
            }
            return null;
        }

        private void restartLoader() {
            // No load is started unless a service is bound and reports a trail.
            if (isAdded() && getTrail() != null) {
                getLoaderManager().restartLoader(RECORDING_TRACK_LOADER, null /* bundle */, mTrailLoaderCallback);
            }
        }

        private class TrailLoaderCallback implements LoaderManager.LoaderCallbacks<Polyline> {


            @Override
            public Loader<Polyline> onCreateLoader(int id, Bundle args) {
                // Fetches the uri from the service when the loader is created, so each restart
                // picks up whichever trail is being recorded at that moment.
                Uri trail = getTrail();
                return new TrailLoader(getActivity(), trail);
            }

            @Override
            public void onLoadFinished(Loader<Polyline> loader, Polyline trail) {
                // Log when the map is not resumed.
                if (!isResumed()) {
                    Log.e("map not resumed...", "map not resumed...");
                }

                mPainter.paintTrail(trail);
            }

            @Override
            public void onLoaderReset(Loader<Polyline> loader) {

            }
        }
    }

    /**
     * Paints the trail open in the PlanningEditor in planner blue with waypoint markers under
     * PLANNER_LOADER, following the editor through a listener that is registered on resume and
     * removed on pause.
     */
    private class Planner extends Trail {

        private Painter mPainter;
        private final PlanningEditor mPlanningEditor;
        private TrailEditorImpl.TrailEditorListener mTrailEditorListener;

        public Planner(PlanningEditor editor) {
            mPlanningEditor = editor;
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            mPainter = new Painter(TrailMapFragment.this, getActivity());
            mPainter.setColor(R.color.trails_planner_blue);
            mPainter.setMarkerDrawable(R.drawable.ic_planning_waypoint);
            // Overrides the zoom flag the superclass sets on a fresh start, so a planned trail
            // does not zoom the map.
            mZoomToExtent = false;
        }

        /**
         * Removes the listener instance built in the latest onResume; both the add and remove
         * calls cast the editor, so the injected PlanningEditor must be a PlanningEditorImpl.
         */
        public void onPause() {
            ((PlanningEditorImpl)mPlanningEditor).removeTrailEditorListener(mTrailEditorListener);
        }

        @Override
        public void onResume() {
            super.onResume();
            // A new listener is built on each resume, so the one removed in onPause is the one
            // added here.
            constructListener();
            ((PlanningEditorImpl)mPlanningEditor).addTrailEditorListener(mTrailEditorListener);

            // Show the trail being planned, or clear the map when nothing is being edited.
            if (mPlanningEditor.isActive()) {
                setTrail(mPlanningEditor.getUri());
            } else {
                mPainter.clear();
                setTrail(null);
            }
        }

        @Override
        protected Painter getPainter() {
            // Shadows Trail's painter so loaded plans go to the blue painter, and the planner's
            // clear calls leave other lines untouched.
            return mPainter;
        }

        private void constructListener() {

            mTrailEditorListener = new TrailEditorImpl.TrailEditorListener() {

                @Override
                public void onBeginEditing(Uri trail) {
                    setTrail(trail);
                }

                @Override
                public void onStopEditing() {
                    // setTrail(null) stops new loads and makes late results ignored; clear removes
                    // what was already drawn.
                    setTrail(null);
                    mPainter.clear();
                }
            };
        }

        @Override
        protected int getLoaderId() {
            return PLANNER_LOADER;
        }
    }
}
