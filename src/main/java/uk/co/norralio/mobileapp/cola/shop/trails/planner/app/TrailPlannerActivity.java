package uk.co.norralio.mobileapp.cola.shop.trails.planner.app;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import javax.inject.Inject;

import roboguice.RoboIcsFragment;

import uk.co.norralio.android.maps.GridPoint;
import uk.co.norralio.mobileapp.cola.R;
import uk.co.norralio.mobileapp.cola.shop.app.MapActivity;
import uk.co.norralio.mobileapp.cola.shop.trails.TrailMapFragment;
import uk.co.norralio.mobileapp.cola.shop.trails.Workflow;
import uk.co.norralio.mobileapp.cola.shop.trails.planner.PlanningEditor;
import uk.co.norralio.mobileapp.cola.shop.warehouse.gis.Point;
import uk.co.norralio.mobileapp.cola.shop.widgets.map.MapFragment;

/**
 * Plans a trail on the map: each tap adds a point to the planning editor, whose trail the trail
 * map already draws. Done leads to the trail's details; discard drops the plan.
 */
public class TrailPlannerActivity extends MapActivity {

    @Override
    protected MapFragment getMapFragment() {
        // Only the map fragment differs from MapActivity. The planner controls come in as its
        // footer.
        return new PlannerMapFragment();
    }

    /**
     * Public and static, like the controls below, so the framework can recreate it.
     */
    public static class PlannerMapFragment extends TrailMapFragment {

        // A singleton, so this is the editor whose trail TrailMapFragment draws.
        @Inject
        private PlanningEditor mEditor;

        @Override
        protected Fragment getFooter() {
            return new PlannerControlsFragment();
        }

        @Override
        public void onMapClick(GridPoint gridPoint) {
            // The base handling runs first. The first tap then starts the PLANNED trail, and later
            // taps join its session.
            super.onMapClick(gridPoint);
            mEditor.addPoint(new Point(gridPoint.x, gridPoint.y));
        }
    }

    /**
     * This fragment and the map fragment are injected with the same singleton editor, so taps and
     * buttons act on one plan.
     */
    public static class PlannerControlsFragment extends RoboIcsFragment {

        @Inject
        private PlanningEditor mEditor;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // false, because the fragment manager attaches the returned view itself.
            View view = inflater.inflate(R.layout.trails_planner_controls_fragment, container, false);
            view.findViewById(R.id.trails_planner_done).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // There is no trail until the first tap.
                    if (mEditor.isActive()) {
                        // The plan stays active here. The metadata screen finishes it on save, and
                        // up from there returns to it.
                        Workflow.navigateToTrailMetadataFromPlanning(getActivity(), mEditor.getUri());
                    }
                }
            });
            view.findViewById(R.id.trails_planner_discard).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mEditor.delete();
                }
            });
            return view;
        }
    }
}
