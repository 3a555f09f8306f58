package uk.co.norralio.mobileapp.cola.shop.trails.share.gpx.importer.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import roboguice.activity.RoboActivity;

import uk.co.norralio.mobileapp.cola.R;

/**
 * Starts the import service for the URI it was opened with and shows dialogs for the import
 * progress and its result.
 */
public class ImportGpxActivity extends RoboActivity {
    private static final String GPX_IMPORT_DIALOG = "gpx_import_dialog";
    private GpxImportDialog mGpxImportDialog;
    private ResultReceiver mResultReceiver;
    private boolean mInProgress;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.gpx_importer_activity);

        // create result receiver to listen for results when importing a file; the manifest keeps
        // this activity through a rotation, so the result comes back to this same instance
        mResultReceiver = new ResultReceiver(new Handler()) {
            @Override
            protected void onReceiveResult(final int resultCode, final Bundle resultData) {
                super.onReceiveResult(resultCode, resultData);

                // Back is allowed again once any result arrives, success or not.
                mInProgress = false;

                if (resultCode == GpxImportIntentService.IMPORT_COMPLETE) {
                    displayDialog(GpxImportDialog.DIALOG_COMPLETE);
                } else {
                    displayDialog(GpxImportDialog.DIALOG_FAILED);
                }
            }
        };

        Uri data = getIntent().getData();

        if (data != null) {
            // Intents typically carry a URI with them, which we then fetch the data for.
            getIntent().setData(null);
            try {
                // This is set before the service starts so back is blocked for the whole import.
                mInProgress = true;
                displayDialog(GpxImportDialog.DIALOG_IMPORTING);
                importData(data);
            } catch (Exception e) {
                throw new IllegalStateException("Gpx file import failed");
            }
        }
    }

    private void importData(final Uri data) {
        launchGpxImport(data);
    }

    private void launchGpxImport(final Uri data) {
        Intent importIntent = new Intent(getApplicationContext(), GpxImportIntentService.class);

        importIntent.putExtra(GpxImportIntentService.RESULT_RECEIVER, mResultReceiver);

        importIntent.setData(data);
        getApplicationContext().startService(importIntent);
    }

    private void displayDialog(int dialogType) {
        // check to see whether or not the activity still exists
        if (isFinishing()) {
            return;
        }

        // ensure only 1 dialog is live
        mGpxImportDialog = (GpxImportDialog) getFragmentManager().findFragmentByTag(GPX_IMPORT_DIALOG);
        // Any existing dialog is removed first, so the result dialog replaces the importing one
        // and is not stacked on it.
        if (mGpxImportDialog != null) {
            getFragmentManager()
                    .beginTransaction()
                    .remove(mGpxImportDialog)
                    .commitAllowingStateLoss();
        }

        mGpxImportDialog = GpxImportDialog.newInstance(dialogType);
        // A result can arrive after the state is saved, while the user is away; the dialog is then
        // added anyway and shows when the user comes back.
        getFragmentManager().beginTransaction().add(mGpxImportDialog, GPX_IMPORT_DIALOG).commitAllowingStateLoss();
    }

    @Override
    public void onBackPressed() {
        // do not allow back key to be pressed if a GPX file is being imported
        if (!mInProgress) {
            super.onBackPressed();
        }
    }
}
