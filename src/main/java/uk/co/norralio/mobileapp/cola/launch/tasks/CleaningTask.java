/*
 * Pre-flight task that does no work and reports full progress as soon as it runs.
 */
package uk.co.norralio.mobileapp.cola.launch.tasks;

import javax.inject.Inject;

class CleaningTask extends AbstractTask {

    @Inject
    public CleaningTask(TasksManagerInternal taskManager) {
        super(taskManager);
    }

    @Override
    public Milestone calculateMilestone() {
        return Milestone.PRE_FLIGHT;
    }

    @Override
    public void run() {
        notifyProgress(1);
    }
}
