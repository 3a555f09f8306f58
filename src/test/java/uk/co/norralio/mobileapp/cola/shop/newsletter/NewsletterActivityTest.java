/*
 * Checks the newsletter sign-up screen: the full sign-up, a refused address and a skip, and two
 * screen turns done with a recreated ActivityController. The sign-up path ticks the sign-up
 * checkbox, types an address, presses Next to reach the interests and presses Next again to send.
 * Results are read from HostServer's subscriber list, from the default SharedPreferences and from
 * which activity is current. openNewsletter runs before every test, so the two controller tests
 * also have a Phone activity open next to the one they build.
 */
package uk.co.norralio.mobileapp.cola.shop.newsletter;

import android.app.Application;
import android.os.Looper;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

import standin.Host;
import standin.HostServer;
import standin.Phone;
import uk.co.norralio.mobileapp.cola.R;
import uk.co.norralio.mobileapp.cola.launch.app.LaunchActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J17: NewsletterActivity on a phone: the address is checked, the interests picked and the
 * address posted to the newsletter server by NewsletterIntentService.
 */
@RunWith(RobolectricTestRunner.class)
public class NewsletterActivityTest {
    /**
     * One constant is both typed and expected back from the server, so the two always match.
     */
    private static final String ADDRESS = "walker@example.com";

    private Application mApp;
    private Phone mPhone;

    @Before
    public void openNewsletter() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        // Called before start, so the activity is created only after this set-up has run.
        Host.setUp(mApp);
        mPhone = new Phone(false);
        mPhone.start(NewsletterActivity.class);
    }

    @Test
    public void signupPostsTheAddressAndKeepsTheInterests() throws Exception {
        // The first click turns sign-up on; a second click, as at 258, turns it off again.
        mPhone.click(R.id.newsletter_signup_checkbox);
        type(ADDRESS);
        mPhone.click(R.id.newsletter_next_button);
        tickInterest(NewsletterInterestsFragment.WALKING);
        mPhone.click(R.id.newsletter_next_button);

        // The post has not reached the server when the click returns, so the phone runs until a
        // subscriber appears, with 60_000 as its limit.
        mPhone.runUntil(() -> !HostServer.subscribers().isEmpty(), 60_000);
        // A list of exactly one address also shows the address was posted once, not twice.
        assertEquals(Collections.singletonList(ADDRESS), HostServer.subscribers());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mApp);
        assertTrue(prefs.getBoolean(NewsletterInterestsFragment.WALKING, false));
        // The default here is true, so the test fails if cycling was never stored; it passes only
        // if false was stored.
        assertFalse(prefs.getBoolean(NewsletterInterestsFragment.CYCLING, true));
        assertTrue(mPhone.current() instanceof LaunchActivity);
    }

    @Test
    public void invalidAddressIsRefusedAndSkipPostsNothing() throws Exception {
        mPhone.click(R.id.newsletter_signup_checkbox);
        // Differs from ADDRESS only by the missing ".com".
        type("walker@example");
        mPhone.click(R.id.newsletter_next_button);
        assertEquals(mApp.getString(R.string.newsletter_email_validation), ShadowToast.getTextOfLatestToast());
        // The address field still showing means the screen did not move on to the interests.
        assertTrue(mPhone.current().findViewById(R.id.newsletter_email_address).isShown());

        mPhone.click(R.id.newsletter_signup_checkbox);
        // With sign-up off, the Next button reads "Skip".
        assertEquals("Skip", ((Button) mPhone.current().findViewById(R.id.newsletter_next_button)).getText().toString());
        mPhone.click(R.id.newsletter_next_button);
        assertTrue(mPhone.current() instanceof LaunchActivity);
        // Ten steps give any post the skip might have started time to reach the server before the
        // empty check, which could otherwise pass too early.
        for (int i = 0; i < 10; i++) {
            mPhone.step();
        }
        assertTrue(HostServer.subscribers().isEmpty());
    }

    /**
     * Sets the text directly, with no key events.
     */
    private void type(String text) {
        ((EditText) mPhone.current().findViewById(R.id.newsletter_email_address)).setText(text);
    }

    /**
     * Matches a row whose label equals the name exactly and ticks its checkbox. Only rows laid out
     * as list children are searched, so a row off screen fails with the screen dump.
     */
    private void tickInterest(String name) {
        ListView list = (ListView) mPhone.current().findViewById(R.id.newsletter_interestsList);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = (TextView) list.getChildAt(i).findViewById(R.id.newsletter_interestName);
            if (text.getText().toString().equals(name)) {
                list.getChildAt(i).findViewById(R.id.newsletter_interestCheckbox).performClick();
                return;
            }
        }
        throw new AssertionError("no interest " + name + " on\n" + mPhone.screen());
    }

    /** Issue 22: turned while the interests show, the screen still knows it: Back returns to the address. */
    @Test
    public void turnedOnTheInterestsBackReturnsToTheAddress() {
        // Built with Robolectric's controller rather than the Phone so that recreate() can turn
        // the screen.
        ActivityController<NewsletterActivity> newsletter = Robolectric.buildActivity(NewsletterActivity.class).setup();
        newsletter.get().findViewById(R.id.newsletter_signup_checkbox).performClick();
        ((EditText) newsletter.get().findViewById(R.id.newsletter_email_address)).setText(ADDRESS);
        newsletter.get().findViewById(R.id.newsletter_next_button).performClick();
        // Lets the main looper run the move to the interests before the turn.
        shadowOf(Looper.getMainLooper()).idle();

        // Destroys the activity and builds a new one from its saved state, as a screen turn does.
        newsletter.recreate();
        newsletter.get().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        // Back must step from the interests to the address screen, not close the activity.
        assertFalse(newsletter.get().isFinishing());
        assertEquals(ADDRESS, ((EditText) newsletter.get().findViewById(R.id.newsletter_email_address)).getText().toString());
    }

    /** Issue 27: on two panes, sign-up turned on and off again stays off for the interests after a turn. */
    @Test
    @Config(qualifiers = "sw600dp")
    public void twoPanesTurnedWithSignupOffKeepTheInterestsOff() {
        // sw600dp selects the two-pane layout, where the interests show next to the address.
        ActivityController<NewsletterActivity> newsletter = Robolectric.buildActivity(NewsletterActivity.class).setup();
        // Clicked twice: sign-up on, then off.
        newsletter.get().findViewById(R.id.newsletter_signup_checkbox).performClick();
        newsletter.get().findViewById(R.id.newsletter_signup_checkbox).performClick();

        newsletter.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = (ListView) newsletter.get().findViewById(R.id.newsletter_interestsList);
        // All four interest rows are laid out, and each checkbox must stay disabled after the
        // turn.
        assertEquals(4, list.getChildCount());
        for (int i = 0; i < list.getChildCount(); i++) {
            assertFalse(list.getChildAt(i).findViewById(R.id.newsletter_interestCheckbox).isEnabled());
        }
    }
}
