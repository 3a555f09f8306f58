package uk.co.norralio.mobileapp.cola.launch.tasks;

import java.util.List;

/**
 * The TasksManager interface with the definitions about how a tasks manager should operate.
 */
public interface TasksManager {

    /**
     * Gets the current {@link Task.Milestone} of the Tasks Manager.
     * @return an instance of {@link Task.Milestone}
     */
    Task.Milestone getMilestone();

    /**
     * Adds a {@link TasksManagerListener} to the list of listeners
     * @param listener the listener to add
     */
    void addListener(TasksManagerListener listener);

    /**
     * Removes the specific {@link TasksManagerListener} instance.
     * @param l the listener to remove
     */
    void removeListener(TasksManagerListener l);

    /**
     * Gets the current status of the tasks. The tasks manager can be:
     * <ul>
     *     <li>{@link Status#READY}, ready to start running</li>
     *     <li>{@link Status#BUSY}, running instances of {@link Task}</li>
     *     <li>{@link Status#COMPLETED_WITH_ERRORS}, completed but with errors</li>
     *     <li>{@link Status#COMPLETED}, completed successfully</li>
     * </ul>
     *
     * @return the current {@link Status}
     */
    Status getStatus();

    /**
     * Gets the current status of the tasks under a specific {@link uk.co.norralio.mobileapp.cola.launch.tasks.Task.Milestone}.
     * The tasks manager can be:
     * <ul>
     *     <li>{@link Status#READY}, ready to start running</li>
     *     <li>{@link Status#BUSY}, running instances of {@link Task}</li>
     *     <li>{@link Status#COMPLETED_WITH_ERRORS}, completed but with errors</li>
     *     <li>{@link Status#COMPLETED}, completed successfully</li>
     * </ul>
     *
     * Returns an instance of <i>Status</i> for the given milestone state.
     * @param milestone the milestone state to get the status for
     * @return the current {@link Status} for the milestone
     */
    Status getStatusForMilestone(Task.Milestone milestone);

    /**
     * Resets the tasks manager so that it can be reused.
     */
    void reset();

    /**
     * Cancels the start up tasks.
     */
    void cancelTasks();

    /**
     * Runs the tasks.
     */
    void run();

    /**
     * Gets the progress value relative to placement in the set of tasks being run.
     * @return a float that represents the progress
     */
    float getProgress();

    /**
     * Returns the progress figure of the tasks manager based on the given milestone.
     * @param milestone the milestone state to get the progress for
     * @return a float value that represents its progress.
     */
    float getProgressForMilestone(Task.Milestone milestone);

    /**
     * Returns the storage requirements of all tasks in the tasks manager that implement {@link
     * StorageTask} for a given milestone.
     * @param milestone the milestone to calculate the requirement for
     * @return a long that represents the storage requirement in bytes
     */
    long getStorageForMilestone(Task.Milestone milestone);

    /**
     * Returns a {@link List} of {@link Error}s for a specific {@link Task.Milestone}.
     * @param milestone the milestone to retrieve the errors for
     * @return a <i>List</i> of {@link Error}
     */
    List<Error> getErrorsForMilestone(Task.Milestone milestone);

    /**
     * A listener that is used to pick up events fired by the tasks manager
     */
    interface TasksManagerListener {
        /**
         * Called when a {@link Task} fires an internal error.
         * @param m the milestone that was active when the error occurred
         * @param e contains the error object
         */
        void onError(Task.Milestone m, Error e);

        /**
         * Called when a {@link Task} updates its progress.
         * @param m the milestone whose progress was updated
         * @param progress the progress that has been updated for the milestone
         */
        void onProgress(Task.Milestone m, float progress);

        /**
         * Triggered when all tasks have completed for a given milestone
         * @param m the milestone that has completed
         */
        void onCompleteForMilestone(Task.Milestone m);

        /**
         * Triggered when all tasks have completed
         */
        void onComplete();
    }
}
