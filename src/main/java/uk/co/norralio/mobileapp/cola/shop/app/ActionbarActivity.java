/*
 * Base activity for screens with a side navigation drawer and an action bar whose home icon opens
 * it. Subclasses call setDrawNavigation to set the layout, add a single NavigationFragment to the
 * drawer and wire the drawer toggle; until then the drawer views and toggle are not set up. Back
 * presses go first to an open drawer, then to visible attached fragments that implement
 * BackButtonConsumer, and only then to the default handling. Drawer picks arrive through
 * navigateTo and are passed to the injected NavigationService.
 */
package uk.co.norralio.mobileapp.cola.shop.app;

import android.app.ActionBar;
import android.app.Fragment;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.legacy.app.ActionBarDrawerToggle;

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

/**
 * Abstract class to provide navigation drawer, action bar and navigation callbacks.
 */
public abstract class ActionbarActivity extends RoboActivity implements NavigationCallback {

    private static final String TAG_NAVIGATION = "tag_navigation";

    @InjectView(R.id.actionbar_activity_drawer_layout)
    DrawerLayout mDrawerLayout;

    @InjectView(R.id.actionbar_activity_drawer)
    RelativeLayout mDrawer;
    @Inject
    protected NavigationService mNavigator;

    private ActionBarDrawerToggle mDrawerToggle;
    /**
     * Holds weak references so the list does not keep detached fragments alive; cleared entries
     * are skipped in isConsumedByChild.
     */
    private List<WeakReference<Fragment>> mFragmentList = new ArrayList<WeakReference<Fragment>>();

    @Override
    public void onAttachFragment(Fragment fragment) {
        mFragmentList.add(new WeakReference<Fragment>(fragment));
    }

    @Override
    public void onBackPressed() {
        // Looked up here instead of using the injected field, so a subclass that never called
        // setDrawNavigation gets null and falls through to the default back handling.
        View drawerView = findViewById(R.id.actionbar_activity_drawer);
        if (drawerView != null) {
            if (mDrawerLayout.isDrawerOpen(drawerView)) {
                mDrawerLayout.closeDrawer(drawerView);
            }else if (isConsumedByChild()){
                // back was consumed, do nothing
            } else {
                super.onBackPressed();
            }

        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Tells the navigator this is not the map screen; MapActivity sets it to true.
        mNavigator.setMapScreen(false);
    }

    @Override
    public void navigateTo(Place place) {
        // Closes the drawer before navigating, then passes the place with no extra data.
        mDrawerLayout.closeDrawer(mDrawer);
        mNavigator.navigateTo(place, null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Lets the toggle handle the home icon tap that opens or closes the drawer; mDrawerToggle
        // is only assigned in setDrawNavigation, so that call must come first.
        if (mDrawerToggle.onOptionsItemSelected(item)){
            return true;
        }else {
            return super.onOptionsItemSelected(item);
        }
    }

    protected void setDrawNavigation(){
        setContentView(R.layout.activity_actionbar);
        
        // Setup navigation drawer
        if (getFragmentManager().findFragmentByTag(TAG_NAVIGATION) == null) {
            getFragmentManager().beginTransaction().add(R.id.actionbar_activity_drawer,
                    new NavigationFragment(),
                    TAG_NAVIGATION).commit();
        }
        // ActionBarDrawerToggle ties together the proper interactions
        // between the navigation drawer and the action bar app icon.
        mDrawerToggle = new ActionBarDrawerToggle(this, 	// host Activity
                mDrawerLayout, 	// DrawerLayout object
                R.drawable.home_as_up_indicator_menu, 		// nav drawer icon to replace 'Up' caret
                R.string.drawer_open, 	// "open drawer" description
                R.string.drawer_close) { 	// "close drawer" description

            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                // Causes the options menu to be prepared again so it can reflect whether the
                // drawer is open.
                invalidateOptionsMenu();
            }

            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);

                invalidateOptionsMenu();
            }
        };
        mDrawerLayout.setDrawerListener(mDrawerToggle);

        // Actionbar stuff
        setActionBar(R.drawable.home_as_up_indicator_menu);
    }

    private boolean isConsumedByChild() {
        // Checks fragments in attach order and stops at the first visible consumer returning
        // CONSUMED; for example, with consumer B returning false and consumer C returning true,
        // B's handler still runs, then C ends the search.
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

    private void setActionBar(int icon) {
        ActionBar ac = getActionBar();
        ac.setHomeButtonEnabled(true);
        ac.setDisplayShowTitleEnabled(true);
        ac.setDisplayShowHomeEnabled(true);
        // The Up caret stays off; the drawer indicator icon passed in marks the home button
        // instead.
        ac.setDisplayHomeAsUpEnabled(false);
        ac.setIcon(icon);

    }

}
