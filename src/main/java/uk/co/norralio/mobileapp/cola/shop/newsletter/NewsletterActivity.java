package uk.co.norralio.mobileapp.cola.shop.newsletter;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import roboguice.activity.RoboActivity;

import uk.co.norralio.mobileapp.cola.R;
import uk.co.norralio.mobileapp.cola.launch.app.LaunchActivity;
import uk.co.norralio.mobileapp.cola.shop.utils.logging.DebugLogger;

/**
 * Hosts the newsletter sign-up flow: two fragments side by side when the layout has an interests
 * container, otherwise one container that swaps between the email and interests fragments.
 */
public class NewsletterActivity extends RoboActivity
    implements NewsletterEmailFragment.NewsletterEmailFragmentCallback {
  private static final String CLASS_TAG = NewsletterActivity.class.getSimpleName();

  private static final String EMAIL_PATTERN =
      "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";

  /**
   * The following key for the saved instance bundle is used to check whether the user clicked on the
   * sign up checkbox or not. If so, the first fragment will transfer its state to our second
   * fragment so that relevant interests can be activated.
   */
  public static final String INTERESTS_SECTION_ACTIVATED = "interestsSectionActivated";

  /**
   * This key is used to persist the email address typed by the user during the saving of the
   * activity instance state.
   */
  public static final String EMAIL_TOREGISTER_KEY = "emailToRegister";

  /**
   * This key is used to persist whether the user has signed up or not into the default shared
   * preferences
   */
  private static final String NEWSLETTER_SIGNED_UP = "newsletter_signed_up";

  /**
   * The two fragment objects that will be adjusted by this activity; a NewsletterEmailFragment is
   * used to prompt the user for an email address and a NewsletterInterestsFragment allows the user
   * to indicate which hobbies he/she has interests in.
   */
  private NewsletterEmailFragment mNewsletterEmailFragment;
  /**
   * Stays null in single-pane mode until the interests section is first shown, so code reading it
   * there must allow for null.
   */
  private NewsletterInterestsFragment mNewsletterInterestsFragment;

  /**
   * The address typed so far; in single-pane mode it is only updated by a successful
   * validateEmailAddress, and it is what gets handed to the registration service.
   */
  private String mEmailAddressTypedSofar;

  /**
   * Interests kept while no interests fragment holds them, e.g. after rotation or after backing
   * out of the interests section.
   */
  private Map<String, Boolean> mInterestsMap;

  /**
   * Decided in onCreate from the inflated layout, before any fragment work that depends on it.
   */
  private boolean mShowTwoFragments = false;

  /**
   * If the user decides to click on the sign up checkbox then the mInterestsSectionActivated flag
   * will be set thereby ensuring that the second section pertaining to the user's interests in
   * runnings, walking, cycling and others can be filled in.
   */
  private boolean mInterestsSectionActivated = false;

  /**
   * The flag indicating if we are now in the interests section. Remember that on phone sized
   * screens we have two users screens: one for entering an email address and the other for
   * indicating one's interests.
   */
  private boolean mNowShowingInterestSection = false;

  private Button mNextButton;

  @Override public void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);

    setContentView(R.layout.newsletter_activity);

    boolean cyclingInterest = false;
    boolean runningInterest = false;
    boolean walkingInterest = false;
    boolean otherInterest = false;

    // Missing keys read as false, so a bundle saved before any interests existed restores
    // everything unticked.
    if (savedInstanceState != null) {
      cyclingInterest = savedInstanceState.getBoolean(NewsletterInterestsFragment.CYCLING);
      runningInterest = savedInstanceState.getBoolean(NewsletterInterestsFragment.RUNNING);
      walkingInterest = savedInstanceState.getBoolean(NewsletterInterestsFragment.WALKING);
      otherInterest = savedInstanceState.getBoolean(NewsletterInterestsFragment.OTHER);

      //Recreate the interests' map:
      mInterestsMap = new HashMap<String, Boolean>();
      mInterestsMap.put(NewsletterInterestsFragment.CYCLING, cyclingInterest);
      mInterestsMap.put(NewsletterInterestsFragment.RUNNING, runningInterest);
      mInterestsMap.put(NewsletterInterestsFragment.WALKING, walkingInterest);
      mInterestsMap.put(NewsletterInterestsFragment.OTHER, otherInterest);

      mInterestsSectionActivated = savedInstanceState.getBoolean(INTERESTS_SECTION_ACTIVATED);
      mEmailAddressTypedSofar = savedInstanceState.getString(EMAIL_TOREGISTER_KEY);
    }

    // Only the two-pane layout contains this container, so its presence picks the mode.
    if (findViewById(R.id.newsletter_interests_content) != null) {
      mShowTwoFragments = true;
    }

    FragmentManager fragMgr = getFragmentManager();

    if (mShowTwoFragments) {
      Fragment checkFragment = null;
      if (savedInstanceState == null) {
        mNewsletterEmailFragment = new NewsletterEmailFragment();
        mNewsletterInterestsFragment = new NewsletterInterestsFragment();
      } else {
        // After recreation the framework has already restored whichever fragment sat in the email
        // container, and its type shows which section was visible.
        checkFragment = fragMgr.findFragmentById(R.id.newsletter_email_content);
        if (checkFragment != null) {
          if (checkFragment instanceof NewsletterEmailFragment) {
            mNewsletterEmailFragment = (NewsletterEmailFragment) checkFragment;
            // The interests fragment is rebuilt from the saved booleans rather than reused, so the
            // ticks survive rotation.
            recreateNewsletterInterestsFragment(cyclingInterest, runningInterest, walkingInterest,
                otherInterest);
          } else if (checkFragment instanceof NewsletterInterestsFragment) {
            //The interests fragment was showing: rebuild the email fragment with sign up enabled
            //and the email address typed so far.

            mInterestsSectionActivated = true;
            mNewsletterEmailFragment = new NewsletterEmailFragment();
            Bundle args = new Bundle();
            args.putBoolean(NewsletterEmailFragment.SIGNUP_CHECKBOX, true);
            args.putString(NewsletterEmailFragment.EMAIL_ADDRESS, mEmailAddressTypedSofar);
            mNewsletterEmailFragment.setArguments(args);

            recreateNewsletterInterestsFragment(cyclingInterest, runningInterest, walkingInterest,
                otherInterest);
          }
        } else {
          // With no restored fragment both are created fresh, as on a first launch.
          mNewsletterEmailFragment = new NewsletterEmailFragment();
          mNewsletterInterestsFragment = new NewsletterInterestsFragment();
        }
      }

      // Both fragments are replaced in one transaction so the two panes never show mismatched
      // state.
      fragMgr.beginTransaction()
          .replace(R.id.newsletter_email_content, mNewsletterEmailFragment)
          .replace(R.id.newsletter_interests_content, mNewsletterInterestsFragment)
          .commit();
    } else {
      //On the device screens we show just one fragment at a time:
      if (savedInstanceState == null) {
        mNewsletterEmailFragment = new NewsletterEmailFragment();
        fragMgr.beginTransaction().replace(R.id.newsletter_email_content, mNewsletterEmailFragment)
            .commit();
      } else {
        // Validation reads mNewsletterEmailFragment, which is still null here, so it checks the
        // restored mEmailAddressTypedSofar; the interests screen is only restored if that address
        // was valid.
        if (mInterestsSectionActivated && validateEmailAddress()) {
          recreateNewsletterInterestsFragment(cyclingInterest, runningInterest, walkingInterest,
              otherInterest);
          // The interests fragment goes into the email container because single-pane mode has only
          // that one slot.
          fragMgr.beginTransaction()
              .replace(R.id.newsletter_email_content, mNewsletterInterestsFragment)
              .commit();
          mNowShowingInterestSection = true;
        } else {
          // The fragment restored by the framework is reused so its typed text and checkbox state
          // are kept.
          mNewsletterEmailFragment = (NewsletterEmailFragment) fragMgr.findFragmentById(R.id.newsletter_email_content);
          fragMgr.beginTransaction()
              .replace(R.id.newsletter_email_content, mNewsletterEmailFragment)
              .commit();
        }
      }
    }

    //The next button shall either complete the sign up (after validating the email address),
    //move on to the interests section on single screen mode, or simply launch the application
    //if the user has not enabled the signup checkbox.
    mNextButton = (Button) findViewById(R.id.newsletter_next_button);
    mNextButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {

        // In two-pane mode the interests are already visible, so Next always tries to finish.
        if (mShowTwoFragments) {
          completeSignupProcess(mInterestsSectionActivated);
        } else {
          if (mInterestsSectionActivated) {
            if (mNowShowingInterestSection) {
              completeSignupProcess(mInterestsSectionActivated);
            } else {

              // The first press in single-pane sign-up mode only advances to the interests screen;
              // the second press completes.
              transferToInterestSection();
            }
          } else {
            completeSignupProcess(mInterestsSectionActivated);
          }
        }
      }
    });
    mNextButton.setEnabled(true);
  }

  /**
   * Builds a new interests fragment whose arguments carry the given ticks and start it enabled
   * as far as sign-up is.
   */
  private void recreateNewsletterInterestsFragment(final boolean cyclingInterest,
      final boolean runningInterest, final boolean walkingInterest, final boolean otherInterest) {
    mNewsletterInterestsFragment = new NewsletterInterestsFragment();
    Bundle args = new Bundle();
    //remember that if we are reconstructing the interest screen following a saved state bundle
    //then the interests will be initially enabled as far as the restored sign up is...
    args.putBoolean(NewsletterInterestsFragment.INITIALLY_ACTIVATED, mInterestsSectionActivated);
    //put the previously chosen interests into this newly created fragment
    args.putBoolean(NewsletterInterestsFragment.CYCLING, cyclingInterest);
    args.putBoolean(NewsletterInterestsFragment.RUNNING, runningInterest);
    args.putBoolean(NewsletterInterestsFragment.WALKING, walkingInterest);
    args.putBoolean(NewsletterInterestsFragment.OTHER, otherInterest);
    mNewsletterInterestsFragment.setArguments(args);
  }

  @Override public void onPause() {
    super.onPause();

    // These transactions are never committed, so they have no effect on the fragments.
    if (mShowTwoFragments) {
      if (mInterestsSectionActivated) {

        getFragmentManager().beginTransaction().remove(mNewsletterEmailFragment);
      } else {
        getFragmentManager().beginTransaction().remove(mNewsletterInterestsFragment);
      }
    }
  }

  @Override public void onResume() {
    super.onResume();
  }

  @Override public void onBackPressed() {
    if (!mShowTwoFragments && mNowShowingInterestSection) {
      //In the interests section the back button returns to the email section instead of leaving

      mInterestsMap = mNewsletterInterestsFragment.getUserInterests();

      getFragmentManager().beginTransaction().remove(mNewsletterInterestsFragment);
      // A new email fragment is created with the checkbox ticked and the last validated address,
      // since the earlier one was replaced.
      mNewsletterEmailFragment = new NewsletterEmailFragment();
      Bundle args = new Bundle();
      args.putBoolean(NewsletterEmailFragment.SIGNUP_CHECKBOX, true);
      args.putString(NewsletterEmailFragment.EMAIL_ADDRESS, mEmailAddressTypedSofar);
      mNewsletterEmailFragment.setArguments(args);

      getFragmentManager().beginTransaction()
          .replace(R.id.newsletter_email_content, mNewsletterEmailFragment)
          .commit();
      mNowShowingInterestSection = false;
    } else {
      super.onBackPressed();
    }
  }

  @Override protected void onSaveInstanceState(Bundle outState) {

    //Eventhough an email address is not yet ready for sign up we still
    //need to ensure that any part filled in email address is not lost:
    outState.putBoolean(INTERESTS_SECTION_ACTIVATED, mInterestsSectionActivated);
    // In two-pane mode the live text field holds the current address; in single-pane mode the
    // email fragment may not be showing, so the stored field is used.
    if (mShowTwoFragments) {
      //Store the current state of the email fragment (should the user decide to switch to the
      // interests section... or not for that
      //matter).
      outState.putString(EMAIL_TOREGISTER_KEY,
          mNewsletterEmailFragment.getUserEnteredEmailAddress());
    } else {
      //Singular screen displays mode... save any partial email address that has already been typed
      // by the user
      outState.putString(EMAIL_TOREGISTER_KEY, mEmailAddressTypedSofar);
    }

    //Now to save the previous state of the user's interests in the saved instance bundle:
    Map<String, Boolean> interestsMap = null;
    // Reading the live fragment first gives the newest ticks; the copied map is only the fallback.
    if (mNewsletterInterestsFragment != null) {
      interestsMap = mNewsletterInterestsFragment.getUserInterests();
    } else if (mInterestsMap != null) {
      interestsMap = mInterestsMap;
    }
    if (interestsMap != null) {
      for (Map.Entry<String, Boolean> entry : interestsMap.entrySet()) {

        // Each interest name is used directly as a bundle key, the same keys onCreate reads back.
        outState.putBoolean(entry.getKey(), entry.getValue());
      }
    }

    super.onSaveInstanceState(outState);
  }

  /**
   * Validates the address and, if it is valid, swaps the email fragment for the interests fragment
   * seeded with any remembered ticks.
   */
  private void transferToInterestSection() {
    if (!validateEmailAddress()) {
      DebugLogger.debug(CLASS_TAG, "bad email address...");
      int duration = Toast.LENGTH_LONG;
      CharSequence msgOfNotReady = getApplicationContext().getResources()
          .getText(R.string.newsletter_email_validation);
      Toast.makeText(getApplicationContext(), msgOfNotReady, duration).show();
    } else {

      //Replace the existing fragment with the interests fragment (note how our address entered by
      //the user is kept in mEmailAddressTypedSofar:
      mNewsletterInterestsFragment = new NewsletterInterestsFragment();
      Bundle args = new Bundle();
      //remember that if we are reconstructing the interest screen following a saved state bundle
      //then the interests will be initially enabled...
      args.putBoolean(NewsletterInterestsFragment.INITIALLY_ACTIVATED, true);
      //put the previously saved interests into the interests fragment (if any!)
      if (mInterestsMap != null) {
        for (Map.Entry<String, Boolean> entry : mInterestsMap.entrySet()) {
          args.putBoolean(entry.getKey(), entry.getValue());
        }
      }

      mNewsletterInterestsFragment.setArguments(args);

      getFragmentManager().beginTransaction()
          .replace(R.id.newsletter_email_content, mNewsletterInterestsFragment)
          .commit();
      mNowShowingInterestSection = true;
    }
  }

  /**
   * With sign-up on, the address must validate before the service is started and the flag saved;
   * with sign-up off the app just moves on to LaunchActivity.
   */
  private void completeSignupProcess(boolean signupEnabled) {
    DebugLogger.debug(CLASS_TAG, "just clicked our next button...");
    if (signupEnabled) {
      if (validateEmailAddress()) {
        DebugLogger.debug(CLASS_TAG, "good email address...");
        // This relies on mNewsletterInterestsFragment being set, which is true in two-pane mode
        // and after the interests screen has been shown.
        launchNewsletterService();
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
            .edit()
            .putBoolean(NEWSLETTER_SIGNED_UP, signupEnabled)
            .apply();
        startActivity(new Intent(getApplicationContext(), LaunchActivity.class));
      } else {
        DebugLogger.debug(CLASS_TAG, "bad email address...");
        int duration = Toast.LENGTH_LONG;
        CharSequence msgOfNotReady = getApplicationContext().getResources()
            .getText(R.string.newsletter_email_validation);
        Toast.makeText(getApplicationContext(), msgOfNotReady, duration).show();
      }
    } else {
      startActivity(new Intent(getApplicationContext(), LaunchActivity.class));
    }
  }

  /**
   * Returns whether the current address matches EMAIL_PATTERN and, as a side effect, stores it in
   * mEmailAddressTypedSofar when it does.
   */
  private boolean validateEmailAddress() {

    boolean isGoodAddress = false;

    String emailEntered = null;
    if (mShowTwoFragments) {
      emailEntered = mNewsletterEmailFragment.getUserEnteredEmailAddress();
    } else {
      if (mNewsletterEmailFragment != null) {
        emailEntered = mNewsletterEmailFragment.getUserEnteredEmailAddress();
      } else {
        //Without an email fragment (e.g. after a rotation) the address typed so far is kept in
        //this activity's backing field.
        emailEntered = mEmailAddressTypedSofar;
      }
    }

    if (emailEntered != null) {

      String s = emailEntered.toString();
      if (s != null) {
        s = s.trim();
        // The length check and the pattern both use the trimmed text, so surrounding spaces (e.g.
        // from keyboard completion) are ignored.
        if (s.length() > 4) {
          Pattern matchToken = Pattern.compile(EMAIL_PATTERN);
          Matcher matcherOfEmail = matchToken.matcher(s);
          isGoodAddress = matcherOfEmail.matches();
        }
      }
    }

    if (isGoodAddress) {

      mEmailAddressTypedSofar = emailEntered.trim();
    }

    return isGoodAddress;
  }

  /**
   * The method to call that will invoke an intent to signup the newsletter_activity service.
   */
  private void launchNewsletterService() {
    DebugLogger.debug(CLASS_TAG, "entrance of launchNewsletterService... ");

    final SharedPreferences defaultPreferences =
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

    Map<String, Boolean> interests = mNewsletterInterestsFragment.getUserInterests();

    //Save the user's various interests in the shared preferences for later on:
    for (Map.Entry<String, Boolean> interest : interests.entrySet()) {
      DebugLogger.debug(CLASS_TAG,
          "key = " + interest.getKey() + " , value = " + interest.getValue());
      // Each interest is stored under its own name as the preference key, alongside
      // NEWSLETTER_SIGNED_UP.
      defaultPreferences.edit().putBoolean(interest.getKey(), interest.getValue()).apply();
    }

    //Hand the email address over to the registration service:
    Bundle personalBundle = new Bundle();
    DebugLogger.debug(CLASS_TAG, "mEmailAddressTypedSofar = " + mEmailAddressTypedSofar);
    // The service reads the address back under this same key.
    personalBundle.putString(EMAIL_TOREGISTER_KEY, mEmailAddressTypedSofar);

    Context context = getApplicationContext();
    Intent intent = new Intent(context, NewsletterIntentService.class);
    intent.putExtras(personalBundle);
    DebugLogger.debug(CLASS_TAG, "about to start the newsletter_activity service ...");

    context.startService(intent);
  }

  /**
   * This method will be called from within a fragment's method, so that the second fragment
   * consisting of the interests held by the user may be appropriately disabled/enabled as
   * necessary.
   *
   * @param signupEnabled true, if and only if, the sign up checkbox has been ticked.
   *
   * @see uk.co.norralio.mobileapp.cola.shop.newsletter.NewsletterEmailFragment.NewsletterEmailFragmentCallback
   */
  @Override public void onSignUpEnabled(boolean signupEnabled) {

    if (mNewsletterInterestsFragment != null) {
      mNewsletterInterestsFragment.enableInterests(signupEnabled);
    }

    // The label is switched directly on the button, so the Next/Skip wording always tracks the
    // checkbox.
    mInterestsSectionActivated = signupEnabled;

    if (signupEnabled) {
      mNextButton.setText("Next");
    } else {
      mNextButton.setText("Skip");
    }
  }
}
