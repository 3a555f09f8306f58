package uk.co.norralio.mobileapp.cola.launch.tasks;

import java.util.List;

/**
 * An interface for a provider that can give us a list of tasks that are used by the {@link
 * TasksManager}.
 */
public interface TaskProvider {
    /**
     * Returns a <i>List</i> of implementations of {@link Task}. Returns a List
     * of all the individual tasks that are to be enqueued into the {@link TasksManager}
     * @return the list of tasks
     */
    public List<Task> getTasks();
}
