package uk.co.norralio.mobileapp.cola.shop.newsletter.service;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import javax.inject.Inject;

import uk.co.norralio.mobileapp.cola.R;
import uk.co.norralio.mobileapp.cola.shop.newsletter.NewsletterActivity;
import uk.co.norralio.mobileapp.cola.shop.newsletter.NewsletterIntentService;
import uk.co.norralio.mobileapp.cola.shop.utils.logging.DebugLogger;

/**
 * Tracks first launch and whether the signup screen was shown, using default shared preferences.
 */
public class NewsletterManagerImpl implements NewsletterManager {
    private static final String CLASS_TAG = NewsletterManagerImpl.class.getSimpleName();

    private final Context mContext;
    public final String PREF_HAS_SHOWN_NEWSLETTER;
    private final String PREF_HAS_LAUNCHED;

    private final SharedPreferences mPrefs;

    private final boolean mHasLaunchedBefore;

    @Inject
    public NewsletterManagerImpl(Context context) {

        // The application context is kept so this long-lived object does not hold an activity.
        mContext = context.getApplicationContext();

        PREF_HAS_SHOWN_NEWSLETTER = context.getString(R.string.newsletter_has_shown_newsletter_key);
        PREF_HAS_LAUNCHED = context.getString(R.string.newsletter_has_launched);

        mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Read before the flag is written below, so on first launch this stays false for the life
        // of this instance.
        mHasLaunchedBefore = mPrefs.getBoolean(PREF_HAS_LAUNCHED, false);

        // we're opening the app for the first time. We know we haven't seen the newsletter then.
        if(!mHasLaunchedBefore) {
            // commit writes synchronously, so the flag is stored before construction finishes.
            mPrefs.edit()
                    .putBoolean(PREF_HAS_LAUNCHED, true)
                    .commit();
        }

        // A pending address in preferences triggers a background subscription on every
        // construction until something removes that key.
        boolean emailAddressForSignupExists = mPrefs.getString(NewsletterIntentService.EMAIL_TO_SIGNUP, null) != null;
        if(emailAddressForSignupExists) {
            String emailAddress = mPrefs.getString(NewsletterIntentService.EMAIL_TO_SIGNUP, null);
            DebugLogger.debug(CLASS_TAG, "emailAddress_to_signup = " + emailAddress);
            launchNewsletterService(emailAddress);
        }
    }

    @Override
    public boolean isNewsletterSignupNecessary() {
        // if we haven't launched the app before (first launch) then no need for signup
        boolean hasLaunchedBefore = mHasLaunchedBefore;

        // if we launched before but haven't shown the newsletter signup screen yet
        boolean hasNotShownEmailSignupBefore = !mPrefs.getBoolean(PREF_HAS_SHOWN_NEWSLETTER, false);

        // False on first launch even though the screen has not been shown yet.
        return (hasLaunchedBefore && hasNotShownEmailSignupBefore);
    }

    @Override
    public void startNewsletterSignup() {
        Intent intent = new Intent(mContext, NewsletterActivity.class);
        // Needed because the application context is not an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);

        // assume the user's either shown it before or they're never going to see it
        // we don't want it to come back up on the next launch
        mPrefs.edit().putBoolean(PREF_HAS_SHOWN_NEWSLETTER, true).commit();
    }

    private void launchNewsletterService(String emailAddress) {
        Bundle bundle = new Bundle();
        bundle.putSerializable(NewsletterActivity.EMAIL_TOREGISTER_KEY, emailAddress);

        Intent newsletterService = new Intent(mContext, NewsletterIntentService.class);
        newsletterService.putExtras(bundle);
        DebugLogger.debug(CLASS_TAG, "about to start the newsletter_activity service at launch...");
        mContext.startService(newsletterService);
    }
}
