/*
 * Runs the launch tasks of TasksManager as a foreground service and mirrors their progress in a
 * status-bar notification. launch enters the foreground and runs the tasks. A listener added in
 * onCreate updates the notification on progress, switches it to an error message when the
 * MANDATORY milestone completes with errors, and stops the service on overall completion. Clients
 * reach the service through LaunchServiceBinder to query state, errors, progress and storage for
 * the MANDATORY milestone, or to add their own listeners. NotificationHelper builds every
 * notification, including the foreground one, from one shared builder under one notification id.
 */
package uk.co.norralio.mobileapp.cola.launch.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import java.util.List;

import javax.inject.Inject;

import roboguice.service.RoboService;

import uk.co.norralio.mobileapp.cola.R;
import uk.co.norralio.mobileapp.cola.launch.tasks.Status;
import uk.co.norralio.mobileapp.cola.launch.tasks.Task;
import uk.co.norralio.mobileapp.cola.launch.tasks.TasksManager;
import uk.co.norralio.mobileapp.cola.shop.app.NotificationProvider;

/**
 * Service running the launch tasks in the foreground and reporting their progress.
 */
public class LaunchService extends RoboService {

    private static final String CLASS_TAG = LaunchService.class.getSimpleName();

    private final Service mService = new Service();
    private final NotificationHelper mNotificationHelper = new NotificationHelper();
    private final LaunchServiceBinder mLaunchServiceBinder = new LaunchServiceBinder();

    @Inject
    NotificationManager mNotificationManager;

    @Inject
    TasksManager mTasksManager;

    @Override
    public void onCreate() {
        super.onCreate();

        // Registered once per service instance and never removed here.
        mTasksManager.addListener(new TasksManager.TasksManagerListener() {
            @Override
            public void onError(Task.Milestone milestone, uk.co.norralio.mobileapp.cola.launch.tasks.Error error) {

            }

            @Override
            public void onProgress(Task.Milestone milestone, float progress) {
                // Progress is only shown while the manager as a whole is BUSY;
                // postProgressNotification also requires the MANDATORY milestone itself to be
                // BUSY.
                if (mTasksManager.getStatus() == Status.BUSY) {
                    mNotificationHelper.postProgressNotification(milestone, progress);
                }
            }

            @Override
            public void onCompleteForMilestone(Task.Milestone milestone) {
                // Only a MANDATORY completion with errors changes the notification; a clean
                // completion leaves it as it is until onComplete.
                if (milestone == Task.Milestone.MANDATORY
                        && mTasksManager.getStatusForMilestone(Task.Milestone.MANDATORY) ==
                        Status.COMPLETED_WITH_ERRORS) {
                    mNotificationHelper.postErrorNotification();
                }
            }

            @Override
            public void onComplete() {
                // When TasksManager reports overall completion, the notification is removed and
                // the service stops itself.
                mService.stopForeground();
            }
        });
    }

    @Override
    public IBinder onBind(Intent intent) {

        return mLaunchServiceBinder;
    }

    /**
     * Get the list of errors from the most recent attempt to launch the application if any
     * were reported.
     * @return the list of errors
     */
    public List<uk.co.norralio.mobileapp.cola.launch.tasks.Error> getErrors() {
        return mTasksManager.getErrorsForMilestone(Task.Milestone.MANDATORY);
    }

    /**
     * Method for checking how well/badly a relaunch is proceeding.
     * @return the state of the current launch
     */
    public Status getLaunchState() {
        // Overall READY takes priority. Otherwise a MANDATORY status of COMPLETED or
        // COMPLETED_WITH_ERRORS is returned as it is, and every other combination reads as BUSY.
        Status downloadState = mTasksManager.getStatus();
        Status tasksState = mTasksManager.getStatusForMilestone(Task.Milestone.MANDATORY);

        if (downloadState == Status.READY) {
            return Status.READY;
        } else if (tasksState == Status.COMPLETED || tasksState == Status.COMPLETED_WITH_ERRORS) {
            return tasksState;
        }

        return Status.BUSY;
    }

    public Task.Milestone getMilestone() {
        return mTasksManager.getMilestone();
    }

    public float getProgress() {
        float progress = mTasksManager.getProgressForMilestone(Task.Milestone.MANDATORY);

        // A -1 from the manager is reported as 0, so callers never see that value from here.
        if (progress == -1) {
            return 0;
        }

        return progress;
    }

    /**
     * Method for checking how much space is required for a relaunch.
     * @return the space required
     */
    public long getStorageRequired() {
        return mTasksManager.getStorageForMilestone(Task.Milestone.MANDATORY);
    }

    /**
     * Resets manager ready for a new relaunch attempt to be started
     */
    public void reset() {
        // Running tasks are cancelled before the manager's state is reset.
        mTasksManager.cancelTasks();
        mTasksManager.reset();
    }

    public void launch() {
        Status status = mTasksManager.getStatus();
        switch (status) {
            // A running launch is left alone; only an error is logged.
            case BUSY:
                Log.e(CLASS_TAG, "Why did you launch me?  I am busy!");
                break;
            case COMPLETED:
                Log.e(CLASS_TAG, "Why did you launch me?  I have completed!");
                // An already completed launch stops the service instead of running again.
                mService.stopForeground();
                break;
            case COMPLETED_WITH_ERRORS:
                // A failed attempt is reset and then runs like a fresh READY one.
                mTasksManager.reset();
                // fall through
            case READY:
                // Entering the foreground first posts a 0% notification, which also rebuilds the
                // builder after any earlier error text.
                mService.startForeground();
                mTasksManager.run();
                break;
            default:
                // Any other status is rejected with an IllegalArgumentException.
                throw new IllegalArgumentException("unsupported launch state");
        }
    }

    public void removeListener(TasksManager.TasksManagerListener listener) {
        mTasksManager.removeListener(listener);
    }

    public void addListener(TasksManager.TasksManagerListener listener) {
        mTasksManager.addListener(listener);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The service is started by LaunchServiceConnection.connect; START_NOT_STICKY means the
        // system does not recreate it after killing it.
        return START_NOT_STICKY;
    }

    private class Service {
        void startForeground() {
            // Progress 0 makes getBusyNotification build a fresh builder, which clears any error
            // text from an earlier attempt.
            Notification notification = mNotificationHelper.getBusyNotification(0f);
            LaunchService.this.startForeground(NotificationHelper.NOTIFICATION_ID, notification);
        }

        void stopForeground() {
            mNotificationHelper.clear();
            // Passing true removes the foreground notification; stopSelf then ends the started
            // service, which fully stops once no client is still bound.
            LaunchService.this.stopForeground(true);
            LaunchService.this.stopSelf();
        }
    }

    private class NotificationHelper {

        private static final int NOTIFICATION_ID = 1;
        private static final int ONE_HUNDRED = 100;

        private Notification.Builder mBuilder;

        public void postProgressNotification(Task.Milestone milestone, float progress) {
            // Only MANDATORY progress, and only while that milestone is still BUSY, reaches the
            // notification.
            if (milestone != Task.Milestone.MANDATORY) {
                return;
            }

            if (mTasksManager.getStatusForMilestone(milestone) != Status.BUSY) {
                return;
            }

            final Notification notification = getBusyNotification(progress);
            if (notification == null) {
                return;
            }

            mNotificationManager.notify(NOTIFICATION_ID, notification);
        }

        public void postErrorNotification() {
            final Notification notification = getErrorNotification();

            if (notification == null) {
                return;
            }

            mNotificationManager.notify(NOTIFICATION_ID, notification);
        }

        private Notification getErrorNotification() {
            // No builder exists until a busy notification has been built, so an error before
            // startForeground posts nothing.
            if (mBuilder == null) {
                return null;
            }

            // Keeps the title, content intent and progress bar of the last busy notification and
            // changes only the ticker and the text.
            mBuilder.setTicker(getString(R.string.main_notification_error_ticker))
                    .setContentText(getString(R.string.main_notification_error_text));

            return getNotification();
        }

        private Notification getBusyNotification(float progress) {
            // Truncates instead of rounding, so 0.999 gives 99 here while the fragment shows 100.
            final int percentage = (int) (progress * ONE_HUNDRED);
            final Context context = getApplicationContext();

            // Tapping the notification opens LaunchActivity; FLAG_UPDATE_CURRENT reuses one
            // pending intent for request code 0.
            final PendingIntent pendingIntent = PendingIntent.getActivity(
                    context,
                    0,
                    new Intent(context, LaunchActivity.class),
                    PendingIntent.FLAG_UPDATE_CURRENT);

            // Any value below 0.01 truncates to 0 and rebuilds the builder from scratch; higher
            // values only move the progress bar of the existing builder.
            final boolean resetNotification = percentage == 0;

            if (mBuilder == null || resetNotification) {
                mBuilder = NotificationProvider.createNotification(
                        context,
                        "uk.co.norralio.mobileapp.cola.ServiceChanel", // TODO use a constant instead
                        "Foreground Service") // TODO use a constant instead
                        .setContentIntent(pendingIntent)
                        .setContentTitle(context.getString(R.string.main_notification_title))
                        .setSmallIcon(R.drawable.ic_notification)
                        .setOnlyAlertOnce(true)
                        .setTicker(getString(R.string.main_notification_updating_ticker))
                        .setContentText(getString(R.string.main_notification_updating_text))
                        .setProgress(ONE_HUNDRED, 0, false);
            } else {
                mBuilder.setProgress(ONE_HUNDRED, percentage, false);
            }

            return getNotification();
        }

        private Notification getNotification() {
            if (mBuilder == null) {
                return null;
            }

            // build() exists from API 16 (JELLY_BEAN); older versions fall back to
            // getNotification.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                return mBuilder.build();
            } else {
                return mBuilder.getNotification();
            }
        }

        public void clear() {
            // Uses the same id as the foreground notification, so this removes whichever progress
            // or error notification is showing.
            mNotificationManager.cancel(NOTIFICATION_ID);
        }
    }

    public class LaunchServiceBinder extends Binder {

        /**
         * Method for accessing the service.
         *
         * @return the service
         */
        public LaunchService getService() {
            return LaunchService.this;
        }
    }
}
