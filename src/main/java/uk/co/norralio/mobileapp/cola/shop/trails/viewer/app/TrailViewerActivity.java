/*
 * Builds the viewer on first creation only: a TrailMapFragment gets the intent's trail Uri as its
 * argument and goes into the up-navigation content area. The edit action passes the same Uri to
 * the naming screen, and up leads to the trail grid.
 */
package uk.co.norralio.mobileapp.cola.shop.trails.viewer.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import uk.co.norralio.mobileapp.cola.R;
import uk.co.norralio.mobileapp.cola.shop.app.UpActivity;
import uk.co.norralio.mobileapp.cola.shop.trails.TrailMapFragment;
import uk.co.norralio.mobileapp.cola.shop.trails.Workflow;
import uk.co.norralio.mobileapp.cola.shop.trails.app.TrailGridActivity;

/**
 * Shows the trail of the intent's data Uri on the map, with an action to edit its name.
 */
public class TrailViewerActivity extends UpActivity {

    /**
     * Item id of the edit action; onOptionsItemSelected matches on it.
     */
    private static final int MENU_EDIT = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment manager restores the map after recreation.
        if (savedInstanceState == null) {
            Bundle args = new Bundle();
            // The map fragment reads the trail to draw from this argument.
            args.putParcelable(TrailMapFragment.ARG_TRAIL, getIntent().getData());
            TrailMapFragment mapFragment = new TrailMapFragment();
            mapFragment.setArguments(args);
            getFragmentManager().beginTransaction()
                    .add(R.id.activity_upnav_content, mapFragment)
                    .commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, MENU_EDIT, Menu.NONE, R.string.trails_viewer_edit)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_EDIT) {
            // The same data Uri is passed on, so the naming screen edits the trail shown here.
            Workflow.navigateToTrailMetadata(this, getIntent().getData());
            return true;
        }
        // Any other item goes to the superclass.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected Intent getUpIntent() {
        return new Intent(this, TrailGridActivity.class);
    }
}
