/*
 * Asks the system for any openable file through a chooser, then hands the chosen Uri to
 * ImportGpxActivity; every result, including a cancel, finishes this activity.
 */
package uk.co.norralio.mobileapp.cola.shop.trails.share.gpx.importer.app;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import roboguice.activity.RoboActivity;

import uk.co.norralio.mobileapp.cola.R;

public class GpxFileChooserActivity extends RoboActivity {
    // the request code for selecting files via intent.
    private static final int FILE_SELECT_CODE = 12340;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only a fresh start opens the picker; skipping it when saved state exists avoids
        // launching a second picker when the activity is re-created.
        if (savedInstanceState == null) {
            showFileChooser();
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Results with other request codes go to the superclass, and finish() below runs for them
        // too.
        switch (requestCode) {
            case FILE_SELECT_CODE:
                if (resultCode == RESULT_OK) {
                    launchImportActivity(data.getData());
                } else if (resultCode == RESULT_CANCELED) {
                    // the user cancelled choosing the file
                } else {
                    Toast.makeText(this, "Unable to open file", Toast.LENGTH_LONG).show();
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
        finish();
    }

    private void launchImportActivity(final Uri data) {
        Intent gpxImportIntent = new Intent(this, ImportGpxActivity.class);
        gpxImportIntent.setData(data);
        startActivity(gpxImportIntent);
    }

    private void showFileChooser() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        // The wildcard type with CATEGORY_OPENABLE offers every file that can be opened as a
        // stream, so nothing here restricts the choice to GPX files.
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        try {
            startActivityForResult(Intent.createChooser(intent, getString(R.string.import_gpx_chooser)), FILE_SELECT_CODE);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(this, getString(R.string.import_gpx_no_browser), Toast.LENGTH_LONG).show();
        }
    }
}
