package uk.co.norralio.mobileapp.cola.launch.tasks;

/**
 * An enum for the status of a task. The status of a task can be one of two values: {@link
 * #ERROR} or {@link #COMPLETED}.
 */
public enum TaskStatus {

    /**
     * The task has finished with an error.
     */
    ERROR,

    /**
     * The task has completed successfully
     */
    COMPLETED
}
