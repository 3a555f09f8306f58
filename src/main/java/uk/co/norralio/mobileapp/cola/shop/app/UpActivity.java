/*
 * Base activity that sets a shared up-navigation layout and an action bar whose home button acts
 * as Up. Tapping it navigates to the intent from getUpIntent, which each subclass supplies. Back
 * presses go first to visible attached fragments that implement BackButtonConsumer and otherwise
 * to the default handling.
 */
package uk.co.norralio.mobileapp.cola.shop.app;

import android.app.ActionBar;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.core.app.NavUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import roboguice.activity.RoboActivity;

import uk.co.norralio.mobileapp.cola.R;

/**
 * Abstract class to provide 'up' navigation and back button behaviour to subclasses.
 */

public abstract class UpActivity extends RoboActivity {

    /**
     * Holds weak references so attached fragments are not kept alive; cleared entries are skipped
     * in isConsumedByChild.
     */
    private List<WeakReference<Fragment>> mFragmentList = new ArrayList<WeakReference<Fragment>>();

    @Override
    public void onAttachFragment(Fragment fragment) {
        mFragmentList.add(new WeakReference<Fragment>(fragment));
    }

    @Override
    public void onBackPressed() {
        if (isConsumedByChild()) {
            // back was consumed, do nothing
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upnav);
        setActionBar(R.drawable.ic_action_navigation_home_as_up_indicator);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The home button tap is handled here and reported as consumed by returning true; other
        // items go to the superclass.
        if (id == android.R.id.home) { // Home/Up
            NavUtils.navigateUpTo(this, getUpIntent());
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }
    /**
     * Provides the intent used when navigating up from the action bar home button.
     */
    protected abstract Intent getUpIntent();

    private boolean isConsumedByChild() {
        // Stops at the first visible consumer returning CONSUMED; consumers checked earlier that
        // return false still have their handler run.
        for (WeakReference<Fragment> fragmentReference : mFragmentList) {
            Fragment fragment = fragmentReference.get();
            if (fragment != null
                    && fragment.isVisible()
                    && fragment instanceof BackButtonConsumer
                    && ((BackButtonConsumer) fragment).onBackPressed() == BackButtonConsumer.CONSUMED) {
                return true;
            }
        }
        return false;
    }

    private void setActionBar(int icon) {
        ActionBar ac = getActionBar();
        ac.setHomeButtonEnabled(true);
        ac.setDisplayShowTitleEnabled(true);
        ac.setDisplayShowHomeEnabled(true);
        // Shows the Up caret beside a transparent logo, so the home button reads as Up.
        ac.setDisplayHomeAsUpEnabled(true);
        ac.setLogo(android.R.color.transparent);

    }

}
