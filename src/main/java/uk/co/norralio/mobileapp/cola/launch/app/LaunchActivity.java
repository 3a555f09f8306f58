/*
 * Runs the startup screen. While resumed it binds to LaunchService; on each connect, resume or
 * completion report it posts a delayed check that reads the service's launch state and turns it
 * into a UI state. BUSY shows a progress fragment, and COMPLETED opens MainActivity and finishes.
 * COMPLETED_WITH_ERRORS shows an error fragment picked from the error list. READY asks for a
 * network choice, starts newsletter signup, or runs service.launch() on a worker thread. mResumed
 * and mService are shared by the handler, the connection and setUiState, and every check does
 * nothing while the activity is paused or unbound.
 */
package uk.co.norralio.mobileapp.cola.launch.app;

import android.app.Fragment;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import java.util.List;

import javax.inject.Inject;

import roboguice.activity.RoboActivity;

import uk.co.norralio.mobileapp.cola.R;
import uk.co.norralio.mobileapp.cola.launch.tasks.Status;
import uk.co.norralio.mobileapp.cola.launch.tasks.Task;
import uk.co.norralio.mobileapp.cola.shop.app.MainActivity;
import uk.co.norralio.mobileapp.cola.shop.newsletter.service.NewsletterManager;
import uk.co.norralio.mobileapp.cola.shop.register.till.MapAccountManager;
import uk.co.norralio.mobileapp.cola.shop.utils.network.NetworkService;

public class LaunchActivity extends RoboActivity implements NetworkChoiceDialogFragment.NetworkChoiceCallback
, LaunchErrorFragment.LaunchErrorCallback, InsufficientStorageFragment.InsufficientStorageCallback {

  /** Allows to seem to "wait a while" before we start looking for a workflow */
  private class LaunchWorkflow {

    /**
     * Built with the no-argument Handler constructor while the activity is being constructed, so
     * its messages run on the thread that constructs the activity.
     */
    private class LaunchHandler extends Handler {

      /**
       * START_SOON runs the state check on this thread; RETRY resets the service on a new thread
       * and then sends START_SOON, so the check runs back on this thread.
       */
      private static final int START_SOON = 1, RETRY = 2;

      private static final int START_SOON_DELAY = 500; // millis

      public void requestLaunch() {
        // Dropping any pending START_SOON merges a burst of requests (onResume,
        // onServiceConnected, onComplete) into one state check, 500 ms after the last request.
        removeMessages(START_SOON);
        sendEmptyMessageDelayed(START_SOON, START_SOON_DELAY);
      }

      public void requestRetry() {
        removeMessages(RETRY);
        sendEmptyMessageDelayed(RETRY, START_SOON_DELAY);
      }

      @Override
      public void handleMessage(final Message msg) {
        super.handleMessage(msg);

        switch (msg.what) {
          case START_SOON: {
            // A message can land after onPause or before the binding arrives; it is dropped, and
            // the next onResume or onServiceConnected posts a fresh request.
            if (!mResumed || mService == null) {
              break;
            }

            start();
            break;
          }
          case RETRY: {
            if (!mResumed || mService == null) {
              break;
            }

            // reset() runs off the handler thread; start() and the UI changes it makes come back to
            // the handler thread through START_SOON.
            final LaunchService service = mService;
            new Thread(new Runnable() {

              @Override
              public void run() {
                service.reset();

                sendEmptyMessage(START_SOON);
              }
            }).start();
            break;
          }
          default:
            throw new IllegalArgumentException("Unknown message");
        }
      }
    }

    private LaunchHandler mHandler = new LaunchHandler();

    public void requestLaunch() {
      mHandler.requestLaunch();
    }

    public void requestRetry() {
      mHandler.requestRetry();
    }

    public void retry() {
      // Does nothing while unbound; otherwise resets the service on the calling thread and then
      // queues the delayed RETRY path, which ends in a state check.
      if (mService == null) {
        return;
      }

      mService.reset();

      requestRetry();
    }

    private void start() {
      // The local copy keeps the worker thread's reference to the service even if
      // onServiceDisconnected later nulls mService.
      final LaunchService service = mService;

      if (service == null) {
        return;
      }

      final Status state = service.getLaunchState();

      switch (state) {
        case BUSY: {
          setUiState(UiState.PROGRESS);
          break;
        }
        case COMPLETED: {
          setUiState(UiState.COMPLETE);
          // move to Main Activity
          startMainActivity();
          break;
        }
        case COMPLETED_WITH_ERRORS: {
          setUiState(UiState.ERROR, service.getErrors());
          break;
        }
        case READY: {
          // The checks run in a fixed order: the cellular preference must be set, then newsletter
          // signup must not be needed, and only then does the launch start. When the service
          // finishes, onComplete posts another check, which reads COMPLETED or
          // COMPLETED_WITH_ERRORS.
          if (!mNetworkService.isCellularDownloadPreferenceSpecified()) {
            setUiState(UiState.REQUEST_NETWORK_CHOICE);
          } else {
            if (mNewsletterManager.isNewsletterSignupNecessary()) {
              mNewsletterManager.startNewsletterSignup();
            } else {
              new Thread(new Runnable() {
                @Override
                public void run() {
                  service.launch();
                }
              }).start();

              setUiState(UiState.PROGRESS);
            }
          }
          break;
        }
        default: {
          throw new IllegalArgumentException("Unsupported state");
        }
      }
    }

    private void startMainActivity() {
      Intent intent = new Intent(LaunchActivity.this, MainActivity.class);
      // The launch screen is started with FLAG_ACTIVITY_NEW_TASK, so the main screen opens in a
      // new task.
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      startActivity(intent);
      // Finished, so back on the main screen leaves the app instead of coming back here.
      finish();
    }
  }

  private enum UiState {
    REQUEST_NETWORK_CHOICE, PROGRESS, ERROR, COMPLETE
  }

  ;

  private final LaunchServiceConnection mLaunchConnection =
          new LaunchServiceConnection() {

            @Override
            public void onServiceConnected(final ComponentName name, final IBinder service) {
              super.onServiceConnected(name, service);

              // The binder returned by the service must be a LaunchServiceBinder, or this cast
              // throws.
              mService = ((LaunchService.LaunchServiceBinder) service).getService();

              // A check is queued as soon as the service is bound, because checks posted before
              // binding were dropped.
              mLaunchWorkflow.requestLaunch();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
              super.onServiceDisconnected(name);

              mService = null;
            }

            @Override
            public void onComplete() {
              super.onComplete();

              // When the service reports completion, the state is checked again, so the screen
              // moves on to the main screen or the error screen.
              mLaunchWorkflow.requestLaunch();
            }

            @Override
            public void onError(final Task.Milestone milestone,
                                final uk.co.norralio.mobileapp.cola.launch.tasks.Error error) {
              super.onError(milestone, error);

              if (milestone == Task.Milestone.PRE_FLIGHT) {
              }
            }
          };

  @Inject
  private MapAccountManager mManager;

  @Inject
  private NewsletterManager mNewsletterManager;

  @Inject
  private NetworkService mNetworkService;

  private LaunchWorkflow mLaunchWorkflow = new LaunchWorkflow();

  /**
   * Turns an error list into one content fragment: it picks the error to show, then reuses the
   * current fragment when it already has the right type, so a repeated ERROR state does not
   * rebuild the screen.
   */
  private class ErrorConcern {

    public Fragment getFragmentFor(final List<uk.co.norralio.mobileapp.cola.launch.tasks.Error> errors,
                                   final Fragment currentFragment) {

      return getErrorFragment(getMostSignificant(errors), currentFragment);

    }

    /**
     * Priority is NO_NETWORK_CHOICE, then NO_STORAGE_FOR_LAUNCH, then the first entry. For
     * example, [NO_NETWORK, NO_STORAGE_FOR_LAUNCH] gives NO_STORAGE_FOR_LAUNCH, which shows
     * InsufficientStorageFragment. An empty list reaches errors.get(0) and throws
     * IndexOutOfBoundsException.
     */
    private uk.co.norralio.mobileapp.cola.launch.tasks.Error getMostSignificant(final List<uk.co.norralio.mobileapp.cola.launch.tasks.Error> errors) {

      if (errors.contains(uk.co.norralio.mobileapp.cola.launch.tasks.Error.NO_NETWORK_CHOICE)) {
        return uk.co.norralio.mobileapp.cola.launch.tasks.Error.NO_NETWORK_CHOICE;
      } else if (errors.contains(uk.co.norralio.mobileapp.cola.launch.tasks.Error.NO_STORAGE_FOR_LAUNCH)) {
        return uk.co.norralio.mobileapp.cola.launch.tasks.Error.NO_STORAGE_FOR_LAUNCH;
      } else {
        return errors.get(0);
      }

    }

    private Fragment getErrorFragment(final uk.co.norralio.mobileapp.cola.launch.tasks.Error error,
                                      final Fragment currentFragment) {

      Fragment fragment;

      switch (error) {
        case NO_STORAGE_FOR_LAUNCH: {
          if (!(currentFragment instanceof InsufficientStorageFragment)) {
            fragment = new InsufficientStorageFragment();
          } else {
            fragment = currentFragment;
          }

          break;
        }

        default: {
          if (!(currentFragment instanceof LaunchErrorFragment)) {
            fragment = new LaunchErrorFragment();
          } else {
            fragment = currentFragment;
          }

          break;
        }

      } // switch

      return fragment;
    }

  }

  private static final String TAG_FRAGMENT = "tag_fragment";

  private ErrorConcern mErrorConcern = new ErrorConcern();

  /**
   * True from onResume until onPause; it gates both the handler's checks and setUiState.
   */
  private boolean mResumed = false;

  private UiState mUiState = UiState.PROGRESS;

  private NetworkChoiceDialogFragment mNetworkChoiceDialogFragment;

  @Override
  protected void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);

    setContentView(R.layout.launch_activity);
  }

  @Override
  protected void onResume() {
    super.onResume();

    mResumed = true;

    // The connection is opened before the check is requested. If the binding is not ready within
    // the 500 ms delay, the check is dropped and onServiceConnected queues another.
    mLaunchConnection.connect(getApplicationContext());

    mLaunchWorkflow.requestLaunch();
  }

  @Override
  protected void onPause() {
    super.onPause();

    mResumed = false;

    // Unbinding on every pause means mService can become null between checks.
    mLaunchConnection.disconnect();
  }

  /**
   * Back is swallowed, so the user stays on this screen until the launch ends or opens another
   * screen.
   */
  @Override
  public void onBackPressed() {
    // do nothing
  }

  @Override
  public void onLaunchRetry() {
    mLaunchWorkflow.retry();
  }

  private void removeContentFragment() {
    Fragment f = getFragmentManager().findFragmentById(R.id.launch_activity_content);

    if (f != null) {
      getFragmentManager().beginTransaction()
              .remove(f).commit();
    }
  }

  private void setContentFragment(Fragment f) {
    getFragmentManager().beginTransaction()
            .replace(R.id.launch_activity_content, f
                    , TAG_FRAGMENT).commit();
  }

  /**
   * Ignored while paused, so no fragment transaction is committed after onPause. The current
   * content fragment is read first so that ERROR and PROGRESS can keep a fragment that already has
   * the right type.
   */
  private void setUiState(final UiState to, List<uk.co.norralio.mobileapp.cola.launch.tasks.Error> errors) {
    if (!mResumed) {
      return;
    }

    Fragment f = getFragmentManager().findFragmentById(R.id.launch_activity_content);

    mUiState = to;

    switch (to) {
      case ERROR: {
        setContentFragment(mErrorConcern.getFragmentFor(errors, f));
        break;
      }

      case REQUEST_NETWORK_CHOICE: {
        try {
          Thread.sleep(750);
        } catch (Exception e) {
          e.printStackTrace();
        }
        showNetworkChoiceDialog();

        removeContentFragment();

        break;
      }

      case PROGRESS: {
        if (!(f instanceof LaunchProgressFragment)) {
          setContentFragment(new LaunchProgressFragment());
        }

        break;
      }

      case COMPLETE: {
        removeContentFragment();

        break;
      }

      default: {
        throw new IllegalArgumentException("unsupported UI state");
      }
    }
  }

  /**
   * Any earlier dialog under the "launchDialog" tag is removed first, so repeated READY checks
   * never stack dialogs. The new one cannot be cancelled, and it is retained across configuration
   * changes.
   */
  private void showNetworkChoiceDialog() {

    mNetworkChoiceDialogFragment = (NetworkChoiceDialogFragment) getFragmentManager().
            findFragmentByTag("launchDialog");

    if (mNetworkChoiceDialogFragment != null) {
      getFragmentManager().beginTransaction().remove(mNetworkChoiceDialogFragment).commit();
    }

    getFragmentManager().addOnBackStackChangedListener(null);

    mNetworkChoiceDialogFragment = NetworkChoiceDialogFragment.newInstance();
    mNetworkChoiceDialogFragment.setCancelable(false);
    mNetworkChoiceDialogFragment.setRetainInstance(true);
    mNetworkChoiceDialogFragment.show(getFragmentManager(), "launchDialog");
  }

  /**
   * Passes null errors, so it is only valid for states other than ERROR.
   */
  private void setUiState(final UiState to) {
    this.setUiState(to, null);
  }

  /**
   * Set from the binder in onServiceConnected and cleared in onServiceDisconnected; null means
   * unbound.
   */
  LaunchService mService;
}
