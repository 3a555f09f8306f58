package uk.co.norralio.mobileapp.cola.launch.tasks;

/**
 * An enum for the status of a task. We have the state of the task described as one of four
 * generalised statuses.
 */
public enum Status {
    /**
     * The task is ready and is awaiting running
     */
    READY,

    /**
     * The task is busy and running
     */
    BUSY,

    /**
     * The task is completed and exited successfully
     */
    COMPLETED,

    /**
     * The task is completed but with errors
     */
    COMPLETED_WITH_ERRORS
}
