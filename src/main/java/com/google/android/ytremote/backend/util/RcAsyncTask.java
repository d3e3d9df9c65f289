/*
 * Runs background work off the calling thread and reports its outcome through a handler. Each task
 * wraps doInBackground in a WorkerRunnable inside a FutureTask. executeSerial hands that future to
 * the shared PriorityBasedSerialExecutor, where waiting tasks with lower Priority values run
 * first, while executeSmallTask and executeOnExecutor run it on a thread pool. When the future
 * completes, its done hook turns the outcome into a message for sHandler, which calls
 * onPostExecute, onError or onProgressUpdate on the handler's thread. Each instance may be
 * executed only once, and static helpers put plain runnables on the same serial executor.
 */
package com.google.android.ytremote.backend.util;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.google.android.ytremote.util.Preconditions;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class RcAsyncTask<Params, Progress, Result> {

  private static final String LOG_TAG = "SingleThreadAsyncTask";

  /**
   * These values go to PriorityBasedSerialExecutor, whose queue orders waiting tasks by ascending
   * value, so HIGH (3) runs before NORMAL (5) and NORMAL before LOW (10). Every value must be
   * above zero to pass that executor's check.
   */
  public static enum Priority {

    HIGH(3), NORMAL(5), LOW(10);

    private final int value;

    private Priority(int value) {
      this.value = value;
    }

    /**
     * @return the value
     */
    public int getValue() {
      return value;
    }
  }

  /**
   * Message codes for sHandler. Errors and cancellations both end in onError, with the status
   * carried in the payload.
   */
  private static final int MESSAGE_POST_RESULT = 0x1;
  private static final int MESSAGE_POST_PROGRESS = 0x2;
  private static final int MESSAGE_POST_ERROR = 0x3;
  private static final int MESSAGE_POST_CANCEL = 0x4;

  /**
   * An overridable executor, which is the default used to serial-execute async-tasks.
   */
  private static PriorityBasedSerialExecutor sExecutor = newQueuedSerialExecutor();

  /**
   * Logs runnables rejected by the small task pool.
   */
  private static RejectedExecutionHandler handler = new RejectedExecutionHandler() {

    public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
      Log.e(LOG_TAG, "Cannot execute runnable: " + r + ". Thread queue is full. Network down?");
    }
  };

  /**
   * The bound of 200 queued runnables shapes the pool. It keeps 5 core threads and grows toward 25
   * only once this queue is full. Runnables beyond that go to the rejection handler, which only
   * logs them, so they never run.
   */
  private static final BlockingQueue<Runnable> poolWorkQueue = new LinkedBlockingQueue<Runnable>(
      200);

  /**
   * A {@link ThreadFactory} which gives threads a sensible name.
   */
  private static final ThreadFactory threadFactory = new ThreadFactory() {

    // The counter starts at 1, so threads are named "Small AsyncTask #1", "#2" and so on. It is
    // atomic because the pool may create threads concurrently.
    private final AtomicInteger mCount = new AtomicInteger(1);

    public Thread newThread(Runnable r) {
      return new Thread(r, "Small AsyncTask #" + mCount.getAndIncrement());
    }
  };

  /**
   * Pool able to execute many small tasks in parallel.
   */
  public static final Executor smallTaskExecutor = new ThreadPoolExecutor(5, 25, 10,
      TimeUnit.SECONDS, poolWorkQueue, threadFactory, handler);

  /**
   * Payload of every handler message. mData holds the single result for MESSAGE_POST_RESULT or the
   * progress values, and mError holds the status passed to onError.
   */
  private static class AsyncTaskResult<Data> {

    final RcAsyncTask mTask;
    final Data[] mData;
    final ResponseStatus mError;

    AsyncTaskResult(RcAsyncTask task, ResponseStatus error, Data... data) {
      mTask = task;
      mData = data;
      mError = error;
    }
  }

  /**
   * Commits the preferences on our {@link PriorityBasedSerialExecutor}.
   *
   * @param editor {@link SharedPreferences.Editor} which is meant to persist the preferences
   */
  public static void commitPreferences(final SharedPreferences.Editor editor) {
    // The commit runs on the serial executor at HIGH priority. It goes ahead of queued NORMAL and
    // LOW work but still waits for the active task, and it never overlaps another serial task.
    sExecutor.execute(new Runnable() {

      @Override
      public void run() {
        editor.commit();
      }

    }, Priority.HIGH.getValue());
  }

  @SuppressWarnings("unchecked")
  public static final <Params, Progress, Result> RcAsyncTask<Params, Progress, Result> emptyTask() {
    // The unchecked cast works because doInBackground ignores its parameters and returns null. An
    // empty task therefore posts a null result to onPostExecute.
    return (RcAsyncTask<Params, Progress, Result>) new RcAsyncTask<Object, Object, Object>("Empty") {

      @Override
      protected Object doInBackground(Object... params) {
        return null;
      }
    };
  }

  /**
   * Schedules the given runnable with the given priority on the
   * {@link PriorityBasedSerialExecutor}.
   *
   * @param toExecute The runnable to schedule.
   * @param priority The priority of the runnable.
   */
  public static void execute(Runnable toExecute, Priority priority) {
    sExecutor.execute(toExecute, priority.getValue());
  }

  private static PriorityBasedSerialExecutor newQueuedSerialExecutor() {
    return new PriorityBasedSerialExecutor();
  }

  public static void cancelAllTasks() {
    // Shutting down clears the queue and interrupts the active task, and waiting tasks are dropped
    // without running. A fresh executor then replaces the shared one, so later calls still have
    // somewhere to go.
    sExecutor.shutdownNow();
    sExecutor = newQueuedSerialExecutor();
  }

  /**
   * Indicates the current status of the task. Each status will be set only once during the lifetime
   * of a task.
   */
  public static enum Status {

    /**
     * Indicates that the task has completed its execution.
     */
    FINISHED,

    /**
     * Indicates that the task has not been executed yet.
     */
    PENDING,

    /**
     * Indicates that the task is running.
     */
    RUNNING
  }

  public static enum ResponseStatus {
    CANCEL, EXECUTION_ERROR, OK, TIMEOUT, UNKNOWN_ERROR;
  }

  private final WorkerRunnable<Params, Result> mWorker;
  private final FutureTask<Result> mFuture;

  /**
   * Volatile because it is written on the calling thread in the execute methods and on the handler
   * thread in finish, while getStatus may be read from any thread.
   */
  private volatile Status mStatus = Status.PENDING;

  private final Priority priority;

  /**
   * Both done and set may see a cancellation. compareAndSet lets only the first of them post
   * MESSAGE_POST_CANCEL, so onError(CANCEL) fires at most once.
   */
  private final AtomicBoolean mCancelPosted = new AtomicBoolean();

  private final String name;

  public RcAsyncTask(String name) {
    this(name, Priority.NORMAL);
  }

  public RcAsyncTask(String name, Priority priority) {
    this.priority = Preconditions.checkNotNull(priority);
    this.name = name;
    mWorker = new WorkerRunnable<Params, Result>() {

      @Override
      public Result call() throws Exception {

        // Set thread-priority if necessary
        if (RcAsyncTask.this.priority == Priority.LOW) {
          // Both branches set the priority because executor threads are reused. Without the else
          // branch, a thread that ran a LOW task would keep the lowest priority for the tasks
          // after it.
          android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_LOWEST);
        } else {
          android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
        }

        return doInBackground(mParams);
      }
    };

    mFuture = new FutureTask<Result>(mWorker) {

      public String toString() {
        return "AsyncTask Future: " + name + " Prio: " + priority;
      }


      @Override
      protected void done() {
        Result result;
        try {
          // get does not block here, because done runs only after the future completes. It
          // rethrows the outcome so that each catch maps one case: interruption to TIMEOUT, a
          // throw from doInBackground to EXECUTION_ERROR, and cancellation to CANCEL.
          result = get();
        } catch (InterruptedException e) {
          Log.w(LOG_TAG, "Task interrupted: " + mFuture.toString());
          Message message = sHandler.obtainMessage(MESSAGE_POST_ERROR, new AsyncTaskResult(
              RcAsyncTask.this, ResponseStatus.TIMEOUT, (Object[]) null));
          message.sendToTarget();
          return;
        } catch (ExecutionException e) {
          Log.w(LOG_TAG, "Execution error cause: " + e.getCause());
          Message message = sHandler.obtainMessage(MESSAGE_POST_ERROR, new AsyncTaskResult(
              RcAsyncTask.this, ResponseStatus.EXECUTION_ERROR, (Object[]) null));
          message.sendToTarget();
          return;
        } catch (CancellationException e) {
          if (mCancelPosted.compareAndSet(false, true)) {
            Message message = sHandler.obtainMessage(MESSAGE_POST_CANCEL, new AsyncTaskResult(
                RcAsyncTask.this, ResponseStatus.CANCEL, (Object[]) null));
            message.sendToTarget();
          }
          return;
        } catch (Throwable t) {
          throw new RuntimeException("An error occured while executing "
              + "doInBackground()", t);
        }

        // Ok send result
        if (!isCancelled()) {
          Message message = sHandler.obtainMessage(MESSAGE_POST_RESULT, new AsyncTaskResult(
              RcAsyncTask.this, ResponseStatus.OK, result));
          message.sendToTarget();
        }
      }

      @Override
      protected void set(Result v) {
        super.set(v);

        // Posts a cancel if the future reports cancelled once the value is stored. The shared flag
        // keeps this path and the CancellationException branch in done from both posting.
        if (isCancelled() && mCancelPosted.compareAndSet(false, true)) {
          Message message = sHandler.obtainMessage(MESSAGE_POST_CANCEL, new AsyncTaskResult(
              RcAsyncTask.this, ResponseStatus.CANCEL, (Object[]) null));
          message.sendToTarget();
        }
      }


    };
  }

  public final boolean cancel(boolean mayInterruptIfRunning) {
    // FutureTask.cancel completes the future, so done runs and posts a cancel message, which leads
    // to onError(CANCEL). It returns false if the future has already completed.
    return mFuture.cancel(mayInterruptIfRunning);
  }

  protected abstract Result doInBackground(Params... params);

  public final RcAsyncTask<Params, Progress, Result> executeSerial(Params... params) {
    // A task runs only once: a second call throws while the task is running or after it has
    // finished. PENDING matches no case and falls through to execution.
    if (mStatus != Status.PENDING) {
      switch (mStatus) {
        case RUNNING:
          throw new IllegalStateException(
              "Cannot execute task: the task is already running.");
        case FINISHED:
          throw new IllegalStateException(
              "Cannot execute task: " + "the task has already been executed "
                  + "(a task can be executed only once)");
      }
    }

    mStatus = Status.RUNNING;

    // onPreExecute runs on the calling thread before the task is queued, so it always precedes
    // doInBackground.
    onPreExecute();

    // Params are stored before mFuture is handed to the executor, because the worker reads them
    // when it runs. The hand-off makes the write visible to the executing thread.
    mWorker.mParams = params;
    // The executor wraps the future in a runnable that schedules the next queued task when it
    // ends. Serial tasks therefore run one at a time, in priority order.
    sExecutor.execute(mFuture, priority.getValue());

    return this;
  }

  public final RcAsyncTask<Params, Progress, Result> executeSmallTask(Params... params) {
    // Runs on the shared pool, in parallel with other small tasks and outside the serial queue.
    // Here priority affects only the thread priority the worker sets.
    return executeOnExecutor(smallTaskExecutor, params);
  }

  public final RcAsyncTask<Params, Progress, Result> executeOnExecutor(Executor exec,
      Params... params) {
    if (mStatus != Status.PENDING) {
      switch (mStatus) {
        case RUNNING:
          throw new IllegalStateException(
              "Cannot execute task: the task is already running.");
        case FINISHED:
          throw new IllegalStateException("Cannot execute task: the task has already "
              + "been executed (a task can be executed only once)");
      }
    }

    mStatus = Status.RUNNING;

    onPreExecute();

    mWorker.mParams = params;
    exec.execute(mFuture);

    return this;
  }


  public final Result get() throws InterruptedException, ExecutionException {
    // Blocks until doInBackground ends, and throws CancellationException if the task was
    // cancelled.
    return mFuture.get();
  }

  public final Result get(long timeout, TimeUnit unit) throws InterruptedException,
      ExecutionException, TimeoutException {
    return mFuture.get(timeout, unit);
  }

  public final Status getStatus() {
    return mStatus;
  }

  public final boolean isCancelled() {
    return mFuture.isCancelled();
  }

  @Override
  public String toString() {
    return "AsynTask: " + name + " Prio: " + priority;
  }

  protected void onError(ResponseStatus error) {
    // do nothing
  }

  protected void onPostExecute(Result result) {
  }

  protected void onPreExecute() {
  }

  protected void onProgressUpdate(Progress... values) {
  }

  /**
   * Progress is delivered on the handler thread. It is not sent once the task has been cancelled.
   */
  protected final void publishProgress(Progress... values) {
    if (!isCancelled()) {
      sHandler.obtainMessage(MESSAGE_POST_PROGRESS,
          new AsyncTaskResult<Progress>(this, null, values)).sendToTarget();
    }
  }

  /**
   * Reached only through MESSAGE_POST_RESULT, so the callback and the FINISHED status are set on
   * the handler's thread.
   */
  private void finish(Result result) {
    if (isCancelled()) {
      onError(ResponseStatus.CANCEL);
    } else {
      onPostExecute(result);
    }
    mStatus = Status.FINISHED;
  }

  private static abstract class WorkerRunnable<Params, Result> implements Callable<Result> {
    Params[] mParams;
  }

  private static class InternalHandler extends Handler {

    @SuppressWarnings({
        "unchecked", "rawtypes"
    })
    @Override
    public void handleMessage(Message msg) {
      AsyncTaskResult result = (AsyncTaskResult) msg.obj;
      switch (msg.what) {
        case MESSAGE_POST_RESULT:
          // There is only one result
          result.mTask.finish(result.mData[0]);
          break;
        case MESSAGE_POST_PROGRESS:
          result.mTask.onProgressUpdate(result.mData);
          break;
        case MESSAGE_POST_ERROR:
        case MESSAGE_POST_CANCEL:
          result.mTask.onError(result.mError);
          break;
      }
    }
  }

  /**
   * Created during class initialisation with the no-argument Handler constructor. All callbacks
   * therefore run on the Looper of the thread that first loads this class, and that thread must
   * have a Looper.
   */
  private static final InternalHandler sHandler = new InternalHandler();

}
