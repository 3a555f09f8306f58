package uk.co.norralio.mobileapp.cola.shop.trails.recorder;

import uk.co.norralio.mobileapp.cola.shop.trails.ActiveTrailProvider;
import uk.co.norralio.mobileapp.cola.shop.trails.TrailEditor;

/**
 * The editor of the trail being recorded from GPS fixes. Each record/pause cycle is one session.
 */
public interface RecordingEditor extends TrailEditor, ActiveTrailProvider {

    /**
     * Starts a RECORDED trail if there is none, and opens a session from now.
     */
    void record();

    /**
     * Closes the open session; the trail stays active for the next record.
     */
    void pause();
}
