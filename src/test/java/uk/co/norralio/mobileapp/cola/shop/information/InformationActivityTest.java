package uk.co.norralio.mobileapp.cola.shop.information;

import android.app.Activity;
import android.app.Application;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.Host;
import standin.Phone;
import uk.co.norralio.mobileapp.cola.R;
import uk.co.norralio.mobileapp.cola.shop.newsletter.NewsletterActivity;
import uk.co.norralio.mobileapp.cola.shop.support.app.SettingsActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J18: each information entry of the drawer, and the newsletter's terms link, opens
 * InformationActivity with its title and its page of the app's assets.
 */
@RunWith(RobolectricTestRunner.class)
public class InformationActivityTest {

    @Test
    public void drawerEntriesAndTermsLinkShowTheirPages() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Host.setUp(app);
        Phone phone = new Phone(false);
        phone.start(SettingsActivity.class);
        // Each row holds the drawer button's id, the title's string resource and the page's file
        // name under the assets' html folder. The loop casts by this order.
        Object[][] entries = {
                {R.id.navigation_btn_about, R.string.information_about, "About.html"},
                {R.id.navigation_btn_contact, R.string.information_contact, "ContactUs.html"},
                {R.id.navigation_btn_faq, R.string.information_faqs, "FAQ.html"},
                {R.id.navigation_btn_legal, R.string.information_legal, "TermsAndConditions.html"},
                {R.id.navigation_btn_privacy, R.string.information_privacy, "PrivacyPolicy.html"}};
        for (Object[] entry : entries) {
            // Drawer slides need drawn frames, which Robolectric has none of: the entry is tapped as it is.
            phone.current().findViewById((Integer) entry[0]).performClick();
            phone.step();
            assertPage(phone, app.getString((Integer) entry[1]), (String) entry[2]);
        }

        phone.start(NewsletterActivity.class);
        // The terms link is checked after the drawer pages, from a newsletter screen started
        // fresh.
        assertTrue(phone.click(R.id.newsletter_share_text));
        assertPage(phone, app.getString(R.string.newsletter_tcs), "TermsAndConditions.html");
    }

    /** The current screen is an information page with this title showing this asset; goes back. */
    private static void assertPage(Phone phone, String title, String page) throws Exception {
        Activity activity = phone.current();
        assertTrue(phone.screen(), activity instanceof InformationActivity);
        assertEquals(title, activity.getTitle().toString());
        // The WebView is taken as the content frame's first child. Any view placed ahead of it
        // breaks the cast.
        WebView web = (WebView) ((ViewGroup) activity.findViewById(R.id.activity_upnav_content)).getChildAt(0);
        assertEquals("file:///android_asset/html/" + page, shadowOf(web).getLastLoadedUrl());
        // Opening the asset proves the page is packaged as well as loaded. A missing file throws
        // here.
        activity.getAssets().open("html/" + page).close();
        // Back must return to the previous screen, because the next entry's button is looked up on
        // whatever screen is current.
        activity.onBackPressed();
        phone.step();
    }
}
