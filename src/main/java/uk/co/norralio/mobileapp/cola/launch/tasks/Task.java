package uk.co.norralio.mobileapp.cola.launch.tasks;

/**
 * An interface on the Runnable interface for classes that implement individual units of work
 * that need to occur during startup. Tasks will provide implementations for the
 * {@link Runnable#run()} method that undertake specific work.
 *
 * Implementations should implement the method {@link #calculateMilestone()} so that the task can
 * enqueue to the correct stage of the tasks manager.
 */
public interface Task extends Runnable {

    /**
     * Calculates and returns the milestone that this implementing task corresponds to, relative to
     * the current Application state.
     *
     * @return the milestone
     */
    Milestone calculateMilestone();

    /**
     * The milestones available. Milestones define the different groupings of tasks and are used to
     * enqueue implementations of {@link Task} into {@link TasksManager}, so that they can run when
     * they are meant to run.
     */
    public enum Milestone {
        /**
         * Milestone: <b>Apply pre-flight tasks</b>.
         * Initial application tasks that need
         * to be run in order that the application <b>can start</b>.
         */
        PRE_FLIGHT,

        /**
         * Milestone: <b>Introduction tasks</b>. Application
         * tasks that need to be run in order to make the application <b>functionally usable</b> from
         * startup. For example, the download of the Overview map when it is not yet installed.
         */
        MANDATORY,

        /**
         * Milestone: <b>Perk-up tasks</b>. Tasks that are not required for the application to be
         * usable. For example, refreshing an already existing product catalog.
         */
        OPTIONAL,

        /**
         * Milestone: tasks that do not need to be run. For example, the download of a map that is
         * already installed.
         */
        NEVER
    }
}
