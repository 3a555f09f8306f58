package uk.co.norralio.mobileapp.cola.shop.trails.recorder.app;

import uk.co.norralio.mobileapp.cola.shop.trails.viewer.app.TrailMetadataEditActivity;

/**
 * Names a recorded trail. The controls have already stopped the recording through the service,
 * which finished the editor's trail, so nothing differs from editing any trail.
 */
public class TrailMetadataEditForRecorderActivity extends TrailMetadataEditActivity {
}
