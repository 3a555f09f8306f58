/*
 * Hosts a TrailGridFragment in the action bar layout and opens a TrailViewerActivity for whichever
 * trail the fragment reports as selected, passing the trail uri as intent data.
 */
package uk.co.norralio.mobileapp.cola.shop.trails.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import uk.co.norralio.mobileapp.cola.R;
import uk.co.norralio.mobileapp.cola.shop.app.ActionbarActivity;
import uk.co.norralio.mobileapp.cola.shop.trails.viewer.app.TrailViewerActivity;

/**
 * Lists all the trails.
 */
public class TrailGridActivity extends ActionbarActivity
        implements TrailGridFragment.TrailGridCallback {

    //=========================================================================
    // Activity overrides
    //=========================================================================

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setDrawNavigation();

        // The fragment is added only on a fresh create; after recreation the FragmentManager
        // restores the existing one, so adding it again would stack a duplicate.
        if(savedInstanceState == null) {
            TrailGridFragment fragment = new TrailGridFragment();
            getFragmentManager().beginTransaction().add(R.id.actionbar_activity_content, fragment).commit();
        }
    }

    //=========================================================================
    // TrailGridFragment.TrailGridCallback
    //=========================================================================

    @Override
    public void onTrailSelected(Uri trail) {
        // Unlike the Workflow launchers, this one starts from the activity itself, so no new-task
        // flag is set.
        Intent intent = new Intent(this, TrailViewerActivity.class);
        intent.setData(trail);
        startActivity(intent);
    }
}
