/*
 * Base for launch tasks: it holds the task manager and forwards each error and progress report to
 * it, with this task as the source. notifyPause does nothing here; subclasses may override it.
 */
package uk.co.norralio.mobileapp.cola.launch.tasks;

import android.util.Log;

abstract class AbstractTask implements Task {

    protected TasksManagerInternal mTaskManager;

    public AbstractTask(TasksManagerInternal taskManager) {
        mTaskManager = taskManager;
    }

    @Override
    abstract public Milestone calculateMilestone();

    void notifyError(Error error) {
        // Logs the concrete subclass name, so the log shows which task failed.
        Log.e(AbstractTask.class.getSimpleName(), "error in " + getClass().getSimpleName());
        mTaskManager.notifyError(this, error);
    }

    void notifyProgress(float progress) {
        mTaskManager.notifyProgress(this, progress);
    }

    void notifyPause() { }
}
