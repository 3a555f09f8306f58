/*
 * Abstract list fragment whose onCreate, once the superclass has run, injects its members via the
 * host activity's injector.
 */
package roboguice;

import android.app.ListFragment;
import android.os.Bundle;

public abstract class RoboICSListFragment
        extends ListFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RoboGuice.getInjector(getActivity()).injectMembersWithoutViews(this);
    }

}
