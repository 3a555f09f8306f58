// Stand-in for the map SDK's MapFragment (uk.co.norralio.android.maps), which is not available.
package uk.co.norralio.android.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * A fragment showing a map. The map is built with the view, so {@link #getMap()} is null before
 * onCreateView and the same map until the view is built again.
 */
public class MapFragment extends Fragment {
    /**
     * Kept for subclasses, which set the products after the constructor.
     */
    protected OSMapOptions mOptions;

    private OSMap mMap;

    public MapFragment(OSMapOptions options) {
        mOptions = options;
    }

    public OSMap getMap() {
        return mMap;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMap = new OSMap(getActivity());
        return mMap.getView();
    }
}
