package uk.co.norralio.mobileapp.cola.shop.newsletter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import roboguice.RoboIcsFragment;

import uk.co.norralio.mobileapp.cola.R;
import uk.co.norralio.mobileapp.cola.shop.information.InformationActivity;

/**
 * Shows the email field, the sign-up checkbox and the terms link, and reports checkbox changes to
 * the hosting activity.
 */
public class NewsletterEmailFragment extends RoboIcsFragment {
  /**
   * All of these constants will be required when the NewsletterActivity decides to transfer the
   * user's email address and sign up preference across to the interests fragment...
   */
  public static final String SIGNUP_CHECKBOX = "signup_checkbox";
  public static final String EMAIL_ADDRESS = "email_address";
  /**
   * The EditText allowing one to access the user-entered email address so long as this fragment
   * is instantiated.
   */
  private EditText mEmailAddress;
  private CheckBox mCheckBoxSignup;
  private TextView mShareTextView;

  /**
   * The callback object by the name NewsletterEmailFragmentCallback will be of type
   * NewsletterActivity and it is characteristic of this class to implement the interface method
   * named onSignUpEnabled when the signup check box is enabled.
   */
  private NewsletterEmailFragmentCallback mCallback;

  private static final String TERMS = "Terms";

  /**
   * The interface declared below is used to handle the case that the user decides to sign up and
   * hence we can enable the screens pertaining to the details of what an interest is and the
   * clicking on the various interest check boxes.
   */
  public interface NewsletterEmailFragmentCallback {
    /**
     * The following function will be called up from this fragment and shall be captured by
     * the newsletter activity itself. Thus it shall be possible to enable the appearance
     * of the portion of the screen pertaining to the sign up of the newsletter.
     *
     * @param signupEnabled true indicates that signup has been enabled; false, otherwise.
     */
    void onSignUpEnabled(boolean signupEnabled);
  }

  /**
   * The returned string is never null; an empty field gives "".
   */
  public String getUserEnteredEmailAddress() {
    String toReturn = mEmailAddress.getText().toString();
    if (toReturn == null) {
      toReturn = "";
    }
    return toReturn;
  }

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    Bundle bundle = getArguments();
    boolean signupEnabledInitially = false;
    // With arguments present but no address key the field gets null, which EditText shows as
    // empty.
    String emailAddressEnteredAlready =
        bundle != null ? bundle.getString(EMAIL_ADDRESS) : "";

    View view = inflater.inflate(R.layout.newsletter_email_fragment, container, false);
    mEmailAddress = (EditText) view.findViewById(R.id.newsletter_email_address);
    mEmailAddress.setText(emailAddressEnteredAlready);

    if (bundle != null) {
      signupEnabledInitially = bundle.getBoolean(SIGNUP_CHECKBOX);
    }
    mEmailAddress.setEnabled(signupEnabledInitially);

    mShareTextView = (TextView) view.findViewById(R.id.newsletter_share_text);
    mShareTextView.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        displayTandCs();
      }
    });
    //The following pieces of code will make the word terms underlined:
    SpannableString content = new SpannableString(mShareTextView.getText());
    String spannableContent = content.toString();
    int stringLength = spannableContent.length();
    // If the share text lacks "Terms" this is -1, and setSpan would then throw.
    int termsPosition = spannableContent.indexOf(TERMS);

    // The span runs from "Terms" to the end of the text, so any words after it are styled too.
    content.setSpan(new UnderlineSpan(), termsPosition, stringLength, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    int color = getResources().getColor(android.R.color.holo_blue_bright);
    content.setSpan(new ForegroundColorSpan(color), termsPosition, stringLength, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    mShareTextView.setText(content, TextView.BufferType.SPANNABLE);
    //End of piece of code to deal with underlining of the word terms.

    mCheckBoxSignup = (CheckBox) view.findViewById(R.id.newsletter_signup_checkbox);
    mCheckBoxSignup.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override public void onCheckedChanged(CompoundButton cb, boolean b) {
        // The callback fires twice per change, once from here and once below, so the handler must
        // tolerate repeats.
        enableScreenElements(cb.isChecked());
        //Note here that for our application the user's email address will only
        //be enabled if and only if his newsletter sign up preference shall be actively enabled.
        if (mCallback != null) {
          mCallback.onSignUpEnabled(cb.isChecked());
        }
      }
    });

    mCheckBoxSignup.setButtonDrawable(getResources().getDrawable(R.drawable.selector_newsletter_checkbox));
    // Setting checked after the listener is attached fires it whenever the value changes, which
    // notifies the activity of the initial state.
    mCheckBoxSignup.setChecked(signupEnabledInitially);

    return view;
  }

  @Override public void onAttach(Activity activity) {
    super.onAttach(activity);
    // A hosting activity that does not implement the callback makes this throw ClassCastException.
    mCallback = (NewsletterEmailFragmentCallback) activity;
  }

  @Override public void onResume() {
    super.onResume();

    if (mCheckBoxSignup != null) {

      // Reapplies the checkbox state on every resume, so the email field and the activity's flag
      // stay in step.
      enableScreenElements(mCheckBoxSignup.isChecked());
    } else {
      enableScreenElements(false);
    }
  }

  @Override public void onSaveInstanceState(Bundle outState) {
    //Very similar mechanism as explained in the body of the onViewCreated method:
    outState.putBoolean(SIGNUP_CHECKBOX, mCheckBoxSignup.isChecked());

    super.onSaveInstanceState(outState);
  }

  @Override public void onViewCreated(View view, Bundle savedInstanceState) {
    //If a saved state of this fragment exists, restore the sign up check box from it.
    super.onViewCreated(view, savedInstanceState);

    if (savedInstanceState != null) {
      boolean signupEnabled = savedInstanceState.getBoolean(SIGNUP_CHECKBOX, false);
      // This runs after onCreateView, so the saved checkbox state overrides the SIGNUP_CHECKBOX
      // argument.
      mCheckBoxSignup.setChecked(signupEnabled);
    }
  }

  /**
   * Enables or disables the email address field and notifies the callback of the sign up state.
   *
   * @param enable pass true along to this method so as to enable the panel display pertaining to
   * the newsletter registration; pass false, otherwise.
   */
  private void enableScreenElements(boolean enable) {
    mEmailAddress.setEnabled(enable);
    if (mCallback != null) {

      mCallback.onSignUpEnabled(enable);
    }
  }

  /**
   * This method will launch a new specifically dedicated activity (the InformationActivity class)
   * for the display of the Ordnance Survey mobile application's terms and conditions.
   */
  private void displayTandCs() {
    Context context = this.getActivity();
    // The title and URL are passed as extras under the keys InformationActivity reads.
    Intent intent = new Intent(context, InformationActivity.class);

    intent.putExtra("arg_item_title",
        context.getString(R.string.newsletter_tcs));
    intent.putExtra("arg_item_url",
        "file:///android_asset/html/TermsAndConditions.html");
    context.startActivity(intent);
  }
}
