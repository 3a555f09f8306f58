/*
 * Plain fragment base that injects its members from the host activity's injector in onCreate.
 */
package roboguice;

import android.app.Fragment;
import android.os.Bundle;

public abstract class RoboIcsFragment extends Fragment {
   @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    RoboGuice.getInjector(getActivity()).injectMembersWithoutViews(this);
    }
}
