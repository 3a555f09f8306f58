/*
 * Shows a header strip over the trail recorder with average speed, distance, elapsed walking time
 * and a no-GPS warning, driven by the recorder service it binds to while resumed. On connect, and
 * on each record, pause or stop callback, the connection maps the service state to READY,
 * RECORDING or PAUSED. setState then hides or shows the header, recolours it and starts or stops
 * the timer. Point-count callbacks fill the speed and distance fields, fetching the figures from
 * TrailService off the main thread when the trail has two or more points. Results that arrive for
 * a trail other than the one RecordingEditor now returns, or after the fragment has left the
 * screen, are dropped.
 */
package uk.co.norralio.mobileapp.cola.shop.trails.recorder.app;

import android.content.ComponentName;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Chronometer;
import android.widget.TextView;

import javax.inject.Inject;

import roboguice.RoboIcsFragment;

import uk.co.norralio.mobileapp.cola.R;
import uk.co.norralio.mobileapp.cola.shop.trails.recorder.RecordingEditor;
import uk.co.norralio.mobileapp.cola.shop.trails.recorder.service.RecordService;
import uk.co.norralio.mobileapp.cola.shop.trails.service.TrailService;

public class TrailRecorderHeaderFragment extends RoboIcsFragment {
    /**
     * Header mode: READY hides the header, while RECORDING and PAUSED show it with the active or
     * inactive colour and a running or stopped timer.
     */
    private enum State {
        READY,
        RECORDING,
        PAUSED,
    }

    @Inject
    private TrailService mTrailService;

    @Inject
    private RecordingEditor mRecordingEditor;

    private TextView mAverageSpeed;
    private TextView mDistance;
    private View mNoGpsView;

    private Stopwatch mTotalTime;

    /**
     * Connected only between onResume and onPause; each callback here feeds setState, the GPS
     * warning or the speed and distance fields.
     */
    private RecorderServiceConnection mServiceConnection = new RecorderServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            super.onServiceConnected(name, service);
            TrailRecorderService trailRecorderService = getService();

            // Brings the header in line with whatever state the service already holds when binding
            // completes; any state other than RECORDING or PAUSED is shown as READY.
            RecordService.ServiceState state = trailRecorderService.getServiceState();
            switch (state) {
                case RECORDING:
                    TrailRecorderHeaderFragment.this.setState(State.RECORDING);
                    break;
                case PAUSED:
                    TrailRecorderHeaderFragment.this.setState(State.PAUSED);
                    break;
                default:
                    TrailRecorderHeaderFragment.this.setState(State.READY);
                    break;
            }
            // Asks for a fresh point count so the speed and distance fields fill in without
            // waiting for the next data change.
            trailRecorderService.requestTotalPoints();

            toggleGpsWarning();
        }

        @Override
        public void onGpsGood() {
            toggleGpsWarning();
        }

        @Override
        public void onGpsBad() {
            toggleGpsWarning();
        }

        @Override
        public void onRecord() {
            TrailRecorderHeaderFragment.this.setState(State.RECORDING);
        }

        @Override
        public void onPause() {
            TrailRecorderHeaderFragment.this.setState(State.PAUSED);
        }

        @Override
        public void onStop() {
            TrailRecorderHeaderFragment.this.setState(State.READY);
        }

        @Override
        public void onTotalPoints(Uri trailUri, int totalPoints) {
            // The check is by reference: a count is ignored unless its Uri is the same object the
            // editor returns now, and also once the fragment has no activity, since getString
            // would then throw.
            boolean outdated = trailUri != mRecordingEditor.getUri();
            if (getActivity() == null || outdated) {
                return;
            }
            // Zero or one point gives no segment to measure, so both fields get the not-available
            // text; a negative count throws IllegalStateException.
            if (totalPoints == 0) {
                onNoPoints();
            } else if (totalPoints == 1) {
                onSinglePoint();
            } else if (totalPoints >= 2) {
                onMultiPoint(trailUri);
            } else {
                throw new IllegalStateException("unsupported count: " + totalPoints);
            }
        }

        private void onNoPoints() {
            mDistance.setText(getString(R.string.trails_recorder_header_na));
            mAverageSpeed.setText(getString(R.string.trails_recorder_header_na));
        }

        private void onSinglePoint() {
            mDistance.setText(getString(R.string.trails_recorder_header_na));
            mAverageSpeed.setText(getString(R.string.trails_recorder_header_na));
        }

        // Distance and speed are looked up through TrailService on the thread pool so the query
        // stays off the main thread.
        private void onMultiPoint(final Uri trail) {
            new AsyncTask<Void, Void, String[]>() {

                @Override
                protected String[] doInBackground(Void... params) {
                    String distance = mTrailService.getDistance(trail);
                    String speed = mTrailService.getAverageSpeed(trail);
                    // Order matters: onPostExecute reads index 0 as speed and index 1 as distance.
                    return new String[] {speed, distance};
                }

                @Override
                protected void onPostExecute(String[] result) {
                    // Rechecked on return because the recording or the fragment may have changed
                    // while the lookup ran; nothing is written once the fragment is no longer
                    // resumed.
                    boolean outdated = trail != mRecordingEditor.getUri();
                    if (outdated) {
                        return;
                    }
                    if (!isResumed()) {
                        return;
                    }
                    mAverageSpeed.setText(result[0]);
                    mDistance.setText(result[1]);
                }

            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.trails_recorder_header_fragment, container, false);

        mAverageSpeed = (TextView) view.findViewById(R.id.trails_recorder_average_speed);
        mTotalTime = new Stopwatch((Chronometer) view.findViewById(R.id.trails_recorder_total_time));
        mDistance = (TextView) view.findViewById(R.id.trails_recorder_distance_value);
        mNoGpsView = view.findViewById(R.id.trails_recorder_no_gps);

        // Both figures start blank until the first point count arrives.
        TextView[] values = new TextView[] {
                mAverageSpeed,
                mDistance
        };
        reset(values);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedState) {
        super.onViewCreated(view, savedState);

        // Hidden until the service reports RECORDING or PAUSED; the timer is loaded with the
        // stored walking time but not started.
        setVisibility(View.GONE);
        mTotalTime.update();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Connect and disconnect are paired with resume and pause, so service callbacks only reach
        // this fragment while it is on screen.
        mServiceConnection.connect(getActivity());
    }

    @Override
    public void onPause() {
        super.onPause();
        mServiceConnection.disconnect();
    }

    /**
     * Every state change ends by recomputing the GPS warning, because whether it shows depends on
     * the recording state.
     */
    private void setState(State state) {
        switch (state) {
            case READY:
                setVisibility(View.GONE);
                break;
            case RECORDING:
                setVisibility(View.VISIBLE);
                setBackgroundColor(R.color.trails_recorder_info_background_active);
                // Reloads the stored walking time before ticking, so the timer continues from the
                // recorded total rather than from zero.
                mTotalTime.updateThenStartTimer();
                break;
            case PAUSED:
                setVisibility(View.VISIBLE);
                setBackgroundColor(R.color.trails_recorder_info_background_inactive);
                mTotalTime.stop();
                break;
            default:
                throw new IllegalStateException("unknown state");
        }

        toggleGpsWarning();
    }

    /**
     * Does nothing when getView() is null, as before onCreateView or after the view is destroyed;
     * setVisibility below follows the same rule.
     */
    private void setBackgroundColor(int colorResource) {
        View view = getView();
        if (view == null) {
            return;
        }
        view.setBackgroundColor(getResources().getColor(colorResource));
    }

    private void setVisibility(int visibility) {
        View view = getView();
        if (view == null) {
            return;
        }
        view.setVisibility(visibility);
    }

    /**
     * Shows the no-GPS warning only while recording with a bad location fix.
     */
    private void toggleGpsWarning() {
        // With no bound service, or with any state other than RECORDING (PAUSED included), the
        // warning is hidden; only RECORDING with a bad fix shows it.
        TrailRecorderService trailRecorderService = mServiceConnection.getService();
        if (trailRecorderService == null) {
            mNoGpsView.setVisibility(View.GONE);
            return;
        }
        boolean locationGood = trailRecorderService.isLocationGood();

        boolean isRecording = trailRecorderService.getServiceState() == RecordService.ServiceState.RECORDING;
        if (!isRecording) {
            mNoGpsView.setVisibility(View.GONE);
            return;
        }

        if (!isRecording) {
            // if paused, then ignore
        } else {
            if (locationGood) {
                mNoGpsView.setVisibility(View.GONE);
            } else {
                mNoGpsView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Wraps the Chronometer so it shows the trail's stored walking time rather than the time since
     * the view appeared.
     */
    private class Stopwatch {
        private final Chronometer mChronometer;

        public Stopwatch(Chronometer view) {
            mChronometer = view;
        }

        public void reset() {
            this.mChronometer.setBase(SystemClock.elapsedRealtime());
        }

        public void stop() {
            mChronometer.stop();
        }

        public void update() {
            updateView(false);
        }

        public void updateThenStartTimer() {
            updateView(true);
        }

        /**
         * Chronometer displays elapsedRealtime minus base, so setting base to now minus the
         * walking time shows that time: with 90000 ms walked, base is now - 90000 and it reads
         * 01:30. With no current trail the offset is 0 and it reads 00:00.
         */
        private void updateView(final boolean startTimer) {
            new AsyncTask<Void, Void, Long>() {
                @Override
                protected Long doInBackground(Void... params) {
                    Uri trail = mRecordingEditor.getUri();
                    if (trail == null) {
                        return 0l;
                    }
                    return mTrailService.getActualWalkingTimeInMillis(trail);
                }

                @Override
                protected void onPostExecute(Long offsetInMilliseconds) {
                    long base = SystemClock.elapsedRealtime() - offsetInMilliseconds;
                    mChronometer.setBase(base);
                    if (startTimer) {
                        mChronometer.start();
                    }
                }
            }.execute();
        }
    }

    /**
     * Clears each view's text; called only from onCreateView on the two value fields.
     */
    private void reset(TextView[] views) {
        for (TextView view : views) {
            view.setText(null);
        }
    }
}
