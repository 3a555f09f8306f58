/*
 * Shows the launch error screen. It binds to LaunchService on its own, reads the current error
 * list, and shows a network section, a storage section or a generic section. The network and
 * storage sections open system settings screens. Retry is passed to the host activity through
 * LaunchErrorCallback, and an info button opens a dialog listing the errors last read. mErrors
 * holds that list between binder callbacks and is cleared when the service disconnects.
 */
package uk.co.norralio.mobileapp.cola.launch.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import roboguice.RoboIcsFragment;

import uk.co.norralio.mobileapp.cola.R;
import uk.co.norralio.mobileapp.cola.launch.tasks.Task;
import uk.co.norralio.mobileapp.cola.shop.utils.network.NetworkService;

public class LaunchErrorFragment extends RoboIcsFragment {

  /**
   * Must be implemented by the host activity, because onAttach casts the activity to it.
   */
  public interface LaunchErrorCallback {
    void onLaunchRetry();
  }

  @Inject
  private NetworkService mNetworkService;

  private LaunchErrorCallback mCallback;

  private static final int SETTINGS_CODE = 19876;

  /**
   * Its own binding to LaunchService, kept from onActivityCreated or onResume to onPause, used to
   * read the current error list.
   */
  private final LaunchServiceConnection mConnection =
          new LaunchServiceConnection() {
            private LaunchService mService;

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
              super.onServiceConnected(name, service);

              // processErrors runs before mErrors is set. It returns early if the view does not
              // exist yet, in which case every section stays hidden.
              mService = ((LaunchService.LaunchServiceBinder) service).getService();

              final List<uk.co.norralio.mobileapp.cola.launch.tasks.Error> errors = mService.getErrors();

              processErrors(errors);

              mErrors = errors;
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
              super.onServiceDisconnected(name);

              mErrors = null;

              mService = null;
            }

            @Override
            public void onError(Task.Milestone milestone, uk.co.norralio.mobileapp.cola.launch.tasks.Error error) {
              // This only refreshes the list used by the details dialog; the visible sections are
              // not rebuilt until the next connection.
              mErrors = mService.getErrors();
            };
          };

  private AlertDialog mDialog = null;

  private List<uk.co.norralio.mobileapp.cola.launch.tasks.Error> mErrors = null;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    final View view = inflater.inflate(
            R.layout.launch_error_fragment, container, false);

    view.
            findViewById(R.id.launch_error_retry).
            setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                processRetry();
              }
            });

    // On devices without a cellular radio the mobile-data settings button is hidden; networkError
    // only changes the visibility of its container.
    if (!mNetworkService.hasCellularRadio()) {
      final View child =
              view.findViewById(R.id.launch_error_mobile);

      child.setVisibility(View.GONE);
    }

    // Every section starts hidden until the bound service delivers its errors.
    resetErrorView(view);
    final ImageButton button =
            (ImageButton) view.findViewById(R.id.launch_error_item_other_action);

    button.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        final AlertDialog.Builder builder =
                new AlertDialog.Builder(getActivity());

        builder.setTitle(R.string.launch_error_other_details_title);

        String message;
        if (mErrors != null) {
          final List<String> messages =
                  new ArrayList<String>();

          // Each error is shown by its toString() value prefixed with ">", and entries are joined
          // with ",\n". For example, [NO_NETWORK, NO_STORAGE_AVAILABLE] gives two lines,
          // ">NO_NETWORK," and ">NO_STORAGE_AVAILABLE".
          for (final uk.co.norralio.mobileapp.cola.launch.tasks.Error error : mErrors) {
            // Each error is shown by its toString() value, for example "&gt;NO_NETWORK", and
            // entries are joined with ",\n".
            messages.add(">" + error);
          }

          message = TextUtils.join(",\n", messages);
        } else {
          // Before the first connection, or after a disconnect, the dialog opens with an empty
          // message.
          message = "";
        }

        builder.setMessage(message);

        builder.setPositiveButton(R.string.launch_error_other_details_dismiss,
                new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialogInterface, int i) {
                    mDialog.dismiss();

                    // Clearing the field means onPause will not dismiss a dialog that is already
                    // closed.
                    mDialog = null;
                  }
                });

        mDialog = builder.show();
      }
    });

    return view;
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);

    // Throws ClassCastException if the host activity does not implement LaunchErrorCallback.
    mCallback = (LaunchErrorCallback) activity;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    mConnection.connect(getActivity());
  }

  @Override
  public void onResume() {
    super.onResume();

    // onPause unbinds, so each resume binds again and re-reads the error list.
    mConnection.connect(getActivity());
  }

  @Override
  public void onPause() {
    super.onPause();

    mConnection.disconnect();

    // The open details dialog is closed on pause so it does not outlive the paused fragment.
    if (mDialog != null) {
      mDialog.dismiss();
      mDialog = null;
    }
  }

  private void launchSettings(final String action) {
    final Intent intent =
            new Intent(action);

    startActivityForResult(intent, SETTINGS_CODE);
  }

  /**
   * With a null view it does nothing. When the error is shown, the click listeners are set again
   * each time, opening the mobile network or Wi-Fi settings.
   */
  private void networkError(final View view, final boolean occurring) {
    if (view == null) {
      return;
    }

    if (occurring) {
      // Show those network error components

      view.
              findViewById(R.id.launch_error_network_container).
              setVisibility(View.VISIBLE);

      view.
              findViewById(R.id.launch_error_mobile).
              setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                  launchSettings(Settings.ACTION_WIRELESS_SETTINGS);
                }

              });

      view.
              findViewById(R.id.launch_error_wifi).
              setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                  launchSettings(Settings.ACTION_WIFI_SETTINGS);
                }
              });
    } else {
      view.
              findViewById(R.id.launch_error_network_container).
              setVisibility(View.GONE);
    }
  }

  /**
   * NO_NETWORK and NO_STORAGE_AVAILABLE count as specific errors and can show together; any other
   * list, including an empty one, shows only the generic section. For example, [NO_NETWORK,
   * UNKNOWN] shows the network section, while [UNKNOWN] shows the generic one.
   */
  private void processErrors(final List<uk.co.norralio.mobileapp.cola.launch.tasks.Error> errors) {
    if (getView() == null) {
      return;
    }

    final boolean noNetwork =
            errors.contains(uk.co.norralio.mobileapp.cola.launch.tasks.Error.NO_NETWORK);
    final boolean noStorage =
            errors.contains(uk.co.norralio.mobileapp.cola.launch.tasks.Error.NO_STORAGE_AVAILABLE);
    final boolean specificErrors = noNetwork || noStorage;

    if (specificErrors) {
      otherError(getView(), false);

      networkError(getView(), noNetwork);

      storageError(getView(), noStorage);
    } else {
      otherError(getView(), true);

      networkError(getView(), false);

      storageError(getView(), false);
    }
  }

  private void processRetry() {
    // mCallback is null until onAttach, so a tap before then is ignored.
    if (mCallback != null) {
      mCallback.onLaunchRetry();
    }
  }

  /**
   * Hides all three sections, which is also the state processErrors builds on.
   */
  private void resetErrorView(final View view) {
    if (view == null) {
      return;
    }

    networkError(view, false);

    storageError(view, false);

    otherError(view, false);
  }

  /**
   * When shown, the storage button opens the internal storage settings screen.
   */
  private void storageError(final View view, final boolean occurring) {
    if (view == null) {
      return;
    }

    if (occurring) {
      // Show those storage error components

      view.
              findViewById(R.id.launch_error_storage_container).
              setVisibility(View.VISIBLE);

      view.
              findViewById(R.id.launch_error_storage).
              setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                  launchSettings(Settings.ACTION_INTERNAL_STORAGE_SETTINGS);
                }

              });
    } else {
      view.
              findViewById(R.id.launch_error_storage_container).
              setVisibility(View.GONE);
    }
  }

  private void otherError(final View view, final boolean occurring) {
    if (view == null) {
      return;
    }

    if (occurring) {
      // Show those other error components

      view.
              findViewById(R.id.launch_error_other_container).
              setVisibility(View.VISIBLE);
    } else {
      view.
              findViewById(R.id.launch_error_other_container).
              setVisibility(View.GONE);
    }
  }
}
