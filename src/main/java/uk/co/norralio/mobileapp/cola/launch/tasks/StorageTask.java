package uk.co.norralio.mobileapp.cola.launch.tasks;

/**
 * An interface for a task that requires storage on the local filesystem. For example, a download
 * task could implement this, so that the tasks manager can calculate an estimated storage
 * requirement for carrying out the tasks. Any task that is intended to use storage in this sense
 * should implement this interface.
 */
public interface StorageTask {

    /**
     * Returns the amount of space that will be needed, in bytes, in order to carry out the task.
     *
     * @return the number of bytes
     */
    long installationSize();
}
