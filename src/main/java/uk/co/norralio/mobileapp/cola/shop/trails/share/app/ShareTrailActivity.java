/*
 * A headless activity that hands the trail Uri from its launching intent to ExportThread and then
 * finishes. The export runs asynchronously, so it outlives this activity, which closes on its
 * first focus change or back press.
 */
package uk.co.norralio.mobileapp.cola.shop.trails.share.app;

import android.net.Uri;
import android.os.Bundle;

import javax.inject.Inject;

import roboguice.activity.RoboActivity;

import uk.co.norralio.mobileapp.cola.shop.trails.share.gpx.exporter.ExportThread;

public class ShareTrailActivity extends RoboActivity {

    @Inject
    ExportThread mExport;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Skipped when the activity is restored from saved state, so recreation does not start a
        // second export.
        if (savedInstanceState == null) {
            // get the trail to send from link
            Uri trailUri = getIntent().getData();
            // export the trail and send it to other apps
            mExport.initExport(trailUri);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        finish();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

}
