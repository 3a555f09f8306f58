/*
 * Shows one import state in a non-cancelable dialog. newInstance stores the state in the fragment
 * arguments, and onCreateDialog reads it to pick the message, the button label and the button
 * action. Every button action ends in closeGpxImport, which removes the fragment and finishes the
 * host activity. Cancelling also stops the import first, and viewing opens the trail grid first.
 */
package uk.co.norralio.mobileapp.cola.shop.trails.share.gpx.importer.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.inject.Inject;

import roboguice.RoboIcsDialogFragment;

import uk.co.norralio.mobileapp.cola.R;
import uk.co.norralio.mobileapp.cola.shop.trails.app.TrailGridActivity;
import uk.co.norralio.mobileapp.cola.shop.trails.share.gpx.importer.GpxImport;

public class GpxImportDialog extends RoboIcsDialogFragment {
    /**
     * Argument key holding the dialog state; the three constants below are its values.
     */
    public static final String GPX_IMPORTED = "gpx_imported";
    public static final int DIALOG_IMPORTING = 1;
    public static final int DIALOG_COMPLETE = 2;
    public static final int DIALOG_FAILED = 3;

    @Inject
    GpxImport mGpxImport;

    /**
     * Keeping the state in the arguments bundle lets the framework restore it when it re-creates
     * the fragment.
     */
    public static GpxImportDialog newInstance(int state) {
        GpxImportDialog gpxImportDialog = new GpxImportDialog();

        Bundle args = new Bundle();
        args.putInt(GPX_IMPORTED, state);
        gpxImportDialog.setArguments(args);

        return gpxImportDialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Any value other than DIALOG_COMPLETE or DIALOG_FAILED, including the 0 returned for a
        // missing key, shows the importing state.
        int importState = getArguments().getInt(GPX_IMPORTED);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View gpxImporterView = getActivity().getLayoutInflater().inflate(R.layout.gpx_importer_dialog, null);
        TextView messageView = (TextView) gpxImporterView.findViewById(R.id.gpx_importer_message);
        Button button = (Button) gpxImporterView.findViewById(R.id.gpx_importer_cancel_button);
        builder.setView(gpxImporterView);

        if (importState == DIALOG_COMPLETE) {
            messageView.setText(R.string.gpx_importer_message_import_complete);
            button.setText(R.string.gpx_importer_button_view_import);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewImport();
                }
            });
        } else if (importState == DIALOG_FAILED) {
            messageView.setText(R.string.gpx_importer_message_import_failed);
            button.setText(R.string.gpx_importer_button_close);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    closeFailedDialog();
                }
            });
        } else {
            messageView.setText(R.string.gpx_importer_message_importing);
            button.setText(R.string.gpx_importer_button_cancel_import);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cancelImport();
                }
            });

            // Only the importing state also marks the fragment itself non-cancelable, so back
            // cannot dismiss it while the import runs.
            setCancelable(false);
        }

        // Applies to every state, on top of the fragment setting above.
        builder.setCancelable(false);

        return builder.create();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The dialog already exists here because onCreateDialog runs before onCreateView; touches
        // outside it are ignored, so it closes only through its button.
        getDialog().setCanceledOnTouchOutside(false);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    // actions
    private void cancelImport() {
        // Tells the shared GpxImport to cancel before the screen is torn down.
        mGpxImport.cancelImport();
        closeGpxImport();
    }

    private void viewImport() {
        redirectToTrailList();
        closeGpxImport();
    }

    private void closeFailedDialog() {
        closeGpxImport();
    }

    // helper methods
    private void redirectToTrailList() {
        Activity activity = getActivity();

        // it is possible that the activity will not exist by this point
        if (activity == null) {
            return;
        }

        // open the my trails page in a new task
        Intent myTrailsIntent = new Intent(activity, TrailGridActivity.class);
        // Starts the trail grid in a new task; closeGpxImport then finishes the importing
        // activity.
        myTrailsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(myTrailsIntent);
    }

    private void closeGpxImport() {
        // The fragment is removed from its manager before the host activity is finished.
        getFragmentManager()
                .beginTransaction()
                .remove(this)
                .commit();
        getActivity().finish();
    }
}
