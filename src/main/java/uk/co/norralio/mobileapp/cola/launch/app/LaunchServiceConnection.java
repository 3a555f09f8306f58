/*
 * Binds a client to LaunchService and relays TasksManager events to hooks that subclasses
 * override. connect starts and binds the service once, onServiceConnected registers a listener on
 * it, and disconnect unbinds and removes that listener. The onProgress, onComplete and onError
 * hooks do nothing here.
 */
package uk.co.norralio.mobileapp.cola.launch.app;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import uk.co.norralio.mobileapp.cola.launch.tasks.Task;
import uk.co.norralio.mobileapp.cola.launch.tasks.TasksManager;

public class LaunchServiceConnection implements ServiceConnection {

    private Context mAppContext;
    private boolean mServiceBound;
    private LaunchService mService;

    /**
     * Forwards progress only for MANDATORY. Both the MANDATORY milestone completion and the
     * overall completion call onComplete, so a subclass may see onComplete more than once per
     * launch.
     */
    private TasksManager.TasksManagerListener mTasksManagerListener =
            new TasksManager.TasksManagerListener() {
        @Override
        public void onError(Task.Milestone milestone, uk.co.norralio.mobileapp.cola.launch.tasks.Error error) {
            LaunchServiceConnection.this.onError(milestone, error);
        }

        @Override
        public void onProgress(Task.Milestone milestone, float progress) {
            if (milestone == Task.Milestone.MANDATORY) {
                LaunchServiceConnection.this.onProgress(milestone, progress);
            }
        }

        @Override
        public void onCompleteForMilestone(Task.Milestone milestone) {
            if (milestone == Task.Milestone.MANDATORY) {
                LaunchServiceConnection.this.onComplete();
            }
        }

        @Override
        public void onComplete() {
            LaunchServiceConnection.this.onComplete();
        }
    };

    /**
     * Null until onServiceConnected runs, and null again after disconnect.
     */
    public LaunchService getService() {
        return mService;
    }

    public void connect(Context context) {
        if (!mServiceBound) {
            // Keeps the application context so that unbindService in disconnect uses the same
            // context that did the binding.
            mAppContext = context.getApplicationContext();

            Intent serviceIntent = new Intent(mAppContext, LaunchService.class);
            // Starting the service as well as binding it keeps it alive after unbinding until it
            // calls stopSelf.
            mAppContext.startService(serviceIntent);
            mServiceBound = mAppContext.bindService(serviceIntent, this, Context.BIND_AUTO_CREATE);

            Log.d("LaunchServiceConnection", "Connection: connect" + LaunchServiceConnection.class.getSimpleName());
        }
    }

    public void disconnect() {
        Log.d("LaunchServiceConnection", "Connection: disconnect" + LaunchServiceConnection.class.getSimpleName());

        if (mServiceBound) {
            mAppContext.unbindService(this);
            mServiceBound = false;
        }

        // If the service never connected, mService is still null and only the unbind happens.
        if (mService != null) {
            mService.removeListener(mTasksManagerListener);
            mService = null;
        }
    }

    public void onProgress(Task.Milestone milestone , float progress) {

    }

    public void onComplete() {

    }

    public void onError(Task.Milestone milestone , uk.co.norralio.mobileapp.cola.launch.tasks.Error error) {

    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // The bound flag is set on connect already, so a disconnect before this callback unbinds.
        mServiceBound = true;
        mService = ((LaunchService.LaunchServiceBinder)service).getService();
        mService.addListener(mTasksManagerListener);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Handles the system dropping the service like a client disconnect, which clears the bound
        // flag and the listener.
        disconnect();
    }
}
