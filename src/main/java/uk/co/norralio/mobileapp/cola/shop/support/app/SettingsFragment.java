/*
 * Shows the preferences from the user_settings XML, hides the download settings group on devices
 * without a cellular radio, and turns the newsletter preference into a button that starts
 * newsletter signup.
 */
package uk.co.norralio.mobileapp.cola.shop.support.app;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import javax.inject.Inject;

import roboguice.RoboGuice;

import uk.co.norralio.mobileapp.cola.R;
import uk.co.norralio.mobileapp.cola.shop.newsletter.service.NewsletterManager;
import uk.co.norralio.mobileapp.cola.shop.utils.network.NetworkService;

/**
 * Displays user settings
 *
 */
public class SettingsFragment extends PreferenceFragment {

    private static final String DOWNLOAD_SETTINGS = "download_settings";

    @Inject
    NetworkService mNetworkService;

    @Inject
    NewsletterManager mNewsletterManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Injection must run before the services are read below, because mNetworkService and
        // mNewsletterManager stay null until then.
        RoboGuice.getInjector(getActivity()).injectMembersWithoutViews(this);
        addPreferencesFromResource(R.xml.user_settings);
        Preference downloadPrefs = findPreference(DOWNLOAD_SETTINGS);
        if (!mNetworkService.hasCellularRadio()) {
            // remove network settings for non-cellular installs
            getPreferenceScreen().removePreference(downloadPrefs);
        }

        Preference newsletterPref = findPreference(getString(R.string.newsletter_has_shown_newsletter_key));
        // Returning true from the click handler marks the click as handled, so the preference's
        // default click handling does not also run.
        newsletterPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                mNewsletterManager.startNewsletterSignup();
                return true;
            }
        });
    }

}
