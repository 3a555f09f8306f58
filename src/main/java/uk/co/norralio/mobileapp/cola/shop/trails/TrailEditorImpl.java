/*
 * Keeps one trail under edit, with its current session, as content provider URIs, and writes each
 * added point into the points table for that session. addPoint creates a PLANNED trail and then a
 * session on demand. finishSession closes a session but keeps the trail, and finished drops both.
 * The trail, session and type are mirrored into shared preferences under keys prefixed by
 * getEditorName and restored in the constructor, so editing can resume after a restart.
 */
package uk.co.norralio.mobileapp.cola.shop.trails;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import uk.co.norralio.mobileapp.cola.shop.it.content.MapfinderContract;
import uk.co.norralio.mobileapp.cola.shop.warehouse.gis.GpsPoint;
import uk.co.norralio.mobileapp.cola.shop.warehouse.gis.Point;

/**
 * This class provides a basic implementation for an editor that stores trails data. Additional
 * functionality specific to a certain type of trail constitution can be added in here or sub
 * classed versions of this.
 *
 */
public abstract class TrailEditorImpl implements TrailEditor, ActiveTrailProvider {

    public interface TrailEditorListener {
        void onBeginEditing(Uri trail);
        void onStopEditing();
    }

    public interface SessionChangeListener {
        void sessionChange(TrailType from, TrailType to);
    }

    private final List<TrailEditorListener> mTrailEditorListeners = new ArrayList<TrailEditorListener>();
    private final List<SessionChangeListener> mSessionChangeListeners = new ArrayList<SessionChangeListener>();

    /**
     * Unlike the other two lists, the active trail listeners are held in a synchronized list, so
     * add and remove calls from different threads are serialized.
     */
    private final List<ActiveTrailChangeListener> mActiveTrailListeners = Collections.synchronizedList(new ArrayList<ActiveTrailChangeListener>());

    private final Context mContext;

    protected final ContentResolver mContentResolver;
    protected Uri mSession;
    /**
     * A non-null mTrail is what marks editing as active; mSession can be null while mTrail is set,
     * for instance after finishSession.
     */
    protected Uri mTrail;
    protected TrailType mTrailType;

    private StorageManager mStorageManager;

    public TrailEditorImpl(Context context) {
        mContentResolver = context.getContentResolver();
        mContext = context;
        // StorageManager's key fields call getEditorName while this constructor runs, so a
        // subclass override executes before the subclass's own field initializers and constructor
        // body; it must not rely on subclass fields.
        mStorageManager = new StorageManager();
        mStorageManager.restore();
    }

    @Override
    public void addPoint(Point p) {
        // The type is set before createTrail because createTrail stores mTrailType.toString() and
        // needs a non-null type.
        if (mTrail == null) {
            setTrailType(TrailType.PLANNED);
            // no trail, we should probably make one then
            createTrail();
        }

        // The session comes after the trail because its trail_id is read from the trail URI; after
        // finishSession, the next point opens a fresh session here.
        if (mSession == null) {
            createSession();
        }

        ContentValues values = new ContentValues();
        values.put("session_id", mSession.getLastPathSegment());
        values.put("easting", p.getX());
        values.put("northing", p.getY());

        // Only a GpsPoint adds geographic columns, and elevation, time, name and description are
        // written only when the point reports having them.
        if (p instanceof GpsPoint) {
            GpsPoint gpsPoint = (GpsPoint) p;
            if (gpsPoint.hasAltitude()) {
                values.put("elevation", gpsPoint.getAltitude());
            }
            values.put("latitude", gpsPoint.getLatitude());
            values.put("longitude", gpsPoint.getLongitude());
            if (gpsPoint.hasTime()) {
                values.put("time", gpsPoint.getTime());
            }
            if (gpsPoint.hasName()) {
                values.put("name", gpsPoint.getName());
            }
            if (gpsPoint.hasDescription()) {
                values.put("description", gpsPoint.getDescription());
            }
        }
        mContentResolver.insert(MapfinderContract.Points.CONTENT_URI, values);
    }

    @Override
    public void delete() {
        // With no trail there is nothing to delete, but finished still runs, so listeners are
        // notified either way.
        if (mTrail != null) {
            mContentResolver.delete(mTrail, null, null);
        }
        else {
            Log.w(TrailEditorImpl.class.getSimpleName(), "trying to delete a null trail");
        }
        this.finished();
    }

    @Override
    public boolean isEditing() {
        return mTrail != null;
    }

    @Override
    public void finished() {
        // The fields are cleared before persist so that it takes the branch removing all stored
        // keys, and listeners run last so they already see isEditing as false.
        mTrail = null;
        mSession = null;
        setTrailType(null);
        mStorageManager.persist();
        notifyListenerOfFinished();
    }

    @Override
    public boolean isActive() {
        return isEditing();
    }

    @Override
    public void addListener(ActiveTrailChangeListener listener) {
        mActiveTrailListeners.add(listener);
    }

    @Override
    public void removeListener(ActiveTrailChangeListener listener) {
        mActiveTrailListeners.remove(listener);
    }

    @Override
    public TrailType getType() {
        // The type is reported only while a trail exists, because restore can load a stored type
        // even when the stored trail is rejected.
        if (mTrail == null) {
            return null;
        }
        else {
            return mTrailType;
        }
    }

    @Override
    public Uri getUri() {
        return mTrail;
    }

    @Override
    public Uri getSession() {
        return mSession;
    }

    /**
     * Stamps end_time on the open session and clears mSession but keeps the trail; call it only
     * while a session is open, since mSession is the update target.
     */
    protected void finishSession() {
        ContentValues values = new ContentValues();
        values.put("end_time", System.currentTimeMillis());
        mContentResolver.update(mSession, values, null, null);
        mSession = null;
        notifyStateChange();
    }

    public void addTrailEditorListener(TrailEditorListener listener) {
        mTrailEditorListeners.add(listener);
    }

    public void removeTrailEditorListener(TrailEditorListener listener) {
        mTrailEditorListeners.remove(listener);
    }

    public void addSessionChangeListener(SessionChangeListener listener) {
        mSessionChangeListeners.add(listener);
    }

    public void removeSessionChangeListener(SessionChangeListener listener) {
        mSessionChangeListeners.remove(listener);
    }

    /**
     * Requires mTrail to be set, because trail_id is read from it; the new session URI is
     * persisted before the state listeners are told.
     */
    protected void createSession() {
        ContentValues values = new ContentValues();
        values.put("trail_id", mTrail.getLastPathSegment());
        values.put("start_time", System.currentTimeMillis());
        mSession = mContentResolver.insert(MapfinderContract.Sessions.CONTENT_URI, values);
        mStorageManager.persist();
        notifyStateChange();
    }

    /**
     * Requires mTrailType to be set; the new trail is persisted, then the editor listeners get its
     * URI, followed by the active trail listeners.
     */
    protected void createTrail() {
        ContentValues values = new ContentValues();
        values.put("type", mTrailType.toString());
        mTrail = mContentResolver.insert(MapfinderContract.Trails.CONTENT_URI, values);
        mStorageManager.persist();
        notifyListenerOfEditing(mTrail);
    }

    protected void setTrailType(TrailType type) {
        // Setting the same type again, including null to null, only logs a warning and notifies
        // nobody.
        if (this.mTrailType == type) {
            Log.w(TrailEditorListener.class.getSimpleName(), "why are you setting the trail type to the same value?");
            return;
        }
        // Listeners run before the field changes, so mTrailType still holds the old value during
        // the callbacks, and they receive both old and new values as arguments.
        for (SessionChangeListener listener : mSessionChangeListeners) {
            listener.sessionChange(mTrailType, type);
        }
        this.mTrailType = type;
    }

    /**
     * Prefix for this editor's preference keys, so each subclass with a distinct name keeps its
     * own stored trail, session and type.
     */
    protected abstract String getEditorName();

    private void notifyListenerOfEditing(Uri trailUri) {
        for (TrailEditorListener listener : mTrailEditorListeners) {
            listener.onBeginEditing(trailUri);
        }
        notifyStateChange();
    }

    private void notifyListenerOfFinished() {
        for (TrailEditorListener listener : mTrailEditorListeners) {
            listener.onStopEditing();
        }
        notifyStateChange();
    }

    private void notifyStateChange() {
        for (ActiveTrailChangeListener listener : mActiveTrailListeners) {
            listener.onStateChange();
        }
    }

    private class StorageManager {

        private SharedPreferences mPrefs;
        /**
         * If getEditorName returns "x", the keys are "x_trail", "x_session" and "x_trail_type".
         */
        private final String PREF_TRAIL = getEditorName() + "_trail";
        private final String PREF_SESSION = getEditorName() + "_session";
        private final String PREF_TRAIL_TYPE = getEditorName() + "_trail_type";

        public StorageManager() {
            mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        }
        public void persist() {
            if (mTrail == null) {
                mPrefs.edit().remove(PREF_TRAIL).apply();
                mPrefs.edit().remove(PREF_SESSION).apply();
                mPrefs.edit().remove(PREF_TRAIL_TYPE).apply();
            }
            else {
                // A null session or type is written through putString with null, which
                // SharedPreferences treats as removing that key.
                mPrefs.edit().putString(PREF_TRAIL, this.toString(mTrail)).apply();
                mPrefs.edit().putString(PREF_SESSION, this.toString(mSession)).apply();
                mPrefs.edit().putString(PREF_TRAIL_TYPE, this.toString(mTrailType)).apply();
            }

        }

        public void restore() {
            String trail = mPrefs.getString(PREF_TRAIL, null);
            String session = mPrefs.getString(PREF_SESSION, null);
            String trailType = mPrefs.getString(PREF_TRAIL_TYPE, null);

            Uri trailUri = this.toUri(trail);
            Uri sessionUri = this.toUri(session);

            // A stored trail is accepted only if its query returns exactly one row, and the
            // session is checked only once the trail is accepted. For example, if the trail row
            // was deleted, the count is 0 and both fields stay null.
            boolean success = trailUri != null && isSingleRow(trailUri);
            if (success) {
                // we've got a trail
                mTrail = this.toUri(trail);
                success = sessionUri != null && isSingleRow(sessionUri);
                if (success) {
                    // we've got a session too!
                    mSession = this.toUri(session);
                }
            }
            // The type is restored whether or not the trail was accepted, and getType hides it
            // while mTrail is null; a stored string that is not a TrailType name makes valueOf
            // throw.
            mTrailType = toTrailType(trailType);
        }

        /**
         * The query cursor is read only for its count, then closed.
         */
        private boolean isSingleRow(Uri uri) {
            Cursor cursor = mContentResolver.query(uri, null, null, null, null);
            boolean singleRow = cursor.getCount() == 1;
            cursor.close();
            return singleRow;
        }

        private String toString(Uri uri) {
            return uri == null ? null : uri.toString();
        }

        private String toString(TrailType trailType) {
            return trailType == null ? null : trailType.toString();
        }

        private Uri toUri(String uriString) {
            return uriString == null ? null : Uri.parse(uriString);
        }

        private TrailType toTrailType(String trailType) {
            return trailType == null ? null : TrailType.valueOf(trailType);
        }

    }

}
