/*
 * Puts the map into a layout that also holds a scale bar, a search view and places for a header, a
 * footer and a location panel, and connects them to the map's callbacks. onCreate builds
 * MyLocation. onCreateView inflates the layout, adds the map's own view into it and creates the
 * search presenter, and onViewStateRestored then calls init on that presenter. MyLocation is
 * started in onResume and shut down in onPause. A long click on the map shows a location panel,
 * tagged TAG_LOCATION, whose callback either opens ShareActivity with the point as text or removes
 * the panel.
 */
package uk.co.norralio.mobileapp.cola.shop.widgets.map;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import javax.inject.Inject;

import uk.co.norralio.android.maps.GridPoint;
import uk.co.norralio.android.maps.Marker;
import uk.co.norralio.android.maps.MarkerOptions;
import uk.co.norralio.mobileapp.cola.R;
import uk.co.norralio.mobileapp.cola.shop.app.BackButtonConsumer;
import uk.co.norralio.mobileapp.cola.shop.warehouse.azimuth.AzimuthService;
import uk.co.norralio.mobileapp.cola.shop.warehouse.location.LocationService;
import uk.co.norralio.mobileapp.cola.shop.widgets.map.hud.LocationFragment;
import uk.co.norralio.mobileapp.cola.shop.widgets.map.hud.MyLocation;
import uk.co.norralio.mobileapp.cola.shop.widgets.map.hud.ScaleBar;
import uk.co.norralio.mobileapp.cola.shop.widgets.map.hud.ShareActivity;
import uk.co.norralio.mobileapp.cola.shop.widgets.map.search.SearchPresenter;
import uk.co.norralio.mobileapp.cola.shop.widgets.map.search.SearchViewImpl;
import uk.co.norralio.mobileapp.cola.shop.widgets.map.simplemap.SimpleMapFragment;

/**
 * The app's map: the SDK map with the scale bar, my location, search and the location panel on
 * top of it, and an optional header and footer from subclasses.
 */
public class MapFragment extends SimpleMapFragment implements BackButtonConsumer {

    /**
     * The location panel is looked up by this tag both when it is dismissed and when the view is
     * rebuilt, so it must match the tag used in onMapLongClick.
     */
    private static final String TAG_LOCATION = "tag_location";
    /**
     * Passed to GridPoint.toString(int) when a point is shared; what that text looks like is
     * decided by GridPoint.
     */
    private static final int GRID_REF_LENGTH = 5;

    /**
     * Handed to MyLocation in onCreate together with mLocationService.
     */
    @Inject
    private AzimuthService mAzimuthService;

    @Inject
    private LocationService mLocationService;

    private MyLocation mMyLocation;
    private ScaleBar mScaleBar;
    private SearchViewImpl mSearchView;
    private SearchPresenter mSearchPresenter;

    /**
     * Kept in a field so the same callback can be set both on a panel made by a long click and on
     * one the child fragment manager restored.
     */
    private final LocationFragment.LocationFragmentCallback mLocationCallback = new LocationFragment.LocationFragmentCallback() {
        @Override
        public void onShare(GridPoint point) {
            Intent intent = new Intent(getActivity(), ShareActivity.class);
            // ShareActivity gets the point only as text under the key "point_extra", not as a
            // GridPoint.
            intent.putExtra("point_extra", point.toString(GRID_REF_LENGTH));
            startActivity(intent);
        }

        @Override
        public void onDismiss() {
            // Found by tag rather than held in a field, so a panel restored after the activity was
            // recreated is removed too; when no panel is shown, nothing happens.
            Fragment location = getChildFragmentManager().findFragmentByTag(TAG_LOCATION);
            if (location != null) {
                getChildFragmentManager().beginTransaction().remove(location).commit();
            }
        }
    };

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them.
     */
    public MapFragment() {
    }

    /**
     * A fragment shown above the map, or null for none.
     */
    protected Fragment getHeader() {
        return null;
    }

    /**
     * A fragment shown below the map, or null for none.
     */
    protected Fragment getFooter() {
        return null;
    }

    public Marker drawLocationMarker(MarkerOptions options) {
        // Location markers go through the same drawMarker as any other marker.
        return drawMarker(options);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // MyLocation is created once per fragment instance, but it only starts working in
        // onResume.
        mMyLocation = new MyLocation(getActivity(), this, mAzimuthService, mLocationService);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.map_fragment, container, false);
        // The scale bar is found first: the map reports its first zoom while it is being created.
        mScaleBar = (ScaleBar) view.findViewById(R.id.map_fragment_scalebar);
        ((ViewGroup) view.findViewById(R.id.map_fragment_map)).addView(super.onCreateView(inflater, container, savedInstanceState));
        // The search view and presenter are made anew on each view creation, so the presenter is
        // always tied to the current view.
        mSearchView = (SearchViewImpl) view.findViewById(R.id.map_fragment_search);
        mSearchPresenter = new SearchPresenter(mSearchView, this);

        // getHeader and getFooter are asked again on each onCreateView; showChild leaves an
        // instance that is already added where it is and puts a new one in the container.
        showChild(R.id.map_fragment_header, getHeader());
        showChild(R.id.map_fragment_footer, getFooter());
        // A location panel restored with the fragment needs its callback again.
        LocationFragment location = (LocationFragment) getChildFragmentManager().findFragmentByTag(TAG_LOCATION);
        if (location != null) {
            location.setLocationFragmentCallback(mLocationCallback);
        }
        return view;
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Runs after super has restored the view state and after onCreateView has made the
        // presenter, so init sees both.
        mSearchPresenter.init();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with shutdown in onPause, so location and azimuth updates do not run while the
        // fragment is paused.
        mMyLocation.init();
    }

    @Override
    public void onPause() {
        super.onPause();
        mMyLocation.shutdown();
    }

    @Override
    public void onZoomChange(float newZoomLevel) {
        super.onZoomChange(newZoomLevel);
        // Keeps the scale bar matched to the map's current zoom level.
        mScaleBar.onZoomChange(newZoomLevel);
    }

    @Override
    public void onMapLongClick(GridPoint gridPoint) {
        super.onMapLongClick(gridPoint);
        // Each long click makes a new panel for that point and replaces what was in the container,
        // so at most one panel shows.
        LocationFragment location = LocationFragment.newInstance(gridPoint);
        location.setLocationFragmentCallback(mLocationCallback);
        getChildFragmentManager().beginTransaction().replace(R.id.map_fragment_location, location, TAG_LOCATION).commit();
    }

    @Override
    public boolean onBackPressed() {
        // Returns whatever the search view reports; the fragment has no back handling of its own.
        return mSearchView.onBackPressed();
    }

    /**
     * A child already added (the same header kept over a view rebuild) stays where it is.
     */
    private void showChild(int containerId, Fragment child) {
        // A null child leaves the container untouched.
        if (child != null && !child.isAdded()) {
            getChildFragmentManager().beginTransaction().replace(containerId, child).commit();
        }
    }
}
