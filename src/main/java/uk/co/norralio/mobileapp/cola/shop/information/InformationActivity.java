package uk.co.norralio.mobileapp.cola.shop.information;

import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebView;

import uk.co.norralio.mobileapp.cola.R;
import uk.co.norralio.mobileapp.cola.shop.app.MainActivity;
import uk.co.norralio.mobileapp.cola.shop.app.UpActivity;

/**
 * Shows an information page (about, contact, FAQ, terms, privacy) from the app's assets under
 * the title given with it.
 */
public class InformationActivity extends UpActivity {

    /**
     * The title of the page, shown in the action bar.
     */
    private static final String ARG_ITEM_TITLE = "arg_item_title";

    /**
     * The page's URL, a file:///android_asset/html/ page.
     */
    private static final String ARG_ITEM_URL = "arg_item_url";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getStringExtra(ARG_ITEM_TITLE));

        // The WebView is built in code and added to the UpActivity content container, so this
        // screen needs no layout of its own.
        WebView page = new WebView(this);
        ((ViewGroup) findViewById(R.id.activity_upnav_content)).addView(page);
        // The URL is loaded as the caller gave it. Callers must put both extras under these same
        // key strings.
        page.loadUrl(getIntent().getStringExtra(ARG_ITEM_URL));
    }

    @Override
    protected Intent getUpIntent() {
        // Up always goes to the main screen, whichever screen opened this one.
        return new Intent(this, MainActivity.class);
    }
}
