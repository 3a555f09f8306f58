/*
 * Base activity for the map screen: it lays out a map content area beside a navigation drawer,
 * fills the area with the map fragment supplied by the subclass, and adds a single
 * NavigationFragment to the drawer. A menu image toggles the drawer, drawer picks go through
 * navigateTo to the injected NavigationService, and back presses go to an open drawer, then to
 * visible attached BackButtonConsumer fragments, then to the default handling. If location
 * permission is missing it is requested at creation, and a grant recreates the activity so
 * onCreate runs again with the permission available.
 */
package uk.co.norralio.mobileapp.cola.shop.app;

import android.Manifest;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.drawerlayout.widget.DrawerLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import roboguice.activity.RoboActivity;
import roboguice.inject.InjectView;

import uk.co.norralio.mobileapp.cola.R;
import uk.co.norralio.mobileapp.cola.shop.app.navigation.NavigationCallback;
import uk.co.norralio.mobileapp.cola.shop.app.navigation.NavigationFragment;
import uk.co.norralio.mobileapp.cola.shop.app.navigation.NavigationService;
import uk.co.norralio.mobileapp.cola.shop.app.navigation.Place;
import uk.co.norralio.mobileapp.cola.shop.warehouse.location.LocationService;
import uk.co.norralio.mobileapp.cola.shop.widgets.map.MapFragment;

public abstract class MapActivity extends RoboActivity implements NavigationCallback {

    private static final String TAG_NAVIGATION = "tag_navigation";
    private static final String TAG_MAP = "tag_fragment";

    public static final String NAVIGATION_PLACE_EXTRA = "navigation_place_extra";
    public static final String NAVIGATION_DATA_EXTRA = "navigation_data_extra";

    @InjectView(R.id.mapfinder_activity_menu)
    ImageView mMenuToggle;

    @InjectView(R.id.map_activity_drawer_layout)
    DrawerLayout mDrawerLayout;

    @InjectView(R.id.map_activity_drawer)
    RelativeLayout mDrawer;

    @Inject
    NavigationService mNavigator;

    @Inject
    LocationService mLocationService;

    private MapFragment mapFragment;
    /**
     * Holds weak references so attached fragments are not kept alive; cleared entries are skipped
     * in isConsumedByChild.
     */
    private List<WeakReference<Fragment>> mFragmentList = new ArrayList<WeakReference<Fragment>>();

    @Override
    public void onAttachFragment(Fragment fragment) {
        mFragmentList.add(new WeakReference<Fragment>(fragment));
    }

    @Override
    public void onBackPressed() {

        // The injected drawer is used directly because onCreate always sets this layout.
        if (mDrawerLayout.isDrawerOpen(mDrawer)) {
            mDrawerLayout.closeDrawer(mDrawer);
        } else if (isConsumedByChild()) {
            // back was consumed, do nothing
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        configureStrictMode();
        super.onCreate(savedInstanceState);
        mNavigator.setMapScreen(true);
        // Set up content view
        setContentView(R.layout.activity_map);

        // A null state means first creation; on recreation the fragment manager restores the
        // tagged map fragment, so no new one is made and getMapFragment is not called.
        boolean updateMap = savedInstanceState == null;
        if (updateMap) {
            mapFragment = getMapFragment();
            getFragmentManager()
                    .beginTransaction()
                    .replace(R.id.map_activity_content, mapFragment, TAG_MAP)
                    .commit();
        }
        // Added only if not already restored, so the drawer keeps a single navigation fragment.
        if (getFragmentManager().findFragmentByTag(TAG_NAVIGATION) == null) {
            FragmentManager fm = getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(R.id.map_activity_drawer, new NavigationFragment(), TAG_NAVIGATION);
            ft.commit();
        }
        // request location permissions if not yet granted
        if (!mLocationService.hasPermission()) {
            // The answer arrives in onRequestPermissionsResult, which recreates the activity on a
            // grant.
            mLocationService.requestLocationPermission(this);
        }
    }

    /**
     * Supplies the map fragment placed in the content area; called only on first creation.
     */
    protected abstract MapFragment getMapFragment();

    @Override
    protected void onResume() {
        super.onResume();
        // Handle menu toggle
        mMenuToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleDrawer();
            }

        });
    }

    @Override
    public void navigateTo(Place place) {
        mDrawerLayout.closeDrawer(mDrawer);	// Close first
        mNavigator.navigateTo(place, null);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        /*
        when an activity requires a runtime permission and a user provides it then
        the activity should be refreshed, in this case recreated so the flow
        executes as if the permission was available at its launch (onCreate())
         */
        if (requestCode == LocationService.REQUEST_PERMISSION_CODE &&
                permissions.length == 1 &&
                permissions[0].equals(Manifest.permission.ACCESS_FINE_LOCATION) &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED) {

            recreate();
        }
    }

    private boolean isConsumedByChild() {
        for (WeakReference<Fragment> fragmentReference : mFragmentList) {
            Fragment fragment = fragmentReference.get();
            if (fragment != null
                    && fragment.isVisible()
                    && fragment instanceof BackButtonConsumer
                    && ((BackButtonConsumer) fragment).onBackPressed() == BackButtonConsumer.CONSUMED) {
                return true;
            }
        }
        return false;
    }

    private void toggleDrawer() {
        if (mDrawerLayout.isDrawerOpen(mDrawer)){
            mDrawerLayout.closeDrawer(mDrawer);
        }else {
            mDrawerLayout.openDrawer(mDrawer);
        }
    }

    private static void configureStrictMode() {
    }
}
