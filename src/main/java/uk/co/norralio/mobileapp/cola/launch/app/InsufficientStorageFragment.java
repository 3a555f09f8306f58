package uk.co.norralio.mobileapp.cola.launch.app;

import android.app.Activity;
import android.content.ComponentName;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.text.DecimalFormat;

import roboguice.RoboIcsFragment;

import uk.co.norralio.mobileapp.cola.R;

/**
 * Informs the user that there is insufficient storage space to proceed with processing initial
 * catalog data.
 * <p/>
 */
public class InsufficientStorageFragment extends RoboIcsFragment {

    /** The activity that hosts this fragment. It must implement the relevant interface. */
    private InsufficientStorageCallback mCallback;

    /** Stores and manages estimated required storage. */
    private Storage mStorage = new Storage();

    private static final String KEY_STORAGE_REQUIRED = "storage_required";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        View view = inflater.inflate(R.layout.launch_storage_fragment, container, false);

        View retryView = view.findViewById(R.id.launch_storage_retry);
        retryView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                processRetry();
            }
        });

        // On a fresh start the estimate is hidden until the service reports it. After recreation
        // a saved value is shown straight away, without another query.
        if (savedState == null || !savedState.containsKey(KEY_STORAGE_REQUIRED)) {
            mStorage.init(view);
        } else {
            long storageRequired = savedState.getLong(KEY_STORAGE_REQUIRED);
            mStorage.init(view, storageRequired);
        }
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The size is saved only once it is known, so a recreated fragment either shows it
        // directly or queries again.
        if (mStorage.hasData()) {
            outState.putLong(KEY_STORAGE_REQUIRED, mStorage.mStorageRequired);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The service is queried only while no estimate is held. After an update or a restore,
        // resuming does not query again, but shows the estimate held.
        if (!mStorage.hasData()) {
            mStorage.requestUpdate();
        } else {
            mStorage.updateUi(getView(), mStorage.mStorageRequired);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException if the host activity does not implement
        // InsufficientStorageCallback.
        mCallback = (InsufficientStorageCallback) activity;
    }

    private void processRetry() {
        // mCallback stays null if the fragment was never attached, and then a retry tap does
        // nothing.
        if (null != mCallback) {
            mCallback.onLaunchRetry();
        }
    }

    /**
     * Stores and manages estimated required storage.
     * <p/>
     */
    private class Storage {

        /**
         * -1 marks "not yet known" and hides the estimate text.
         */
        private static final long UNKNOWN_SIZE = -1;

        /* Copy of current state that will survive configuration change. */
        private boolean mHasData;
        private long mStorageRequired = UNKNOWN_SIZE;

        /**
         * Shows the view with the estimate hidden. mHasData stays false, so onResume will ask the
         * service.
         */
        public void init(View fragmentMainView) {
            updateUi(fragmentMainView, UNKNOWN_SIZE);
        }

        public void init(View fragmentMainView, long storageRequired) {
            mHasData = true;
            mStorageRequired = storageRequired;
            updateUi(fragmentMainView, storageRequired);
        }

        public boolean hasData() {
            return mHasData;
        }

        public void requestUpdate() {
            mLaunchConnection.connect(getActivity());
        }

        /**
         * The value is stored even when the UI is not refreshed, so it is still saved on a
         * configuration change.
         */
        public void update(long storageRequired) {
            mHasData = true;
            mStorageRequired = storageRequired;

            // Only refresh the UI while the fragment is resumed.
            if (!isResumed()) {
                return;
            }

            updateUi(getView(), storageRequired);
        }

        private void updateUi(View fragmentMainView, long storageRequired) {
            TextView view =
                    (TextView) fragmentMainView.findViewById(R.id.launch_storage_estimated);
            // An unknown size hides the label and clears its text, so no old estimate stays
            // visible.
            if (storageRequired == UNKNOWN_SIZE) {
                view.setVisibility(View.INVISIBLE);
                view.setText("");
            } else {
                view.setVisibility(View.VISIBLE);
                String formattedSize = readableFileSize(storageRequired);
                view.setText(getString(R.string.launch_storage_estimated_message, formattedSize));
            }
        }

        private String readableFileSize(long size) {
            // Zero and negative sizes are shown as "0", because log10 is undefined for them.
            if (size <= 0) return "0";
            final String[] units = new String[]{"B", "KB", "MB", "GB", "TB"};
            // digitGroups picks the 1024-based unit. For example, 1536 gives
            // log10(1536)/log10(1024) ≈ 1.06, so 1; then 1536/1024 = 1.5 and the result is "1.5
            // KB".
            int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
            // At most one decimal place is shown, with grouping separators. For example, 1048576
            // formats as "1 MB".
            DecimalFormat format = new DecimalFormat("#,##0.#");
            return format.format(size / Math.pow(1024, digitGroups)) + " " + units[digitGroups];
        }

        private final LaunchServiceConnection mLaunchConnection = new LaunchServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                super.onServiceConnected(name, service);
                // The binder is assumed to be LaunchService's local binder, so the service runs in
                // the same process.
                LaunchService.LaunchServiceBinder binder = (LaunchService.LaunchServiceBinder) service;
                final LaunchService provider = binder.getService();
                // getStorageRequired runs off the main thread. onPostExecute hands the result back
                // on the main thread, where the UI can be touched.
                AsyncTask<Void,Void,Long> task = new AsyncTask<Void, Void, Long>() {

                    @Override
                    protected Long doInBackground(Void... params) {
                        return provider.getStorageRequired();
                    }

                    @Override
                    protected void onPostExecute(Long result) {
                        super.onPostExecute(result);
                        mStorage.update(result);
                    }
                };
                task.execute();
                // Unbinding happens right after the task starts. The task keeps its own reference
                // to the provider.
                mLaunchConnection.disconnect();
            }
        };
    }

    /**
     * The activity hosting this fragment must implement this interface in order to receive event callbacks.
     */
    public interface InsufficientStorageCallback {

        void onLaunchRetry();
    }
}
