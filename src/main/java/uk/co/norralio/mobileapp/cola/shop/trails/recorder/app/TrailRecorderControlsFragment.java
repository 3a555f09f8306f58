/*
 * Keeps four buttons in step with TrailRecorderService. Each click calls the matching service
 * method, and the service reports back through the connection's record, pause and stop callbacks.
 * Each report, like the moment of binding, works out again which buttons are enabled. The button
 * views are looked up in onCreateView, which runs before onResume can connect and call
 * updateButtons.
 */
package uk.co.norralio.mobileapp.cola.shop.trails.recorder.app;

import android.content.ComponentName;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import roboguice.RoboIcsFragment;

import uk.co.norralio.mobileapp.cola.R;
import uk.co.norralio.mobileapp.cola.shop.trails.Workflow;
import uk.co.norralio.mobileapp.cola.shop.trails.recorder.service.RecordService;

/**
 * Record, pause, stop and discard buttons below the recorder map. They drive the recorder service
 * through a connection bound between onResume and onPause, and are enabled from its state.
 */
public class TrailRecorderControlsFragment extends RoboIcsFragment {

    private View mRecord;
    private View mPause;
    private View mStop;
    private View mDiscard;

    /**
     * The callbacks belong to this fragment and touch its views. This onPause is the service's
     * pause event, not the fragment lifecycle method further down.
     */
    private RecorderServiceConnection mServiceConnection = new RecorderServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // super has to run first: it stores the service and adds this as a listener, and
            // updateButtons reads the service back through getService.
            super.onServiceConnected(name, service);
            updateButtons();
        }

        @Override
        public void onRecord() {
            updateButtons();
        }

        @Override
        public void onPause() {
            updateButtons();
        }

        @Override
        public void onStop() {
            updateButtons();
        }
    };

    private final View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            TrailRecorderService service = mServiceConnection.getService();
            // One listener serves all four buttons, told apart by identity against the fields set
            // in onCreateView.
            if (v == mRecord) {
                service.record();
            } else if (v == mPause) {
                service.pause();
            } else if (v == mStop) {
                // stop() lets go of the trail, so its Uri is read first.
                Uri trail = service.getTrail();
                service.stop();
                // The Uri read before stop() opens the naming screen for the trail just recorded.
                Workflow.navigateToTrailMetadataFromRecorder(getActivity(), trail);
            } else if (v == mDiscard) {
                service.discard();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.trails_recorder_controls_fragment, container, false);
        mRecord = view.findViewById(R.id.trails_recorder_record);
        mPause = view.findViewById(R.id.trails_recorder_pause);
        mStop = view.findViewById(R.id.trails_recorder_stop);
        mDiscard = view.findViewById(R.id.trails_recorder_discard);
        // Every button gets the same shared listener instead of one listener per button.
        for (View button : new View[] {mRecord, mPause, mStop, mDiscard}) {
            button.setOnClickListener(mClickListener);
        }
        // All disabled until the service is bound.
        updateButtons();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // connect does nothing while already bound, so repeated resumes make one binding.
        mServiceConnection.connect(getActivity());
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unbinding also removes this connection as a listener, so events stop reaching the
        // fragment while it is paused. The service keeps running, because connect started it as
        // well as bound it.
        mServiceConnection.disconnect();
    }

    /**
     * Stop and discard need a trail, which exists only while recording or paused.
     */
    private void updateButtons() {
        TrailRecorderService service = mServiceConnection.getService();
        RecordService.ServiceState state = service == null ? null : service.getServiceState();
        // With PAUSED, record, stop and discard are on and pause is off. With RECORDING, record is
        // off and the other three are on. With no service the state is null and all four are off.
        boolean hasTrail = state == RecordService.ServiceState.RECORDING || state == RecordService.ServiceState.PAUSED;
        mRecord.setEnabled(service != null && state != RecordService.ServiceState.RECORDING);
        mPause.setEnabled(state == RecordService.ServiceState.RECORDING);
        mStop.setEnabled(hasTrail);
        mDiscard.setEnabled(hasTrail);
    }
}
