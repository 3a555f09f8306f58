/*
 * Mandatory task that removes this app's directory under Android/obb on external storage and
 * treats a missing directory as success.
 */
package uk.co.norralio.mobileapp.cola.launch.tasks;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.IOException;

import javax.inject.Inject;

import org.apache.commons.io.FileUtils;

/**
 * Main responsibility is to delete the OBB directory residing within external storage.
 */
public class ObbTask extends AbstractTask {

    private final Context mContext;

    @Inject
    public ObbTask(Context context, TasksManagerInternal taskManager) {
        super(taskManager);
        mContext = context;
    }

    @Override
    public Milestone calculateMilestone() {
        return Milestone.MANDATORY;
    }

    @Override
    public void run() {
        final File path = Environment.getExternalStorageDirectory();

        // A null external storage directory reports OBB_NO_EXTERNAL_STORAGE without touching the
        // file system.
        if (path == null) {
            notifyError(Error.OBB_NO_EXTERNAL_STORAGE);
            return;
        }

        final File pathToDelete = new File(path.getPath() + "/Android/obb/" + mContext.getPackageName());

        // deleteFile runs only when the directory exists; a failed delete reports
        // OBB_CANNOT_DELETE_FILE.
        if (!pathToDelete.exists() || deleteFile(pathToDelete)) {
            notifyProgress(1);
        } else {
            notifyError(Error.OBB_CANNOT_DELETE_FILE);
        }
    }

    /**
     * Deletes the directory recursively through Commons IO; an IOException is logged and turned
     * into false.
     */
    private boolean deleteFile(File path) {
        try {
            FileUtils.deleteDirectory(path);
            return true;
        } catch (IOException e) {
            Log.e(ObbTask.class.getSimpleName(), "Unable to delete directory", e);
        }
        return false;
    }
}
