/*
 * Runs as a bound, sticky Android service that wraps the injected RecordService and passes its
 * events on to RecordingListener clients. Clients bind, obtain this instance through
 * RecordingServiceBinder, add listeners, then call record, pause, stop or discard. Each of these
 * forwards to RecordService, swaps or removes a single foreground notification and tells every
 * listener. Once record attaches a quality listener to RecordService, location changes are relayed
 * as onGpsGood and onGpsBad until pause removes it. A PointManager watches the points, sessions
 * and trails content URIs from the first addListener, recounts the current trail's points off the
 * main thread on each change, and reports the count to listeners.
 */
package uk.co.norralio.mobileapp.cola.shop.trails.recorder.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.inject.Inject;

import roboguice.service.RoboService;

import uk.co.norralio.mobileapp.cola.R;
import uk.co.norralio.mobileapp.cola.shop.app.NotificationProvider;
import uk.co.norralio.mobileapp.cola.shop.it.content.MapfinderContract;
import uk.co.norralio.mobileapp.cola.shop.trails.recorder.service.RecordService;
import uk.co.norralio.mobileapp.cola.shop.trails.service.TrailService;

public class TrailRecorderService extends RoboService {

    /**
     * Callbacks for bound clients: state changes after record, pause and stop, location quality
     * changes, and point counts, where the Uri is null and the count 0 when no trail is active.
     */
    public interface RecordingListener {
        public void onPause();
        public void onRecord();
        public void onStop();
        void onGpsBad();
        void onGpsGood();
        void onTotalPoints(Uri trail, int totalPoints);
    }

    /** The complete service handler */
    private final IBinder mBinder = new RecordingServiceBinder();

    @Inject
    private RecordService mRecordService;

    /**The notification displayed in the status bar and notification drawer*/
    private Notification mNotification = null;

    /**The builder for the Notifications*/
    private Notification.Builder mBuilder;

    // Unique Identification Number for the Notification.
    private static final int NOTIFICATION_ID = 234567890;

    @Inject
    private TrailService mTrailService;

    /**
     * A point manager used for posting the trail's total point count to listeners
     */
    private PointManager mPointManager = new PointManager();

    /**
     * Copy-on-write, so a listener may add or remove listeners inside a notification loop without
     * a ConcurrentModificationException.
     */
    private final List<RecordingListener> mListeners = new CopyOnWriteArrayList<RecordingListener>();

    /**
     * Class used for the client Binder.
     */
    public class RecordingServiceBinder extends Binder {
        public TrailRecorderService getService() {
            // Return this instance so clients can call public methods
            return TrailRecorderService.this;
        }
    }

    /**
     * Attached by record and detached by pause; relays RecordService's quality changes to every
     * listener.
     */
    RecordService.LocationQualityListener mLocationQualityListener = new RecordService.LocationQualityListener() {
        @Override
        public void onGpsGood() {
            notifyListenersOfGoodLocation();
        }

        @Override
        public void onGpsBad() {
            notifyListenersOfBadLocation();
        }
    };

    /**
     * Pushes the current quality straight away, so listeners show the right warning as recording
     * starts instead of waiting for the first change.
     */
    private void notifyListenersOfLocationQuality() {
        mRecordService.isLocationGood();
        if (mRecordService.isLocationGood()) {
            notifyListenersOfGoodLocation();
        } else {
            notifyListenersOfBadLocation();
        }
    }

    private void notifyListenersOfBadLocation() {
        for (RecordingListener l : mListeners) {
            l.onGpsBad();
        }
    }

    private void notifyListenersOfGoodLocation() {
        for (RecordingListener l : mListeners) {
            l.onGpsGood();
        }
    }

    /**
     * Registering the content observer is guarded by a flag, so every add may call it and only the
     * first one starts observing.
     */
    public void addListener(RecordingListener listener) {
        mListeners.add(listener);
        mPointManager.registerContentObserver();
    }

    /**
     * Pauses first when recording, reads the trail Uri before stop(), then deletes that trail
     * through the content resolver.
     */
    public void discard() {
        if (mRecordService.getServiceState() == RecordService.ServiceState.RECORDING) {
            pause();
        }
        Uri trail = getTrail();
        stop();
        getContentResolver().delete(trail, null, null);
    }

    public RecordService.ServiceState getServiceState() {
        return mRecordService.getServiceState();
    }

    public Uri getTrail() {
        return mRecordService.getTrail();
    }

    public boolean isLocationGood() {
        return mRecordService.isLocationGood();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mBuilder = new Notification.Builder(this);
    }

    /**
     * For clients that want the count now rather than after the next content change.
     */
    public void requestTotalPoints() {
        mPointManager.requestTotalPoints();
    }

    @Override
    public int onStartCommand(Intent intent, final int flags, final int startId) {
        // return a START_STICKY (int) so after this service returns, Android knows the service
        // should be restarted when there are resources to do so (i.e. Android can decide when
        // the service should be restarted)
        return START_STICKY;
    }

    /**
     * The notification switches to the paused text and quality relaying stops before RecordService
     * pauses; listeners hear onPause last.
     */
    public void pause() {
        setPausedNotification();
        mRecordService.removeLocationQualityListener(mLocationQualityListener);
        mRecordService.pause();
        for (RecordingListener l : mListeners) {
            l.onPause();
        }
    }

    /**
     * The quality listener is attached and the current quality pushed before recording starts, so
     * listeners get a GPS state first; onRecord goes out last, after the foreground notification
     * is set.
     */
    public void record() {
        mRecordService.addLocationQualityListener(mLocationQualityListener);
        notifyListenersOfLocationQuality();
        mRecordService.record();
        setRecordingNotification();
        for (RecordingListener l : mListeners) {
            l.onRecord();
        }
    }

    /**
     * The content observer is released only when the last listener leaves.
     */
    public void removeListener(RecordingListener listener) {
        mListeners.remove(listener);
        if (mListeners.size() == 0) {
            mPointManager.unregisterContentObserver();
        }
    }

    /**
     * Listeners hear onStop only after RecordService has stopped and the foreground notification
     * is gone.
     */
    public void stop() {
        mRecordService.stop();
        removeNotification();
        for (RecordingListener l : mListeners) {
            l.onStop();
        }
    }

    /**
     * A manager for handling the total number of points the user has walked
     */
    private class PointManager {

        /**
         * The Handler is made when the service object is built on the main thread, so onChange
         * runs there; any change to points, sessions or trails, descendants included, triggers a
         * recount.
         */
        private final ContentObserver mContentObserver =
                new ContentObserver(new Handler()) {
                    @Override
                    public void onChange(boolean selfChange) {
                        requestTotalPoints();
                    }
                };

        /**
         * Keeps repeated addListener calls from registering the same observer on the three URIs
         * again.
         */
        private boolean mObserving = false;

        public void registerContentObserver() {
            if (mObserving) {
                return;
            }

            Context context = getApplicationContext();
            ContentResolver resolver = context.getContentResolver();
            resolver.registerContentObserver(MapfinderContract.Points.CONTENT_URI, true, mContentObserver);
            resolver.registerContentObserver(MapfinderContract.Sessions.CONTENT_URI, true, mContentObserver);
            resolver.registerContentObserver(MapfinderContract.Trails.CONTENT_URI, true, mContentObserver);

            mObserving = true;
        }

        /**
         * One call detaches the observer from all three URIs.
         */
        public void unregisterContentObserver() {
            Context context = getApplicationContext();
            ContentResolver resolver = context.getContentResolver();
            resolver.unregisterContentObserver(mContentObserver);
            mObserving = false;
        }

        private void notifyListeners(Uri trail, int count) {
            for (RecordingListener l : mListeners) {
                l.onTotalPoints(trail, count);
            }
        }

        /**
         * With no active trail, listeners get (null, 0) at once; otherwise TrailService counts on
         * the thread pool and onPostExecute delivers the result on the main thread.
         */
        private void requestTotalPoints() {
            final Uri trail = getTrail();
            if (trail == null) {
                notifyListeners(null, 0);
                return;
            }

            new AsyncTask<Void, Void, Integer>() {
                @Override
                protected Integer doInBackground(Void... params) {
                    return mTrailService.getTotalPoints(trail);
                }

                @Override
                protected void onPostExecute(Integer result) {
                    notifyListeners(trail, result);
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

    }

    /**
     * Setup the pause notification, with a notification handle so the notification can be cancelled
     * later
     */
    private void setPausedNotification(){
        // startForeground with the same id replaces the current notification, so pausing and
        // resuming update one notification instead of adding another.
        startForeground(NOTIFICATION_ID, getPausedNotification());
    }

    /**
     * Setup the recording notification, with a notification handle so the notification can be
     * cancelled later
     */
    private void setRecordingNotification(){
        startForeground(NOTIFICATION_ID, getRecordingNotification());
    }

    /**
     * Removes the foreground notification.
     */
    private void removeNotification(){
        // Passing true also removes the notification from the status bar.
        stopForeground(true);
    }

    /**
     * Prepare the notification for paused
     * @return the paused notification
     */
    private Notification getPausedNotification(){
        return getNotification(R.string.record_trail_notification_pause_text);
    }

    /**
     * Prepare the notification for recording
     * @return the recording notification
     */
    private Notification getRecordingNotification(){

        return getNotification(R.string.record_trail_notification_text);
    }

    /**
     * Builds a fresh notification on each call; tapping it opens TrailRecorderActivity, and
     * FLAG_UPDATE_CURRENT with request code 0 keeps reusing one PendingIntent.
     */
    private Notification getNotification(final int stringResourceId){

        Intent recordIntent = new Intent(getApplicationContext(), TrailRecorderActivity.class);
        PendingIntent contentIntent = PendingIntent.getActivity(
                getApplicationContext(),
                0,
                recordIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // Replaces the builder made in onCreate with one from NotificationProvider for the given
        // id and name strings.
        mBuilder = NotificationProvider.createNotification(
                this,
                "uk.co.norralio.mobileapp.cola.ServiceChanel", "Recorder Service");

        mBuilder.setTicker(getString(R.string.record_trail_notification_ticker))
                .setContentIntent(contentIntent)
                .setContentTitle(getString(R.string.record_trail_notification_title))
                .setContentText(getString(stringResourceId))
                .setSmallIcon(R.drawable.ic_notification)
                .setOnlyAlertOnce(true);

        // build() exists from Jelly Bean (API 16); older versions fall back to getNotification().
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            mNotification = mBuilder.build();
        } else {
            mNotification = mBuilder.getNotification();
        }

        return mNotification;
    }

}
