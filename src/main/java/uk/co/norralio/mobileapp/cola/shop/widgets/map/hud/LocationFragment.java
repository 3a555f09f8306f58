/*
 * Shows details for one map grid point: its alphanumeric grid reference, its latitude and
 * longitude from the default projection, and a nearby place name looked up off the main thread.
 * The point is stored in the arguments bundle as easting and northing doubles, rebuilt in
 * onCreateView, and the lookup starts in onActivityCreated once mPoint is set. The share and
 * dismiss buttons pass control to a callback that the host must set before either is tapped.
 */
package uk.co.norralio.mobileapp.cola.shop.widgets.map.hud;

import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;

import javax.inject.Inject;

import roboguice.RoboIcsFragment;

import uk.co.norralio.android.maps.GridPoint;
import uk.co.norralio.android.maps.MapProjection;
import uk.co.norralio.mobileapp.cola.R;
import uk.co.norralio.mobileapp.cola.shop.warehouse.gazetteer.GazetteerManager;
import uk.co.norralio.mobileapp.cola.shop.warehouse.gazetteer.GazetteerResult;

/**
 * Fragment to provide map specific information relating to the point clicked
 * such as {@link GridPoint} and latitude/longitude
 *
 */
public class LocationFragment extends RoboIcsFragment {

    /**
     * Precision passed to GridPoint.toString when formatting the grid reference text.
     */
    private static final int GRID_REF_LENGTH = 5;
    private static final String ARG_EASTING = "arg_easting";
    private static final String ARG_NORTHING = "arg_northing";
    /**
     * Keeps at most four decimal places and drops trailing zeros, so 51.50012 prints as 51.5001
     * and 51.5 stays 51.5.
     */
    private final DecimalFormat mFormat = new DecimalFormat("#.####");
    @Inject
    GazetteerManager mGazetteerManager;

    private TextView mNearby;
    /**
     * Stays null when the arguments hold no easting, which skips the lookup and makes sharing show
     * an error toast.
     */
    private GridPoint mPoint = null;

    private LocationFragmentCallback mCallback;

    /**
     * Stores the point as two primitive doubles in the arguments bundle so it can be rebuilt when
     * the fragment is recreated.
     */
    public static LocationFragment newInstance(GridPoint point) {
        LocationFragment frag = new LocationFragment();
        Bundle args = new Bundle();
        args.putDouble(ARG_EASTING, point.x);
        args.putDouble(ARG_NORTHING, point.y);
        frag.setArguments(args);

        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.map_location_details, container, false);

        Bundle args = getArguments();
        // Without arguments, the inflated layout is returned unfilled and no click listeners are
        // attached.
        if (args != null && args.containsKey(ARG_EASTING)) {
            double easting = args.getDouble(ARG_EASTING);
            double northing = args.getDouble(ARG_NORTHING);
            mPoint = new GridPoint(easting, northing);

            String alphaGridPoint = mPoint.toString(GRID_REF_LENGTH);
            ((TextView) view.findViewById(R.id.hud_location_gridpoint)).setText(alphaGridPoint);

            MapProjection projection = MapProjection.getDefault();
            double[] coordinates = new double[2];
            // fromGridPoint writes latitude into index 0 and longitude into index 1 of the
            // supplied array.
            projection.fromGridPoint(mPoint, coordinates);

            mNearby = (TextView) view.findViewById(R.id.hud_location_nearby);
            // This placeholder stays until SearchTask.onPostExecute replaces it with a place name
            // or the no-location text.
            mNearby.setText(getString(R.string.map_location_details_nearby_searching));

            ((TextView) view.findViewById(R.id.hud_location_lat)).setText("Lat: " + mFormat.format(coordinates[0]));
            ((TextView) view.findViewById(R.id.hud_location_lng)).setText("Long: " + mFormat.format(coordinates[1]));

            view.findViewById(R.id.hud_location_share).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    processShare();
                }
            });

            view.findViewById(R.id.hud_location_dismiss).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    processCancel();
                }
            });
        }
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstancestate) {
        super.onActivityCreated(savedInstancestate);

        // Runs after onCreateView, so mPoint has already been rebuilt from the arguments; a new
        // task starts each time the activity is created.
        if (mPoint != null) {
            new SearchTask().execute(mPoint);
        }
    }

    /**
     * Must be called before the user taps share or dismiss, because both handlers call mCallback
     * without a null check.
     */
    public void setLocationFragmentCallback(LocationFragmentCallback callback) {
        mCallback = callback;
    }

    public GridPoint getGridPoint() {
        return mPoint;
    }

    private void processShare() {

        if (mPoint != null) {
            mCallback.onShare(mPoint);
        } else {
            Toast.makeText(getActivity(), getString(R.string.map_location_details_error), Toast.LENGTH_LONG).show();
        }
    }

    private void processCancel() {
        mCallback.onDismiss();
    }

    private class SearchTask extends AsyncTask<GridPoint, Void, GazetteerResult> {

        @Override
        protected GazetteerResult doInBackground(GridPoint... params) {
            GridPoint point;
            // Returning null here makes onPostExecute show the no-location text.
            if (params[0] != null){
                point = params[0];
            } else {
                return null;
            }

            Location location = getLocation(point);
            // Runs on a background thread; AsyncTask then hands the result to onPostExecute on the
            // main thread.
            return mGazetteerManager.mostSignificantPlace(location);
        }

        @Override
        protected void onPostExecute(GazetteerResult result) {
            if (getActivity() == null && getView() == null) {
                // fragment no longer attached to activity so return
                return;
            }

            // A result without a name is treated the same as no result.
            if (result != null && result.getName() != null) {
                mNearby.setText(getString(R.string.map_location_details_nearby_location) + " " + result.getName());
            } else {
                mNearby.setText(getString(R.string.map_location_details_nearby_no_location));
            }
        }

        private Location getLocation(GridPoint point) {
            MapProjection projection = MapProjection.getDefault();
            double[] coordinates = new double[2];
            projection.fromGridPoint(point, coordinates);

            // Uses an empty provider name and sets only latitude and longitude, read in the same
            // array order as in onCreateView.
            Location location = new Location("");
            location.setLatitude(coordinates[0]);
            location.setLongitude(coordinates[1]);
            return location;
        }
    }

    /**
     * Implemented by the host to share the current point or to close the details.
     */
    public static interface LocationFragmentCallback {

        void onShare(GridPoint point);

        void onDismiss();
    }
}
