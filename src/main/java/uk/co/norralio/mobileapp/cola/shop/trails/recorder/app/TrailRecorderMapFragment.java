/*
 * Reuses TrailMapFragment for the recorder screen, supplying TrailRecorderHeaderFragment as the
 * header and TrailRecorderControlsFragment as the footer, and returning a new instance on each
 * call.
 */
package uk.co.norralio.mobileapp.cola.shop.trails.recorder.app;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import uk.co.norralio.mobileapp.cola.shop.trails.TrailMapFragment;

public class TrailRecorderMapFragment extends TrailMapFragment {
    @Override
    protected Fragment getHeader() {
        return new TrailRecorderHeaderFragment();
    }

    @Override
    protected Fragment getFooter() {
        return new TrailRecorderControlsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

}
