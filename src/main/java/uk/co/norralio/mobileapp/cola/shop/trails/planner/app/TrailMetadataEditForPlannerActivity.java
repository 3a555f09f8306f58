package uk.co.norralio.mobileapp.cola.shop.trails.planner.app;

import android.content.Intent;

import javax.inject.Inject;

import uk.co.norralio.mobileapp.cola.shop.trails.planner.PlanningEditor;
import uk.co.norralio.mobileapp.cola.shop.trails.viewer.app.TrailMetadataEditActivity;

/**
 * Names the trail being planned. Saving ends the plan; up returns to it unsaved.
 */
public class TrailMetadataEditForPlannerActivity extends TrailMetadataEditActivity {

    @Inject
    private PlanningEditor mPlanningEditor;

    @Override
    protected void onSaved() {
        // The editor lets go of the trail, so it leaves the map overlay and shows in the trails list.
        mPlanningEditor.finished();
        // finished() has to run before super, because super opens the viewer and finishes this
        // screen.
        super.onSaved();
    }

    @Override
    protected Intent getUpIntent() {
        // Up leaves the editor active, so the planner shows the same unsaved plan.
        return new Intent(this, TrailPlannerActivity.class);
    }
}
