/*
 * Static helpers that open the trail-metadata editing screen matching where the user came from
 * (planning, recording or viewing). Each helper passes the trail uri as the intent data to one
 * shared launcher.
 */
package uk.co.norralio.mobileapp.cola.shop.trails;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import uk.co.norralio.mobileapp.cola.shop.trails.planner.app.TrailMetadataEditForPlannerActivity;
import uk.co.norralio.mobileapp.cola.shop.trails.recorder.app.TrailMetadataEditForRecorderActivity;
import uk.co.norralio.mobileapp.cola.shop.trails.viewer.app.TrailMetadataEditActivity;

/**
 * Encapsulates the application workflow.
 */
public final class Workflow {

    private Workflow() {
        // Not instantiable.
    }

    public static void navigateToTrailMetadataFromPlanning(Context context, Uri trail) {
        navigateToMetadata(context, trail, TrailMetadataEditForPlannerActivity.class);
    }

    public static void navigateToTrailMetadataFromRecorder(Context context, Uri trail) {
        navigateToMetadata(context, trail, TrailMetadataEditForRecorderActivity.class);
    }

    public static void navigateToTrailMetadata(Context context, Uri trail) {
        navigateToMetadata(context, trail, TrailMetadataEditActivity.class);
    }

    private static void navigateToMetadata(Context context, Uri trail, Class activityClass) {
        Intent intent = new Intent(context, activityClass);
        intent.setData(trail);
        // FLAG_ACTIVITY_NEW_TASK lets the launch work from a non-Activity Context; setFlags
        // replaces any other flags on the intent.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
