/*
 * Concrete map screen that gives MapActivity a new plain MapFragment for its content area.
 */
package uk.co.norralio.mobileapp.cola.shop.app;

import uk.co.norralio.mobileapp.cola.shop.widgets.map.MapFragment;

public class MainActivity extends MapActivity {

    @Override
    protected MapFragment getMapFragment() {
        return new MapFragment();
    }

}
