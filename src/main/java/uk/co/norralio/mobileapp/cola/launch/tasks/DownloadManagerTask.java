/*
 * Pre-flight check that reads the system package info for the Android downloads provider. It
 * reports DOWNLOAD_MANAGER_DISABLED when the package is disabled or cannot be found, and full
 * progress otherwise.
 */
package uk.co.norralio.mobileapp.cola.launch.tasks;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import javax.inject.Inject;

/**
 * Checks to make sure that the Download Manager application has not been disabled by the user.
 */
class DownloadManagerTask extends AbstractTask {

    private static final String DOWNLOAD_MANAGER_PACKAGE = "com.android.providers.downloads";

    private final Context mContext;

    @Inject
    public DownloadManagerTask(TasksManagerInternal taskManager, Context context) {
        super(taskManager);
        mContext = context;
    }

    @Override
    public Milestone calculateMilestone() {
        return Milestone.PRE_FLIGHT;
    }

    @Override
    public void run() {
        // Early progress of 0.1 shows the check has started before the package lookup.
        notifyProgress(0.1f);
        final PackageManager packageManager = mContext.getPackageManager();
        // Starts false, so a package that cannot be found (NameNotFoundException) is handled the
        // same as a disabled one.
        boolean enabled = false;

        try {
            final ApplicationInfo info = packageManager.getApplicationInfo(DOWNLOAD_MANAGER_PACKAGE, 0);
            enabled = info.enabled;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(DownloadManagerTask.class.getSimpleName(), "Cannot get download manager info", e);
        }

        if (!enabled) {
            notifyError(Error.DOWNLOAD_MANAGER_DISABLED);
        } else {
            notifyProgress(1);
        }
    }
}
