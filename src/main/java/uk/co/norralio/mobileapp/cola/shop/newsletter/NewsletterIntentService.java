package uk.co.norralio.mobileapp.cola.shop.newsletter;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import javax.inject.Inject;

import roboguice.service.RoboIntentService;

import uk.co.norralio.mobileapp.cola.shop.utils.logging.DebugLogger;

/**
 * The service class NewsletterIntentService shall be kicked off off the UI thread so as to invoke
 * the NewsletterService class's subscribe method and, depending on the returned/server result, make
 * an entry into the default SharedPreferences database.
 */
public class NewsletterIntentService extends RoboIntentService {
  public static final String CLASS_TAG = NewsletterIntentService.class.getSimpleName();

  /**
   * Preference key under which an email address whose registration failed is kept.
   *
   * @see #onHandleIntent(Intent)
   */
  public static final String EMAIL_TO_SIGNUP = "emailaddress_to_signup";

  /**
   * Injected by RoboGuice when the service is created.
   */
  @Inject NewsletterService mNewsletterService;

  /**
   * @see RoboIntentService#RoboIntentService(String)
   */
  public NewsletterIntentService() {
    super(NewsletterIntentService.class.getSimpleName());
  }

  /**
   * Subscribes the email address passed in the intent to the newsletter service. On success any
   * stored email address under EMAIL_TO_SIGNUP is removed from the default shared preferences;
   * on failure the email address is stored there under that key.
   *
   * @param intent the intent passed in from the UI thread loaded with the already essential user
   * email.
   */
  @Override protected void onHandleIntent(Intent intent) {
    DebugLogger.debug(CLASS_TAG, "entrance of NewsletterIntentService...");

    // Null if the intent lacks the extra; subscribe receives that value unchanged.
    String userEnteredEmail = intent.getStringExtra(NewsletterActivity.EMAIL_TOREGISTER_KEY);
    boolean successfulRegistration = mNewsletterService.subscribe(userEnteredEmail);
    SharedPreferences defaultSharedPreferences =
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    if (successfulRegistration) {
      DebugLogger.debug(CLASS_TAG, "newsletter registration was successful");
      // On success any address left from an earlier failed attempt is dropped.
      defaultSharedPreferences.edit().remove(EMAIL_TO_SIGNUP).apply();
    } else {
      DebugLogger.debug(CLASS_TAG, "newsletter registration failed");
      // A failed address is kept so that a later attempt can find it under EMAIL_TO_SIGNUP.
      defaultSharedPreferences.edit().putString(EMAIL_TO_SIGNUP, userEnteredEmail).apply();
    }
  }
}
