package com.google.android.ytremote.backend.util;

import android.util.Log;

import com.google.android.ytremote.util.Preconditions;
import com.google.android.ytremote.util.VisibleForTesting;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * A simple executor that supports prioritization of {@link Runnable}s (for
 * fast and slow network) and executes them on a separate (NON-UI) thread (basically a
 * serial-executor with an timed priority-queue).
 */
public class PriorityBasedSerialExecutor {

  private static final String LOG_TAG = PriorityBasedSerialExecutor.class.getCanonicalName();

  private static final int DEFAULT_EXECUTOR_TASK_TIMEOUT = 1000 * 20; // 20sec

  /**
   * An internal class for storing a task (+ task-priority) which will be scheduled to the
   * serialized task-queue.
   *
   */
  private static final class Task implements Comparable<Task> {

    private final Runnable task;
    private final int priority;
    private final long creationTime;

    public Task(Runnable task, int priority) {
      // Priorities must be positive, and smaller values run first. The subtraction in compareTo
      // cannot overflow for two positive ints.
      Preconditions.checkState(priority > 0);
      this.task = Preconditions.checkNotNull(task);
      this.priority = priority;
      creationTime = System.currentTimeMillis();
    }

    @Override
    public int compareTo(Task another) {

      // First compare priority (bigger value means the task is less important and should be
      // executed later)
      int result = this.getPriority() - another.getPriority();

      // On equal priority, order by creation-time (later tasks have higher creation time
      // and therefore should be executed last)
      if (result == 0) {
        // signum turns the long difference into -1, 0 or 1, so the int cast cannot flip the sign
        // of a large gap. Equal times compare as equal.
        result = (int) Math.signum(this.getCreationTime() - another.getCreationTime());
      }

      return result;
    }

    public long getCreationTime() {
      return creationTime;
    }

    public int getPriority() {
      return priority;
    }

    public Runnable getTask() {
      return task;
    }

    @Override
    public String toString() {
      return task.toString() + " Priority: " + priority + " Creation time: " + creationTime;
    }

  }

  /**
   * All added and scheduled tasks.
   */
  private final Queue<Task> tasks = new PriorityBlockingQueue<Task>(10);

  /**
   * {@link ExecutorService} to execute the {@link Runnable}s.
   */
  private final ExecutorService taskExecutor = Executors
      .newSingleThreadExecutor(new ThreadFactory() {

        @Override
        public Thread newThread(Runnable r) {
          return new Thread(r, "SingleThreadAsyncTask Thread");
        }
      });

  /**
   * An extra {@link ExecutorService} to execute {@link ExecutorService#invokeAll(java.util.Collection, long,
   * TimeUnit)}.
   */
  private final ExecutorService blockedOnInvokeExecutor = Executors.newSingleThreadExecutor(
      new ThreadFactory() {

        @Override
        public Thread newThread(Runnable r) {
          return new Thread(r, "SingleThreadAsyncTask ExecutorService.invokeAll() Thread");
        }
      });

  private Task active;
  private int taskTimeout;

  public PriorityBasedSerialExecutor(int timeout) {
    this.taskTimeout = timeout;
  }

  public PriorityBasedSerialExecutor() {
    this(DEFAULT_EXECUTOR_TASK_TIMEOUT);
  }

  public synchronized void execute(final Runnable r, int priority) {

    // Wrap the runnable with a new one with an additional call to "scheduleNext"
    // to catch the event after the task finished ...
    Runnable task = new Runnable() {

      @Override
      public void run() {
        try {
          r.run();
        } finally {
          // The finally block keeps the queue moving even when r throws.
          scheduleNext();
        }
      }

      public String toString() {
        return r.toString();
      }
    };

    tasks.offer(new Task(task, priority));

    // Start only when idle. Otherwise the running task's finally block pulls the next task.
    if (active == null) {
      scheduleNext();
    }
  }

  public synchronized List<Runnable> shutdownNow() {
    // The queue is cleared before shutdown, so a finishing task's scheduleNext finds nothing to
    // start.
    tasks.clear();
    List<Runnable> result = taskExecutor.shutdownNow();
    blockedOnInvokeExecutor.shutdownNow();
    try {
      // Waits at most one second. An interrupt here is only logged.
      taskExecutor.awaitTermination(1, TimeUnit.SECONDS);
    } catch (InterruptedException e) {
      Log.w(LOG_TAG, "Interrupted while waiting task termination", e);
    }
    return result;
  }

  /**
   * Takes the head of the queue as active. An empty queue leaves active null, so the next execute
   * starts work again.
   */
  protected synchronized void scheduleNext() {
    if ((active = tasks.poll()) != null) {
      System.currentTimeMillis();
      final List<Callable<Object>> taskList = new ArrayList<Callable<Object>>(1);
      taskList.add(Executors.callable(active.getTask()));
      // The wait happens on a second single-thread executor. The submit returns at once, so the
      // lock held by scheduleNext is not kept while the task runs.
      blockedOnInvokeExecutor.submit(new Runnable() {
        @Override
        public void run() {
          try {
            // invokeAll blocks until the task ends or taskTimeout milliseconds pass (20000 by
            // default). A task still running at that point is cancelled and its future reports
            // isCancelled.
            List<Future<Object>> ftl =
                taskExecutor.invokeAll(taskList, taskTimeout, TimeUnit.MILLISECONDS);
            Future<Object> f = ftl.get(0);
            // After a timeout, the next task is scheduled by the cancelled task's finally block
            // once it returns, so it never waits behind a busy thread.
            if (f.isCancelled()) {
              Log.w(LOG_TAG, "Task " + active + " was too slow and was canceled.");
            }
          } catch (InterruptedException e) {
            Log.w(LOG_TAG, "Interrupted execution of task" + e);
          }
        }
      });
    }
  }

  @VisibleForTesting(productionVisibility = VisibleForTesting.Visibility.PRIVATE)
  public boolean isIdle() {
    // True only when nothing is queued and no task is active.
    return tasks.isEmpty() && active == null;
  }
}
