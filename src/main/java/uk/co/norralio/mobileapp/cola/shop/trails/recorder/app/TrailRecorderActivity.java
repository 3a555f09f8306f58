package uk.co.norralio.mobileapp.cola.shop.trails.recorder.app;

import uk.co.norralio.mobileapp.cola.shop.app.MapActivity;
import uk.co.norralio.mobileapp.cola.shop.widgets.map.MapFragment;

/**
 * Records a trail: the recorder map brings its stats header and its controls.
 */
public class TrailRecorderActivity extends MapActivity {

    @Override
    protected MapFragment getMapFragment() {
        // Everything specific to recording lives in this fragment. The activity only picks it.
        return new TrailRecorderMapFragment();
    }
}
