/*
 * Runs the provided tasks in three milestones, PRE_FLIGHT, MANDATORY and OPTIONAL, on a thread
 * pool while the caller blocks, and reports progress, errors and completion to registered
 * listeners on the main thread. The public methods hand control and queries to ExternalTaskManager
 * and task reports to InternalTaskManager. Workflow drives the milestones, while ErrorConcern,
 * ProgressConcern and Progress keep errors per milestone, progress per milestone and the per-task
 * average for the current milestone. All inner classes share the outer fields: status, current
 * milestone, cancel flag, executor and task statuses. A run needs status READY, so reset() must be
 * called between runs.
 */
package uk.co.norralio.mobileapp.cola.launch.tasks;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import uk.co.norralio.mobileapp.cola.launch.tasks.Task.Milestone;
import uk.co.norralio.mobileapp.cola.shop.utils.logging.DebugLogger;
import uk.co.norralio.mobileapp.cola.shop.warehouse.download.StorageChecker;

public class TasksManagerImpl implements TasksManager, TasksManagerInternal {

  /**
   * Overall run status. It is READY until run() sets BUSY, then COMPLETED or COMPLETED_WITH_ERRORS
   * from setComplete; only reset() sets it back to READY.
   */
  private Status mStatus = Status.READY;
  private ErrorConcern mErrorConcern = new ErrorConcern();

  /**
   * Maintains which tasks have been completed.
   */
  private final Map<Task, TaskStatus> mTaskToStatus = new ConcurrentHashMap<>();

  /**
   * Pool of the milestone now running, or null between milestones. Volatile because cancelTasks
   * reads it from a thread other than the one running the milestones.
   */
  private volatile ExecutorService mExecutorService = null;
  /**
   * Set by cancelTasks and read by Workflow after PRE_FLIGHT and after MANDATORY; only reset()
   * clears it.
   */
  private volatile boolean mCancelled = false;
  /**
   * Copy-on-write, so listeners can be added or removed while the main thread is iterating over
   * them in a notification.
   */
  private final List<TasksManagerListener> mTaskManagerListeners = new CopyOnWriteArrayList<>();

  /**
   * Milestone being executed, or the last one executed; errors and progress reported by tasks are
   * filed under it. Null before the first run and after reset().
   */
  private Milestone mMilestone = null;
  private ExternalTaskManager mExternalTaskManager = new ExternalTaskManager();
  private InternalTaskManager mInternalTaskManager = new InternalTaskManager();
  private Notification mNotification = new Notification();
  private Progress mProgress;
  private ProgressConcern mProgressConcern = new ProgressConcern();

  private Workflow mWorkflow;

  @Inject
  public TasksManagerImpl(TaskProvider taskProvider, StorageChecker storageChecker) {
    // The task list is read once here; Workflow filters it again for each milestone of every run.
    List<Task> tasks = taskProvider.getTasks();
    mWorkflow = new Workflow(tasks, storageChecker);
    mProgress = new Progress();
  }

  @Override
  public void addListener(TasksManagerListener tasksManagerListener) {
    mExternalTaskManager.addListener(tasksManagerListener);
  }

  @Override
  public void cancelTasks() {
    mExternalTaskManager.cancelTasks();
  }

  /**
   * Returns null, not an empty list, for a milestone with no recorded errors.
   */
  @Override
  public List<Error> getErrorsForMilestone(Milestone milestone) {
    return mExternalTaskManager.getErrorsForMilestone(milestone);
  }

  @Override
  public Milestone getMilestone() {
    return mExternalTaskManager.getMilestone();
  }

  @Override
  public float getProgress() {
    return mExternalTaskManager.getProgress();
  }

  @Override
  public Status getStatus() {
    return mExternalTaskManager.getStatus();
  }

  @Override
  public Status getStatusForMilestone(Milestone milestone) {
    return mWorkflow.getStatusForMilestone(milestone);
  }

  /**
   * Synchronized on this instance, so reports from concurrent task threads update statuses, errors
   * and progress one at a time.
   */
  @Override
  public synchronized void notifyError(Task task, Error error) {
    mInternalTaskManager.notifyError(task, error);
  }

  @Override
  public synchronized void notifyProgress(Task task, float progress) {
    mInternalTaskManager.notifyProgress(task, progress);
  }

  @Override
  public void removeListener(TasksManagerListener tasksManagerListener) {
    mTaskManagerListeners.remove(tasksManagerListener);
  }

  @Override
  public float getProgressForMilestone(Milestone milestone) {
    return mExternalTaskManager.getProgressForMilestone(milestone);
  }

  @Override
  public void reset() {
    // cancelTasks runs before the lock is taken, so a run blocked on its pool is interrupted,
    // returns and frees the lock.
    mExternalTaskManager.reset();
    // Waits for a cancelled run to end, so it writes nothing into the cleared state.
    synchronized (mExternalTaskManager) {
      mStatus = Status.READY;
      mErrorConcern.reset();
      mTaskToStatus.clear();
      mProgress.reset();
      mProgressConcern.reset();
      mWorkflow.reset();
      mMilestone = null;
      // Clearing the flag lets the next run go on past PRE_FLIGHT.
      mCancelled = false;
    }
  }

  @Override
  public long getStorageForMilestone(Milestone milestone) {
    return mExternalTaskManager.getStorageForMilestone(milestone);
  }

  @Override
  public void run() {
    mExternalTaskManager.run();
  }

  /**
   * Handles control and queries from callers. Its synchronized run() and the outer reset() use the
   * same lock, this object.
   */
  private class ExternalTaskManager implements TasksManager {

    @Override
    public void addListener(TasksManagerListener tasksManagerListener) {
      mTaskManagerListeners.add(tasksManagerListener);
    }

    @Override
    public void cancelTasks() {

      // shutdownNow interrupts the running tasks. The wait that follows blocks the caller until
      // the pool has terminated, and an interrupt during that wait leaves the executor field set.
      // The flag stops the run before its next milestone; the pool is read once, as the run
      // clears the field when its pool ends.
      mCancelled = true;
      final ExecutorService executorService = mExecutorService;
      if (executorService != null) {
        // A pool that has already terminated needs no interrupt, so only the field is cleared.
        if (executorService.isTerminated()) {
          // everything has shut down
          mExecutorService = null;
        } else {
          // if we can't shut down straight away then attempt to cancel processing
          executorService.shutdownNow();

          // block until threads have shutdown
          try {
            executorService.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS);
            mExecutorService = null;
          } catch (InterruptedException e) {
            DebugLogger.error(TasksManagerImpl.class.getName(), "error waiting until tasks cancelled", e);
          }
        }
      }
    }

    @Override
    public List<Error> getErrorsForMilestone(Milestone milestone) {
      return mErrorConcern.getErrorsForMilestone(milestone);
    }

    @Override
    public float getProgressForMilestone(Milestone milestone) {
      return mProgressConcern.getProgressForMilestone(milestone);
    }

    @Override
    public Status getStatus() {
      return mStatus;
    }

    @Override
    public Status getStatusForMilestone(Milestone milestone) {
      return mWorkflow.getStatusForMilestone(milestone);
    }

    @Override
    public Milestone getMilestone() {
      return mMilestone;
    }

    @Override
    public float getProgress() {
      return mProgress.getProgress();
    }

    @Override
    public void reset() {
      cancelTasks();
    }

    @Override
    public long getStorageForMilestone(Milestone milestone) {
      // Sums installationSize over the StorageTask instances for the milestone, including tasks
      // with no milestone, and skips sizes of -1. Example: sizes 100, -1 and 50 give 150.
      long totalInBytes = 0;
      List<Task> tasksInMilestone = mWorkflow.getTasks(milestone);
      Iterator<Task> iter = tasksInMilestone.iterator();
      Task task;
      while (iter.hasNext()) {
        task = iter.next();
        if (task instanceof StorageTask) {
          long size = ((StorageTask) task).installationSize();
          if (!(size == -1)) {
            totalInBytes += size;
          }
        }
      }
      return totalInBytes;
    }

    @Override
    public void removeListener(TasksManagerListener tasksManagerListener) {
      mTaskManagerListeners.remove(tasksManagerListener);
    }

    /**
     * Runs all milestones on the calling thread and blocks until they finish. The status must be
     * READY and no milestone may be set, so reset() is required between runs. The status is set to
     * BUSY before the milestone check. Synchronized, so reset() waits for a run to end.
     */
    @Override
    public synchronized void run() {
      if (mStatus != Status.READY) {
        throw new IllegalStateException("You must reset the task manager before running again!");
      }

      mStatus = Status.BUSY;

      if (mMilestone != null) {
        throw new IllegalStateException("You must reset the task manager before running again!");
      }

      // Starts at PRE_FLIGHT and falls through to the later milestones on this thread, so the call
      // returns only after setComplete has run.
      mWorkflow.runTasks(Milestone.PRE_FLIGHT);
    }

  }

  /**
   * Receives reports from tasks and turns each one into a message whose listener work runs on the
   * main thread.
   */
  private class InternalTaskManager implements TasksManagerInternal {

    /**
     * Message codes read by CommHandler; each code leads to one Notification method.
     */
    private static final int COMPLETE = 0;
    private static final int COMPLETE_MILESTONE = 1;
    private static final int PROGRESS = 2;
    private static final int ERROR = 3;

    private CommHandler mHandler = new CommHandler();

    @Override
    public void notifyError(Task task, Error error) {
      // Marking ERROR keeps the task from counting as COMPLETED in the end-of-milestone check. The
      // error is filed under whichever milestone is running.
      mTaskToStatus.put(task, TaskStatus.ERROR);
      mErrorConcern.addErrorToMilestone(mMilestone, error);
      notifyListenerError(mMilestone, error);
    }

    @Override
    public void notifyProgress(Task task, float actualProgressValue) {
      // Values must lie in [0, 1]. Exactly 1 marks the task COMPLETED, which
      // addErrorIfTaskDidNotComplete depends on.
      if (actualProgressValue > 1f) {
        throw new IllegalStateException("this should not be possible");
      } else if (actualProgressValue < 0f) {
        throw new IllegalStateException("task is ready!");
      } else if (actualProgressValue == 1f) {
        DebugLogger.debug(TasksManagerImpl.class.getName(), "§§ PROGRESS - notifyProgress - Task: " + task.getClass().getSimpleName() + " progress 1f");
        mTaskToStatus.put(task, TaskStatus.COMPLETED);
      }

      DebugLogger.debug(TasksManagerImpl.class.getName(), "§§ PROGRESS - notifyProgress - Single task: " + task.getClass().getSimpleName() + " progress " + actualProgressValue);

      // The task's value replaces its entry, and the milestone value is then the mean of all
      // entries. Example: three tasks at 1, 0.5 and 0 give 0.5.
      mProgress.updateForProgress(task, actualProgressValue);

      float currentMilestoneProgress = mProgress.calculateCurrentMilestoneProgress();

      DebugLogger.debug(TasksManagerImpl.class.getName(), "PROGRESS: " + currentMilestoneProgress);
      DebugLogger.debug(TasksManagerImpl.class.getName(), "§§ PROGRESS - notifyProgress - Milestone: " + task.getClass().getSimpleName() + " progress " + currentMilestoneProgress);
      notifyListenerProgress(mMilestone, currentMilestoneProgress);
    }

    public void notifyListenerComplete() {
      Message message = new Message();
      message.what = COMPLETE;
      // dispatchMessage calls handleMessage at once on the calling thread; the handler then posts
      // the listener work to the main looper.
      mHandler.dispatchMessage(message);
    }

    public void notifyListenerCompleteForMilestone(Milestone milestone) {
      Message message = new Message();
      message.what = COMPLETE_MILESTONE;
      message.obj = milestone;
      mHandler.dispatchMessage(message);
    }

    public void notifyListenerProgress(Milestone milestone, float progressValue) {
      Message message = new Message();
      message.what = PROGRESS;
      message.obj = new Pair<>(milestone, progressValue);
      mHandler.dispatchMessage(message);
    }

    public void notifyListenerError(Milestone milestone, Error error) {
      Message message = new Message();
      message.what = ERROR;
      message.obj = new Pair<>(milestone, error);
      mHandler.dispatchMessage(message);
    }

    private class CommHandler extends Handler {
      public CommHandler() {
        // Bound to the main looper, so the runnables posted from handleMessage run on the main
        // thread whichever thread made the report.
        super(Looper.getMainLooper());
      }

      @Override
      public void handleMessage(final Message inputMessage) {

        switch (inputMessage.what) {
          case COMPLETE:
            post(new Runnable() {
              @Override
              public void run() {
                mNotification.notifyListenerComplete();
              }
            });
            break;
          case COMPLETE_MILESTONE:
            post(new Runnable() {
              @Override
              public void run() {
                mNotification.notifyListenerCompleteForMilestone((Milestone) inputMessage.obj);
              }
            });
            break;
          case PROGRESS:
            // The pair is unpacked on the calling thread, and its values are captured as finals
            // for the posted runnable.
            Pair progressPair = (Pair) inputMessage.obj;
            final Milestone progressMilestone = (Milestone) progressPair.first;
            final float progress = (float) progressPair.second;
            post(new Runnable() {
              @Override
              public void run() {
                mNotification.notifyListenerProgress(progressMilestone, progress);
              }
            });
            break;
          case ERROR:
            Pair errorPair = (Pair) inputMessage.obj;
            final Milestone errorMilestone = (Milestone) errorPair.first;
            final Error error = (Error) errorPair.second;
            post(new Runnable() {
              @Override
              public void run() {
                mNotification.notifyListenerError(errorMilestone, error);
              }
            });
            break;
          default:
            throw new IllegalArgumentException("unknown message: " + inputMessage.what);
        }

      }
    }
  }

  /**
   * Drives the milestones in order. For each one it picks the tasks, checks storage, runs the
   * tasks on a pool and records the milestone's status.
   */
  private class Workflow {

    private final List<Task> mTasks;
    private final StorageChecker mStorageChecker;
    /**
     * Status per milestone; a milestone missing from the map reads as READY.
     */
    private Map<Milestone, Status> mMilestoneToStatusMap = new HashMap<>();

    public Workflow(List<Task> tasks, StorageChecker storageChecker) {
      mStorageChecker = storageChecker;
      mTasks = tasks;
    }

    private void executeMilestone(final Milestone milestone) {

      mMilestoneToStatusMap.put(milestone, Status.BUSY);

      // Set before the tasks start, so that their errors and progress are filed under this
      // milestone.
      mMilestone = milestone;
      // The progress reset puts the stored overall value at -1. Task statuses are cleared so that
      // the later check sees only this milestone's tasks.
      mProgress.reset();
      mTaskToStatus.clear();

      // Listeners first hear 0 for the milestone. After the reset the stored value is -1, so
      // Notification does not drop the 0 as a repeat.
      mInternalTaskManager.notifyListenerProgress(milestone, 0f);

      List<Task> tasksToRun = getTasks(milestone);

      // An empty milestone runs nothing and is COMPLETED unless an error is already filed under
      // it. When storage is short, NO_STORAGE_FOR_LAUNCH is recorded and no task starts. That
      // makes the milestone COMPLETED_WITH_ERRORS and stops the later milestones.
      if (!tasksToRun.isEmpty()) {
        boolean hasSufficientStorage = hasSufficientStorageForTasks(tasksToRun);
        if (hasSufficientStorage) {
          runTasks(tasksToRun);
        } else {
          mErrorConcern.addErrorToMilestone(milestone, Error.NO_STORAGE_FOR_LAUNCH);
        }
      }

      if (hasErrors()) {
        mMilestoneToStatusMap.put(milestone, Status.COMPLETED_WITH_ERRORS);
      } else {
        mMilestoneToStatusMap.put(milestone, Status.COMPLETED);
      }

      mInternalTaskManager.notifyListenerCompleteForMilestone(milestone);

    }

    public Status getStatusForMilestone(Milestone milestone) {
      Status status = mMilestoneToStatusMap.get(milestone);
      if (status == null) {
        status = Status.READY;
      }
      return status;
    }

    private boolean hasSufficientStorageForTasks(List<Task> tasksToRun) {

      // Adds up installationSize for each StorageTask in the list and asks the StorageChecker
      // whether that many bytes are available.
      long totalSizeRequiredInBytes = 0;
      for (Task task : tasksToRun) {
        if (task instanceof StorageTask) {
          totalSizeRequiredInBytes += ((StorageTask) task).installationSize();
        }
      }

      Log.e("totalSizeRequiredInBytes", "Required: " + totalSizeRequiredInBytes);
      return mStorageChecker.hasAtLeast(totalSizeRequiredInBytes);
    }

    /**
     * Cases fall through on purpose, so starting at PRE_FLIGHT runs all three milestones in order.
     * An error in PRE_FLIGHT or MANDATORY, or cancelTasks, stops the later milestones, and
     * setComplete still runs after the break.
     */
    private void runTasks(final Milestone milestone) {
      switch (milestone) {
        case PRE_FLIGHT:
          Log.e("", "RUNLEVEL: PREFLIGHT");
          executeMilestone(Milestone.PRE_FLIGHT);
          // mCancelled is set by cancelTasks on another thread. After an interrupted milestone,
          // this check ends the run instead of starting the next milestone.
          if (hasErrors() || mCancelled) {
            break;
          }
          // ProgressConcern sets a milestone to 1 only when it had no errors, and listeners hear
          // of it through setProgressForMilestone.
          mProgressConcern.setProgressForMilestone(Milestone.PRE_FLIGHT, 1f);
        case MANDATORY:
          Log.e("", "RUNLEVEL: MANDATORY");
          executeMilestone(Milestone.MANDATORY);
          if (hasErrors() || mCancelled) {
            break;
          }
          mProgressConcern.setProgressForMilestone(Milestone.MANDATORY, 1f);
        case OPTIONAL:
          Log.e("", "RUNLEVEL: OPTIONAL");
          // OPTIONAL is the last milestone, so the cancel flag is not checked after it.
          executeMilestone(Milestone.OPTIONAL);
          if (!hasErrors()) {
            mProgressConcern.setProgressForMilestone(Milestone.OPTIONAL, 1f);
          }
          break;
        default:
          throw new IllegalArgumentException("Unsupported priority: " + milestone);
      }

      // Reached on every path that does not throw, so listeners get onComplete at the end of each
      // run, including a cancelled or failed one.
      setComplete();
    }

    private void runTasks(Collection<Task> tasksToRun) {

      // Clears entries left by a previous milestone before this milestone's tasks are added.
      mProgress.reset();

      // One thread per available processor. With 4 processors and 6 tasks, two tasks wait in the
      // pool's queue.
      int numProcessors = Runtime.getRuntime().availableProcessors();

      mExecutorService = Executors.newFixedThreadPool(numProcessors);
      // Every task gets a 0 entry before any task is submitted, so the average divides by the full
      // task count from the first report. Example: with 4 tasks, a first report of 1 gives 0.25,
      // not 1.
      for (Task task : tasksToRun) {
        DebugLogger.debug("", "§§ Submitting task: " + task.getClass().getSimpleName());
        mProgress.includeForProgress(task);
      }

      for (Task task : tasksToRun) {
        mExecutorService.submit(task);
      }
      // shutdown accepts no further tasks but lets submitted ones finish. awaitTermination then
      // blocks this thread until they have all ended or cancelTasks has interrupted them.
      mExecutorService.shutdown();

      try {
        mExecutorService.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS);
        DebugLogger.debug("", "done");
      } catch (InterruptedException e) {
        DebugLogger.debug(TasksManagerImpl.class.getSimpleName(), "task execution interrupted.");
      }

      // Cleared so that cancelTasks sees no live pool between milestones.
      mExecutorService = null;

      // double check that all tasks were completed - we might have errored silently
      addErrorIfTaskDidNotComplete();


    }

    /**
     * Files one TASK_MANAGER_TASKS_FAILED_TO_COMPLETE error for the current milestone when any
     * reported task ended in a state other than COMPLETED. Only tasks that have called
     * notifyProgress or notifyError have entries in mTaskToStatus.
     */
    private void addErrorIfTaskDidNotComplete() {

      List<String> failedTasks = new ArrayList<>();

      for (Map.Entry<Task, TaskStatus> entry : mTaskToStatus.entrySet()) {
        if (entry.getValue() != TaskStatus.COMPLETED) {
          failedTasks.add(entry.getKey().getClass().getSimpleName() + ", " + entry.getValue());
        }
      }

      if (!failedTasks.isEmpty()) {
        mErrorConcern.addErrorToMilestone(mMilestone, Error.TASK_MANAGER_TASKS_FAILED_TO_COMPLETE);
      }
    }

    /**
     * Looks only at the current milestone's errors, while setComplete uses ErrorConcern.hasErrors
     * across the whole run.
     */
    private boolean hasErrors() {
      return mErrorConcern.hasErrorsForMilestone(mMilestone);
    }

    private void setComplete() {
      // An error in any milestone makes the whole run COMPLETED_WITH_ERRORS.
      if (!mErrorConcern.hasErrors()) {
        mStatus = Status.COMPLETED;
      } else {
        mStatus = Status.COMPLETED_WITH_ERRORS;
      }

      mInternalTaskManager.notifyListenerComplete();
    }

    private List<Task> getTasks(Milestone milestone) {

      List<Task> tasksForPriority = new ArrayList<>();

      // A task whose calculateMilestone returns null is included in every milestone, so it runs
      // once for each milestone executed.
      for (Task task : mTasks) {
        Milestone comparison = task.calculateMilestone();
        if (comparison == null || comparison == milestone) {
          tasksForPriority.add(task);
        }
      }
      return tasksForPriority;
    }

    public void reset() {
      // Clears only the milestone statuses; the outer reset() clears the rest of the state.
      mMilestoneToStatusMap.clear();
    }
  }

  /**
   * Errors per milestone. Its methods are synchronized so that concurrent reports cannot create
   * two lists for one milestone in the create-if-absent step of addErrorToMilestone.
   */
  private class ErrorConcern {
    private Map<Milestone, List<Error>> mMilestoneToErrors = new ConcurrentHashMap<>();

    public synchronized void addErrorToMilestone(Milestone milestone, Error error) {

      List<Error> existingErrors = mMilestoneToErrors.get(milestone);
      if (existingErrors == null) {
        existingErrors = new CopyOnWriteArrayList<>();
        mMilestoneToErrors.put(milestone, existingErrors);
      }

      existingErrors.add(error);

    }

    public synchronized List<Error> getErrorsForMilestone(Milestone milestone) {
      return mMilestoneToErrors.get(milestone);
    }

    public synchronized boolean hasErrorsForMilestone(Milestone milestone) {
      return mMilestoneToErrors.get(milestone) != null && !mMilestoneToErrors.get(milestone).isEmpty();
    }

    public synchronized boolean hasErrors() {
      // An entry exists only once an error has been added, so a non-empty map means at least one
      // error.
      return !mMilestoneToErrors.isEmpty();
    }

    public synchronized void reset() {mMilestoneToErrors.clear();}

  }

  /**
   * Last progress per milestone. getProgressForMilestone reads it, and it is pushed to listeners
   * as onProgress.
   */
  private class ProgressConcern {
    private Map<Milestone, Float> mMilestoneFloatMap = new ConcurrentHashMap<>();

    public float getProgressForMilestone(Milestone milestone) {
      Float progress = mMilestoneFloatMap.get(milestone);
      if (milestone == Milestone.MANDATORY) {DebugLogger.debug("going to return", "§§ PROGRESS - getProgressForMilestone - " + progress);}
      // A milestone that has never been reported reads as 0.
      if (progress == null) {
        progress = 0f;
      }
      return progress;
    }

    public void reset() {
      mMilestoneFloatMap.clear();
    }

    public void setProgressForMilestone(final Milestone milestone, final float progress) {
      // The value is stored before the post, so a query made right after this call already sees
      // it. Listeners are called later on the main thread, each one guarded so that a throwing
      // listener does not stop the rest.
      mMilestoneFloatMap.put(milestone, progress);

      Handler handler = new Handler(Looper.getMainLooper());
      handler.post(new Runnable() {
        @Override
        public void run() {
          for (TasksManagerListener listener : mTaskManagerListeners) {
            try {
              listener.onProgress(milestone, progress);
            } catch (Exception e) {
              Log.e("Progress", "Listener explosion? " + progress, e);
            }
          }
        }
      });
    }
  }

  /**
   * Runs on the main thread, posted by CommHandler; each listener call is caught so that later
   * listeners still run.
   */
  private class Notification {
    private void notifyListenerComplete() {
      for (TasksManagerListener listener : mTaskManagerListeners) {
        try {
          listener.onComplete();
        } catch (Exception e) {
          Log.e(TasksManagerImpl.class.getName(), "error notifying listener", e);
        }
      }
    }

    private void notifyListenerCompleteForMilestone(Milestone milestone) {
      for (TasksManagerListener listener : mTaskManagerListeners) {
        try {
          listener.onCompleteForMilestone(milestone);
        } catch (Exception e) {
          Log.e(TasksManagerImpl.class.getName(), "error notifying listener", e);
        }
      }
    }

    private void notifyListenerProgress(Milestone milestone, float progress) {
      // Progress does not call listeners here; it goes through Progress.setProgress and
      // ProgressConcern instead. A value equal to the last stored one is dropped, so listeners do
      // not hear it twice.
      if(mProgress.getProgress() != progress) {
        mProgress.setProgress(milestone, progress);
      } else {
        // we do not support duplicate progress notifications - but not the end of the world - just log it
        DebugLogger.debug(TasksManager.class.getSimpleName(), "§§ repeated progress.  Why?  Value: " + progress);
      }
    }

    private void notifyListenerError(Milestone milestone, Error error) {
      for (TasksManagerListener tasksManagerListener : mTaskManagerListeners) {
        try {
          tasksManagerListener.onError(milestone, error);
        } catch (Exception e) {
          Log.e(TasksManagerImpl.class.getName(), "Error notifying listener of error", e);
        }
      }
    }
  }

  /**
   * Per-task progress for the current milestone, keyed by the task's class simple name, so two
   * tasks of the same class share one entry. It also holds the last averaged value sent to
   * listeners.
   */
  private class Progress {

    public static final float ZERO = .0f;
    public static final float ONE_HUNDRED = 1f;
    /**
     * The value held after reset(). setProgress refuses anything outside [0, 1], so it never
     * stores this value itself.
     */
    public static final float READY = -1f;

    private Map<String, Float> mTaskToProgress = new ConcurrentHashMap<>();
    private float mProgress;

    public float getProgress() {
      return mProgress;
    }

    private void setProgress(final Task.Milestone milestone, float value) {
      if (value > 1f || value < 0f) {
        throw new IllegalStateException("invalid progress: " + value);
      } else if (value == READY) {
        throw new IllegalStateException("Please use reset");
      }
      mProgress = value;

      DebugLogger.debug(TasksManagerImpl.class.getName(), "set progress: " + mProgress + " : milestone " + milestone);

      mProgressConcern.setProgressForMilestone(milestone, mProgress);
    }

    /**
     * Mean of all task entries. It throws if any entry lies outside [0, 1] and returns 0 when no
     * task has been added.
     */
    private synchronized float calculateCurrentMilestoneProgress() {

      float totalSoFar = 0;

      for (float progress : mTaskToProgress.values()) {

        if (progress > 1f || progress < 0f) {
          throw new IllegalStateException("Invalid value: " + progress);
        }

        totalSoFar += progress;
      }

      // safety
      if (mTaskToProgress.values().size() == 0) {
        return 0f;
      }

      DebugLogger.debug(TasksManagerImpl.class.getName(), "§§ PROGRESS - calculateCurrentMilestoneProgress - milestone " + mMilestone + " progress: " + (totalSoFar / mTaskToProgress.values().size()));
      return totalSoFar / mTaskToProgress.values().size();
    }

    /**
     * Overwrites the task's entry, so only its latest value counts toward the mean.
     */
    private synchronized void updateForProgress(Task task, float currentTaskProgress) {

      if (currentTaskProgress > 1f || currentTaskProgress < 0f) {
        throw new IllegalStateException("Invalid progress value: " + currentTaskProgress + " for task " + task.getClass().getSimpleName());
      }

      String taskName = task.getClass().getSimpleName();
      DebugLogger.debug(TasksManagerImpl.class.getName(), taskName + " progress: " + currentTaskProgress);
      mTaskToProgress.put(taskName, currentTaskProgress);
    }

    private synchronized void includeForProgress(Task task) {
      String taskName = task.getClass().getSimpleName();
      mTaskToProgress.put(taskName, .0f);

      DebugLogger.debug("PROGRESS MAP", "task added: " + task.getClass().getSimpleName());
    }

    /**
     * Empties the task entries and stores READY (-1), so the next real value, even 0, differs from
     * the stored one.
     */
    private synchronized void reset() {
      mTaskToProgress.clear(); // should this only be done on subsequent runs?
      mProgress = READY;
    }
  }
}
