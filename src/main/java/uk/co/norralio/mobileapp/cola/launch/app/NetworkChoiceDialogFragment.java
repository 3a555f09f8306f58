/*
 * Full-screen dialog that asks whether launch downloads may use mobile data. Either choice saves
 * the setting in NetworkService and then calls onLaunchRetry on the host activity. On devices
 * without a cellular radio, only a relabelled Wi-Fi option is shown.
 */
package uk.co.norralio.mobileapp.cola.launch.app;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import javax.inject.Inject;

import roboguice.RoboIcsDialogFragment;

import uk.co.norralio.mobileapp.cola.R;
import uk.co.norralio.mobileapp.cola.shop.utils.network.NetworkService;

public class NetworkChoiceDialogFragment extends RoboIcsDialogFragment {

    private NetworkChoiceCallback mCallback;

    @Inject
    private NetworkService mNetworkService;

    /**
     * The host activity must implement this, because onAttach casts the activity to it.
     */
    public interface NetworkChoiceCallback {
        void onLaunchRetry();
    }

    public static NetworkChoiceDialogFragment newInstance() {
        return new NetworkChoiceDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(), R.style.AppBaseThemeNoActionBar);
        Window window = dialog.getWindow();
        window.requestFeature(Window.FEATURE_NO_TITLE);
        // Fills the screen over a translucent background colour instead of sizing the dialog to
        // its content.
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        window.setBackgroundDrawable(new ColorDrawable(getResources().
                getColor(R.color.launch_transparent_black)));
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated with no parent, so the root's layout parameters are ignored and the window set
        // up in onCreateDialog decides the size.
        View view = inflater.inflate(R.layout.launch_network_choice_fragment, null);

        final TextView useWifi = (TextView) view.findViewById(R.id.launch_use_wifi);
        final View useMobile = view.findViewById(R.id.launch_use_mobile);

        useWifi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Choosing Wi-Fi stores that cellular downloads are not allowed before the launch
                // is retried.
                processMobileAllowed(false);
                dismiss();
            }
        });

        // Without a cellular radio, the mobile option is hidden and gets no listener, so Wi-Fi is
        // the only choice.
        if (mNetworkService.hasCellularRadio()) {
            useMobile.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    processMobileAllowed(true);
                    dismiss();
                }
            });

            useMobile.setVisibility(View.VISIBLE);
        } else {
            useWifi.setText(getString(R.string.launch_data_wifi_only));
            useMobile.setVisibility(View.GONE);
        }

        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host that does not implement NetworkChoiceCallback fails here with a
        // ClassCastException.
        mCallback = (NetworkChoiceCallback)activity;
    }

    private void processMobileAllowed(boolean allowed) {
        // Stored before the callback so that the retried launch sees the new choice.
        mNetworkService.setCellularDownloadAllowed(allowed);

        // mCallback is only null if the fragment was never attached.
        if (mCallback != null) {
            mCallback.onLaunchRetry();
        }
    }
}
