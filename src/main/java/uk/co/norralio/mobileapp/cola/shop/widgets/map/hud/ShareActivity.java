package uk.co.norralio.mobileapp.cola.shop.widgets.map.hud;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import uk.co.norralio.mobileapp.cola.R;

/**
 * Calls out to the system for a platform appropriate share menu.
 */
public class ShareActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This requires a "point_extra" string extra; bundle is null if the intent carries no
        // extras at all.
        Bundle bundle = getIntent().getExtras();
        String gridRef = bundle.getString("point_extra");
        
        // only do this if we are starting the first time
        if (savedInstanceState == null) {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            String start = getString(R.string.map_location_details_share_first);
            String end = getString(R.string.map_location_details_share_second);
            sendIntent.putExtra(Intent.EXTRA_TEXT, start + " " + gridRef + end);
            sendIntent.putExtra(Intent.EXTRA_TITLE, start + " " + gridRef + end);
            sendIntent.setType("text/plain");
            startActivity(Intent.createChooser(sendIntent, getString(R.string.map_location_details_share_chooser)));
        }
    }

    /**
     * This activity exists only to launch the chooser, so it finishes on any focus change, whether
     * it gains or loses focus, and the map activity shows again.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // finish this activity as we are going to still be on the map activity
        finish();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // finish this activity as we are going to still be on the map activity
        finish();
    }
}
