/*
 * Supplies the showroom header view, inflated without attaching it to the container, as a
 * fragment's onCreateView expects.
 */
package uk.co.norralio.mobileapp.cola.shop.showroom;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import roboguice.RoboIcsFragment;

import uk.co.norralio.mobileapp.cola.R;

public class ShowroomHeaderFragment extends RoboIcsFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.showroom_header_fragment, container, false);
	}
}
