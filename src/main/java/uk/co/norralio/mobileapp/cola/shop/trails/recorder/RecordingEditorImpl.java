package uk.co.norralio.mobileapp.cola.shop.trails.recorder;

import android.content.Context;

import javax.inject.Inject;

import uk.co.norralio.mobileapp.cola.shop.trails.TrailEditorImpl;
import uk.co.norralio.mobileapp.cola.shop.warehouse.gis.Point;

/**
 * A recording editor whose state the base editor keeps across restarts under EDITOR_NAME.
 */
public class RecordingEditorImpl extends TrailEditorImpl implements RecordingEditor {

    /**
     * Prefix of the preference keys that keep the recording across restarts.
     */
    private static final String EDITOR_NAME = "recording_editor";

    @Inject
    public RecordingEditorImpl(Context context) {
        // A singleton outlives the activity it was injected from, so it keeps the application.
        super(context.getApplicationContext());
    }

    @Override
    public void record() {
        // After a pause this reuses the trail and opens a new session. Calling it while recording
        // changes nothing.
        if (mTrail == null) {
            createRecordedTrail();
        }
        // The session starts when recording starts, not at the first fix, so its time counts
        // from the press.
        if (mSession == null) {
            createSession();
        }
    }

    @Override
    public void pause() {
        // Pausing when no session is open does nothing.
        if (mSession != null) {
            finishSession();
        }
    }

    /**
     * The base editor would start a PLANNED trail for a point that comes with no trail; a
     * recorded point always belongs to a RECORDED one.
     */
    @Override
    public void addPoint(Point p) {
        if (mTrail == null) {
            createRecordedTrail();
        }
        super.addPoint(p);
    }

    /**
     * Stopping while recording closes the open session before the trail is let go.
     */
    @Override
    public void finished() {
        if (mSession != null) {
            finishSession();
        }
        super.finished();
    }

    @Override
    protected String getEditorName() {
        return EDITOR_NAME;
    }

    private void createRecordedTrail() {
        // The type has to be set first, as createTrail stores it.
        setTrailType(TrailType.RECORDED);
        createTrail();
    }
}
