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
        final Class<? extends AbstractTask> clazz = this.getClass();
        String tag = AbstractTask.class.getSimpleName();
        Log.e(tag, "error in " + clazz.getSimpleName());
        mTaskManager.notifyError(this, error);
    }

    void notifyProgress(float progress) {
        mTaskManager.notifyProgress(this, progress);
    }

    void notifyPause() { }
}
