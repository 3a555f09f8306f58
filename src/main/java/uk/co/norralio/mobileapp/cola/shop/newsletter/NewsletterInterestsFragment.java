package uk.co.norralio.mobileapp.cola.shop.newsletter;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Map;

import roboguice.RoboIcsFragment;

import uk.co.norralio.mobileapp.cola.R;

public class NewsletterInterestsFragment extends RoboIcsFragment {
  /**
   * Key enabling one to check the enabled status of he/she's interests...
   */
  public static final String INITIALLY_ACTIVATED = "initiallyActivated";
  /**
   * These names are used as list labels, bundle keys and shared-preference keys all at once.
   */
  public static final String CYCLING = "Cycling";
  public static final String RUNNING = "Running";
  public static final String WALKING = "Walking";
  public static final String OTHER = "Other";

  private ListView mInterestsListView;
  private TextView mIamInterestedTextView;
  private InterestsAdapter mInterestsAdapter;

  private boolean mInterestsActivated;


  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    Bundle bundle = getArguments();
    boolean cycling = false;
    boolean running = false;
    boolean walking = false;
    boolean other = false;
    if (bundle != null) {
      // Missing flags read as false, so a fragment created without arguments starts disabled and
      // unticked.
      mInterestsActivated = bundle.getBoolean(INITIALLY_ACTIVATED);
      cycling = bundle.getBoolean(CYCLING, false);
      running = bundle.getBoolean(RUNNING, false);
      walking = bundle.getBoolean(WALKING, false);
      other = bundle.getBoolean(OTHER, false);
    }

    View view = inflater.inflate(R.layout.newsletter_interests_fragment, container, false);

    mIamInterestedTextView = (TextView) view.findViewById(R.id.newsletter_interests_text);

    //Set the enable status of the various UI elements on this fragment's view (depending if one is
    // coming from a rotation or single screen mode)
    mIamInterestedTextView.setEnabled(mInterestsActivated);

    mInterestsListView = (ListView) view.findViewById(R.id.newsletter_interestsList);

    // The adapter is built only once per fragment instance, so later ticks come from it rather
    // than from the arguments.
    displayListInterests(cycling, running, walking, other);

    return view;
  }

  /**
   * Remember that the code/statement in the definition of this method is necessary so as to
   * facilitate the correct restoration of this fragment's elements following a rotation.
   *
   * @param outState the bundle in which the fragment's state is saved.
   */
  @Override public void onSaveInstanceState(Bundle outState) {

    //All that we really require is to set this particular control so as to correctly restore
    //the enable status of the fragment's UI on orientation change:
    outState.putBoolean(INITIALLY_ACTIVATED, mInterestsActivated);

    super.onSaveInstanceState(outState);
  }

  /**
   * Saved state overrides the argument's enabled flag, because the user may have toggled sign-up
   * since the fragment was created.
   */
  @Override public void onViewCreated(View view, Bundle savedInstanceState) {
    //If a saved state of this fragment exists, restore the enabled status of the interests.
    super.onViewCreated(view, savedInstanceState);

    if (savedInstanceState != null) {

      mInterestsActivated = savedInstanceState.getBoolean(INITIALLY_ACTIVATED);

      enableInterests(mInterestsActivated);
    }
  }

  /**
   * Creates the adapter with the four interests in a fixed order: cycling, running, walking,
   * other.
   */
  private void displayListInterests(boolean cycling, boolean running, boolean walking,
      boolean other) {

    if (mInterestsAdapter == null) {
      ArrayList<Interest> interests = new ArrayList<Interest>();
      interests.add(new Interest(CYCLING, cycling));
      interests.add(new Interest(RUNNING, running));
      interests.add(new Interest(WALKING, walking));
      interests.add(new Interest(OTHER, other));

      Activity activity = getActivity();
      mInterestsAdapter = new InterestsAdapter(activity, interests, mInterestsActivated);
    }
    // Set on every call, since a view created again for the same fragment has a new list.
    mInterestsListView.setAdapter(mInterestsAdapter);
  }

  /**
   * The following method will enable or disable all relevant interest buttons (as well as other
   * child elements of this fragment's associated view); when disabling, all of the ticked buttons
   * are cleared (by setting them to unchecked states).
   *
   * @param enable pass true to enable all of the buttons, false to disable and clear them.
   */
  public void enableInterests(boolean enable) {
    mInterestsActivated = enable;
    if (mIamInterestedTextView != null) {
      mIamInterestedTextView.setEnabled(enable);
    }
    if (mInterestsListView != null) {
      mInterestsListView.setEnabled(enable);
      View interestRow;
      CheckBox checkBox;
      TextView textView;
      // Only rows that currently have views are visited; with the list fixed at four entries, all
      // of them normally do.
      for (int i = 0; i < mInterestsListView.getChildCount(); i++) {
        interestRow = mInterestsListView.getChildAt(i);
        checkBox = (CheckBox) interestRow.findViewById(R.id.newsletter_interestCheckbox);
        checkBox.setEnabled(enable);
        textView = (TextView) interestRow.findViewById(R.id.newsletter_interestName);
        textView.setEnabled(enable);

        if (!enable) {

          //The following condition will remove any highlighted check
          if (checkBox.isChecked()) {
            checkBox.setChecked(false);

            // The list's own checked state is cleared too, so it does not disagree with the
            // checkbox.
            mInterestsListView.setItemChecked(i, false);
          }
        }
      }

      if (!enable) {
        //All of the interest should be cleared away since the NewsletterFragment should no longer
        //be able to save the user's preferences in the shared preferences for later dissemination
        //to the newsletter_activity service... skipping this code snippet can lead to confusion
        //that the user has interests where in fact the current newsletter_activity application has
        //decided to ignore the user's interests because the user has decided to untick the
        //sign up check box...
        mInterestsAdapter.clearInterestsMap();
      }
    }
  }

  /**
   * This method will provide a map to be used in conjunction with the request being sent to the
   * newsletter_activity service. An indication of the user's various interests will be given by a
   * string key (among the following options: cycling, running, walking or other) and a boolean
   * value indicating whether or not the user has taken an interest in any of the aforementioned
   * areas.
   *
   * @return a map showing the various results of the user's interests.
   */
  public Map<String, Boolean> getUserInterests() {
    // Throws if called before onCreateView has built the adapter.
    return mInterestsAdapter.getInterestsMap();
  }
}
