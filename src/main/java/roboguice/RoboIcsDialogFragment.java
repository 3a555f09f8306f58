/*
 * Dialog fragment base that, after the superclass onCreate, injects its members from the host
 * activity's RoboGuice injector.
 */
package roboguice;

import android.app.DialogFragment;
import android.os.Bundle;

public abstract class RoboIcsDialogFragment extends DialogFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RoboGuice.getInjector(getActivity()).injectMembersWithoutViews(this);
    }
}
