/*
 * Callbacks for reporting a task's progress and errors to the manager.
 */
package uk.co.norralio.mobileapp.cola.launch.tasks;

public interface TasksManagerInternal {

  void notifyError(Task task, Error error);

  void notifyProgress(Task task, float value);

}
