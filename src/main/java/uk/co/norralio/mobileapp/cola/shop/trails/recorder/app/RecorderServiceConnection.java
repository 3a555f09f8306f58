package uk.co.norralio.mobileapp.cola.shop.trails.recorder.app;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.IBinder;
import android.util.Log;

/**
 * Starts and binds TrailRecorderService and, while bound, passes its recording events to the
 * callbacks below. They do nothing here; subclasses override the ones they need.
 */
public class RecorderServiceConnection implements ServiceConnection, TrailRecorderService.RecordingListener {

    /**
     * The application context is kept, so the binding does not hold the activity that called
     * connect.
     */
    private Context mAppContext;
    private boolean mServiceBound;
    private TrailRecorderService mService;

    /**
     * @return the bound service, or null until it is connected
     */
    public TrailRecorderService getService() {
        return mService;
    }

    /**
     * A second connect before disconnect does nothing, and the context it passes is ignored.
     */
    public void connect(Context context) {
        // The service is started as well as bound, so a recording goes on when every client has
        // unbound.
        if (!mServiceBound) {
            mAppContext = context.getApplicationContext();

            Intent recorder = new Intent(mAppContext, TrailRecorderService.class);
            mAppContext.startService(recorder);
            // Marked bound as soon as the bind is made, so a disconnect before the connection
            // arrives still unbinds.
            mServiceBound = mAppContext.bindService(recorder, this, Context.BIND_AUTO_CREATE);

            Log.d(RecorderServiceConnection.class.getSimpleName(), "Connection: connect");
        }
    }

    public void disconnect() {
        Log.d(RecorderServiceConnection.class.getSimpleName(), "Connection: disconnect");

        if (mServiceBound) {
            mAppContext.unbindService(this);
            mServiceBound = false;
        }

        // The listener is removed here because unbinding does not call onServiceDisconnected.
        if (mService != null) {
            mService.removeListener(this);
            mService = null;
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // The binder is the service's own RecordingServiceBinder, so the service object is used
        // directly.
        mService = ((TrailRecorderService.RecordingServiceBinder) service).getService();
        mService.addListener(this);
    }

    /**
     * The service process went away; the binding stays, so it connects again when the service is
     * restarted.
     */
    @Override
    public void onServiceDisconnected(ComponentName name) {
        mService = null;
    }

    @Override
    public void onPause() {

    }

    @Override
    public void onRecord() {

    }

    @Override
    public void onStop() {

    }

    @Override
    public void onGpsBad() {

    }

    @Override
    public void onGpsGood() {

    }

    @Override
    public void onTotalPoints(Uri trail, int totalPoints) {

    }
}
