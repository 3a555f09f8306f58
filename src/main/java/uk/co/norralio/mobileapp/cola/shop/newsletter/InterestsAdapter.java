package uk.co.norralio.mobileapp.cola.shop.newsletter;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import uk.co.norralio.mobileapp.cola.R;

/**
 * Lists the interests as rows of a checkbox and a name, and keeps a map of each interest's name
 * to whether it is ticked.
 */
public class InterestsAdapter extends ArrayAdapter<Interest> {

  /**
   * Keyed by name, so two interests with the same name share one entry and the last write wins.
   */
  private final Map<String, Boolean> mInterestsMap = new HashMap<String, Boolean>();

  /**
   * Rows are made enabled or disabled by this; later the fragment switches them itself.
   */
  private final boolean mInitiallyEnabled;

  public InterestsAdapter(Activity activity, ArrayList<Interest> interests, boolean initiallyEnabled) {
    // Resource id 0 because rows are built in createRow rather than inflated from a layout.
    super(activity, 0, interests);
    mInitiallyEnabled = initiallyEnabled;
    for (Interest interest : interests) {
      mInterestsMap.put(interest.getName(), interest.isChecked());
    }
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    View row = convertView;
    if (row == null) {
      row = createRow();
    }
    final Interest interest = getItem(position);

    CheckBox checkBox = (CheckBox) row.findViewById(R.id.newsletter_interestCheckbox);
    TextView name = (TextView) row.findViewById(R.id.newsletter_interestName);
    name.setText(interest.getName());

    // The listener is dropped while the row is bound, so a recycled row does not write its old
    // state into this interest.
    checkBox.setOnCheckedChangeListener(null);
    checkBox.setChecked(interest.isChecked());
    checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Both the item and the map change, so a rebound row and getInterestsMap agree.
        interest.setChecked(isChecked);
        mInterestsMap.put(interest.getName(), isChecked);
      }
    });
    return row;
  }

  /**
   * @return each interest's name mapped to whether it is ticked
   */
  public Map<String, Boolean> getInterestsMap() {
    // This is the live map, not a copy. Later ticks show up in it, and a caller's changes reach
    // the adapter.
    return mInterestsMap;
  }

  /**
   * Unticks every interest, so none is saved or sent.
   */
  public void clearInterestsMap() {
    // Only the data changes here. Checkboxes on screen show the change once their rows are bound
    // again.
    for (int i = 0; i < getCount(); i++) {
      Interest interest = getItem(i);
      interest.setChecked(false);
      mInterestsMap.put(interest.getName(), false);
    }
  }

  private View createRow() {
    LinearLayout row = new LinearLayout(getContext());
    row.setOrientation(LinearLayout.HORIZONTAL);
    row.setGravity(Gravity.CENTER_VERTICAL);

    CheckBox checkBox = new CheckBox(getContext());
    checkBox.setId(R.id.newsletter_interestCheckbox);
    // Only new rows take mInitiallyEnabled. A recycled row keeps whatever enabled state it already
    // has.
    checkBox.setEnabled(mInitiallyEnabled);
    row.addView(checkBox);

    TextView name = new TextView(getContext());
    name.setId(R.id.newsletter_interestName);
    name.setEnabled(mInitiallyEnabled);
    row.addView(name);
    return row;
  }
}
