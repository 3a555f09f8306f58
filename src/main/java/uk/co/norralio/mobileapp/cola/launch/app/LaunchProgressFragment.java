/*
 * Shows launch progress as a percentage bar and message, and shows a warning when a background
 * check finds no network. Its LaunchServiceConnection binds to LaunchService on resume and maps
 * each milestone report to a progress value between 0 and 1. Every report also restarts a
 * five-second timeout. InternetCheckHandler runs on the main looper and owns that timeout: when it
 * fires, it starts a thread that queries NetworkService and posts the result back as a message
 * that shows or hides the warning. Progress and warning visibility are saved in the instance state
 * and restored in onCreateView.
 */
package uk.co.norralio.mobileapp.cola.launch.app;

import android.content.ComponentName;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import javax.inject.Inject;

import roboguice.RoboIcsFragment;

import uk.co.norralio.mobileapp.cola.R;
import uk.co.norralio.mobileapp.cola.launch.tasks.Task;
import uk.co.norralio.mobileapp.cola.shop.utils.logging.DebugLogger;
import uk.co.norralio.mobileapp.cola.shop.utils.network.NetworkService;

public class LaunchProgressFragment extends RoboIcsFragment {

    /**
     * Converts a progress fraction from 0 to 1 into the integer percentage shown by the bar and
     * the message.
     */
    private static final int ONE_HUNDRED = 100;

    private static final int MESSAGE_NETWORK_CONNECTIVITY = 1;
    private static final int MESSAGE_NETWORK_CONNECTIVITY_LOST = 2;
    private static final int MESSAGE_PROGRESS_TIMEOUT = 3;

    /**
     * Milliseconds without a progress report before a connectivity check starts; onProgress and
     * onResume restart this wait.
     */
    private static final long MESSAGE_PROGRESS_TIMEOUT_DELAY = 5000;

    /**
     * setProgress skips this value and leaves the views as they are; mProgress holds it only until
     * onCreateView first sets a value.
     */
    private static final float UNKNOWN_PROGRESS = -1;

    private static final String KEY_INTERNET_WARNING_VISIBILITY = "internet_warning_shown";
    private static final String KEY_OVERALL_PROGRESS = "overall_progress";

    /**
     * Latest value given to setProgress, kept even while paused so that onSaveInstanceState can
     * store it.
     */
    private float mProgress = UNKNOWN_PROGRESS;

    /**
     * Read and written on the main thread only; the checking thread posts its clearing there.
     */
    private volatile int mCounter;
    /**
     * Current connectivity-check thread, or null when none has started or the last one has cleared
     * itself.
     */
    private volatile Thread mInternetCheckingThread;

    private ProgressBar mProgressBar;
    private TextView mMessage;
    private View mNetworkConnectivityWarning;

    @Inject
    private NetworkService mNetworkService;

    {
        mInternetCheckingThread = null;
        mCounter = 0;
    }

    /**
     * Bound to the main looper, so handleMessage runs on the UI thread even for messages sent by
     * the checking thread.
     */
    private final Handler mHandler = new InternetCheckHandler();

    /**
     * onProgress here only receives MANDATORY reports because LaunchServiceConnection filters out
     * the rest. onServiceConnected reads the service's current milestone so the bar catches up on
     * work done before binding.
     */
    private final LaunchServiceConnection mConnection = new LaunchServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            super.onServiceConnected(name, service);
            filterProgress();
        }

        @Override
        public void onProgress(Task.Milestone milestone, float progress) {
            super.onProgress(milestone, progress);
            filterProgress(milestone, progress);
            // A progress report means the launch is moving, so the warning hides and the
            // no-progress timeout starts again.
            mNetworkConnectivityWarning.setVisibility(View.INVISIBLE);
            resetInternetCheck();
        }

        private void filterProgress() {
            filterProgress(getService().getMilestone(), getService().getProgress());
        }

        // PRE_FLIGHT pins the bar at 0 and OPTIONAL at 1 (100%), MANDATORY passes the fraction
        // through, and any other milestone leaves the display unchanged.
        private void filterProgress(Task.Milestone milestone, float progress) {
            if (milestone == Task.Milestone.PRE_FLIGHT) {
                setProgress(0f);
            } else if (milestone == Task.Milestone.MANDATORY) {
                setProgress(progress);
            } else if (milestone == Task.Milestone.OPTIONAL) {
                setProgress(1f);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle
            savedInstanceState) {
        View result = inflater.inflate(
                R.layout.launch_progress_fragment,
                container,
                false);
        mMessage = (TextView) result.findViewById(R.id.launch_progress_fragment_message);
        mProgressBar = (ProgressBar) result.findViewById(R.id.launch_progress_fragment_progressbar);
        mNetworkConnectivityWarning = result.findViewById(
                R.id.launch_progress_fragment_no_network_connectivity);
        // Restores the warning first, so a warning shown before recreation stays until the next
        // check result or progress report.
        setNetworkConnectivityWarningVisibility(savedInstanceState);

        // setProgress updates views only once the fragment is resumed, so here it only records
        // mProgress; the bar first appears when the service connects after onResume.
        if (savedInstanceState != null) {
            setProgress(savedInstanceState.getFloat(KEY_OVERALL_PROGRESS));
        } else {
            setProgress(0f);
        }

        return result;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unbinding also detaches the listener, so no progress reaches the paused views.
        mConnection.disconnect();
        // Drops the pending timeout and any connectivity result messages that the checking thread
        // has sent but that have not been handled yet.
        mHandler.removeCallbacksAndMessages(null);
        if (mInternetCheckingThread != null) {
            // The thread only sees the interruption after hasNetworkConnectivity returns, and then
            // exits without posting a result.
            mInternetCheckingThread.interrupt();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        mConnection.connect(getActivity());
        // Each resume starts a fresh five-second wait.
        resetInternetCheck();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the raw View visibility constant, which setNetworkConnectivityWarningVisibility
        // passes straight back to setVisibility.
        outState.putInt(KEY_INTERNET_WARNING_VISIBILITY, mNetworkConnectivityWarning.getVisibility());
        outState.putFloat(KEY_OVERALL_PROGRESS, mProgress);
    }

    private void setProgress(final float progress) {
        DebugLogger.debug("§§ PROGRESS §§", "> UIProgress: " + progress);

        // Recorded before both checks below, so a value set while paused is still saved and
        // restored.
        mProgress = progress;

        // Callers must be on the main thread, so listener callbacks that reach here through
        // onProgress must arrive on it or this throws.
        if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
            throw new IllegalStateException("I should only be called on the UI thread!");
        }

        if (!isResumed()) {
            return;
        }

        // Skipping -1 leaves the last shown percentage in place.
        if (progress == UNKNOWN_PROGRESS) {
            return;
        }

        setProgressBar(progress);
        setProgressText(progress);
    }

    private void setProgressBar(float progress) {
        // For example, 0.456 rounds to 46, which goes into the secondary progress; the bar becomes
        // visible on its first update.
        int overallProgress = Math.round(progress * ONE_HUNDRED);

        mProgressBar.setSecondaryProgress(overallProgress);
        mProgressBar.setVisibility(View.VISIBLE);
    }

    private void setProgressText(float progress) {
        int percentage = Math.round(progress * ONE_HUNDRED);
        // The message format receives the same rounded integer as the bar, for example 46.
        String message = getString(R.string.launch_fragment_message_progress, percentage);
        mMessage.setText(message);
    }

    /**
     * Removing first keeps at most one timeout queued, so frequent progress reports keep pushing
     * the check back instead of stacking timeouts.
     */
    private void resetInternetCheck() {
        mHandler.removeMessages(MESSAGE_PROGRESS_TIMEOUT);
        mHandler.sendEmptyMessageDelayed(MESSAGE_PROGRESS_TIMEOUT, MESSAGE_PROGRESS_TIMEOUT_DELAY);
    }

    private void setNetworkConnectivityWarningVisibility(final Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            mNetworkConnectivityWarning.setVisibility(View.INVISIBLE);
        } else {
            mNetworkConnectivityWarning.setVisibility(
                    savedInstanceState.getInt(KEY_INTERNET_WARNING_VISIBILITY));
        }
    }

    private class InternetCheckHandler extends Handler {
        public InternetCheckHandler() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MESSAGE_NETWORK_CONNECTIVITY_LOST:
                    mNetworkConnectivityWarning.setVisibility(View.VISIBLE);
                    break;
                case MESSAGE_NETWORK_CONNECTIVITY:
                    mNetworkConnectivityWarning.setVisibility(View.INVISIBLE);
                    break;
                case MESSAGE_PROGRESS_TIMEOUT:
                    // mCounter counts timeouts since the last check finished. The first starts a
                    // check. The second and third only happen if resetInternetCheck ran while that
                    // check was still going, and they reschedule with growing delays. The fourth
                    // abandons the check.
                    mCounter++;
                    if (mCounter > 3) {
                        // No progress for several timeouts: abandon the running check and start a new one.
                        mCounter = 0;
                        mInternetCheckingThread.interrupt();
                        mInternetCheckingThread = null;
                    } else if (mCounter > 1) {
                        // A check is still running; wait longer before the next timeout
                        long delay = (long) (MESSAGE_PROGRESS_TIMEOUT_DELAY * Math.pow(mCounter, 1.5));
                        // For example, counter 2 gives 5000 × 2^1.5 ≈ 14142 ms, and counter 3
                        // gives about 25980 ms.
                        mHandler.sendEmptyMessageDelayed(MESSAGE_PROGRESS_TIMEOUT, delay);
                        break;
                    }
                    // Reached with counter 1, or with counter 0 after an abandoned check because
                    // that branch has no break. No further timeout is queued here, so the next one
                    // comes from resetInternetCheck.
                    mInternetCheckingThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Runs the possibly blocking network query off the main thread.
                            boolean hasConnectivity = mNetworkService.hasNetworkConnectivity();

                            // Thread.interrupted also clears the flag; an interrupted check posts
                            // neither a result nor the clearing runnable.
                            if (Thread.interrupted()) {
                                return;
                            }

                            if (hasConnectivity) {
                                // Sent to mHandler, so the warning change is applied on the main
                                // thread.
                                mHandler.sendEmptyMessage(MESSAGE_NETWORK_CONNECTIVITY);
                            } else {
                                mHandler.sendEmptyMessage(MESSAGE_NETWORK_CONNECTIVITY_LOST);
                            }
                            // Posted apart from mHandler, so onPause does not drop it.
                            final Thread check = Thread.currentThread();
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    // Only the current check clears itself, so a newer check
                                    // started meanwhile keeps its reference and counter.
                                    if (mInternetCheckingThread == check) {
                                        mInternetCheckingThread = null;
                                        mCounter = 0;
                                    }
                                }
                            });
                        }
                    });
                    mInternetCheckingThread.start();
                    break;
            }
        }
    }
}
