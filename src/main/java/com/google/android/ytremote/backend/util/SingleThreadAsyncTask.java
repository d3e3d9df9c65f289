package com.google.android.ytremote.backend.util;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.google.android.ytremote.util.Preconditions;

import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * <p>
 * AsyncTask enables proper and easy use of the UI thread. This class allows to
 * perform background operations and publish results on the UI thread without
 * having to manipulate threads and/or handlers.
 * </p>
 * 
 * <p>
 * An asynchronous task is defined by a computation that runs on a background
 * thread and whose result is published on the UI thread. An asynchronous task
 * is defined by 3 generic types, called <code>Params</code>,
 * <code>Progress</code> and <code>Result</code>, and 4 steps, called
 * <code>onPreExecute</code>, <code>doInBackground</code>,
 * <code>onProgressUpdate</code> and <code>onPostExecute</code>.
 * </p>
 * 
 * @param <Params> the type of the parameters sent to the task upon execution.
 * @param <Progress> the type of the progress units published during the
 *            background computation.
 * @param <Result> the type of the result of the background computation.
 */
public abstract class SingleThreadAsyncTask<Params, Progress, Result> {

    /**
     * Callbacks are posted to sHandler. Background work for every instance goes through the one
     * shared executor.
     */
    private static final String LOG_TAG = "SingleThreadAsyncTask";
    /**
     * Message codes that InternalHandler switches on.
     */
    private static final int MESSAGE_POST_RESULT = 0x1;
    private static final int MESSAGE_POST_PROGRESS = 0x2;
    private static final int MESSAGE_POST_CANCEL = 0x3;
    /**
     * The Handler is created when the class loads, so it binds to the Looper of the thread that
     * first uses this class. All callbacks run on that thread.
     */
    private static final InternalHandler sHandler = new InternalHandler();
    /**
     * Static and shared. Each job is submitted with its Priority value as an int.
     */
    private static PriorityBasedSerialExecutor sExecutor = newQueuedSerialExecutor();
    private final FutureTask<Result> mFuture;
    private final WorkerRunnable<Params, Result> mWorker;
    private volatile Status mStatus = Status.PENDING;
    private final String name;

    private final Priority priority;

    private final AtomicBoolean mCancelPosted = new AtomicBoolean();

    /**
     * Calls shutdownNow on the shared executor and replaces it, so tasks submitted afterwards go
     * to the new instance.
     */
    public static void cancelAllTasks() {
        sExecutor.shutdownNow();
        sExecutor = newQueuedSerialExecutor();
    }

    /**
     * Queued at HIGH priority on the shared executor, so the commit runs off the caller's thread.
     */
    public static void commitPreferences(final SharedPreferences.Editor editor) {
        sExecutor.execute(new Runnable() {

            public void run() {
                // commit synchronously
                editor.commit();
            }
        }, Priority.HIGH.getValue());
    }

    /**
     * @return empty task which always returns null as its result
     */
    public static final <Params, Progress, Result> SingleThreadAsyncTask<Params, Progress, Result> emptyTask() {
        // doInBackground returns null, so onPostExecute receives null.
        return new SingleThreadAsyncTask<Params, Progress, Result>("Empty") {

            @Override
            protected Result doInBackground(Params... params) {
                return null;
            }
        };
    }

    /**
     * Allows a runnable to be executed.
     * 
     * @param runnable to execute
     * @param priority to use
     */
    public static void execute(Runnable runnable, Priority priority) {
        sExecutor.execute(runnable, priority.getValue());
    }

    private static PriorityBasedSerialExecutor newQueuedSerialExecutor() {
        return new PriorityBasedSerialExecutor();
    }

    /**
     * Creates a new asynchronous task with a given priority. This constructor
     * must be invoked on the UI thread.
     * 
     * @param name of this task
     * @param priority Priority of the task
     */
    public SingleThreadAsyncTask(String name, Priority priority) {
        // Priority must not be null. LOW runs the worker at the lowest thread priority; every
        // other level runs at background priority.
        this.priority = Preconditions.checkNotNull(priority);

        this.name = name;
        mWorker = new WorkerRunnable<Params, Result>() {

            public Result call() throws Exception {
                // Set on every run, so the thread priority from a previous task does not carry
                // over.
                if (SingleThreadAsyncTask.this.priority == Priority.LOW) {
                    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_LOWEST);
                } else {
                    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                }
                // mParams was assigned in execute() before the future was submitted.
                return doInBackground(mParams);
            }
        };

        mFuture = new FutureTask<Result>(mWorker) {

            @Override
            public String toString() {
                return "AsyncTask Future: " + name + " Prio: " + SingleThreadAsyncTask.this.priority;
            }
            @Override
            protected void done() {
                Result result = null;
                try {
                    result = get();
                } catch (InterruptedException e) {
                    // After an interrupt, result stays null and is still posted below unless the
                    // task was cancelled.
                    Log.w(LOG_TAG, "Task interrupted: " + mFuture.toString());
                } catch (ExecutionException e) {
                    throw new RuntimeException("An error occured while executing "
                                    + "doInBackground()", e.getCause());
                } catch (CancellationException e) {
                    if (mCancelPosted.compareAndSet(false, true)) {
                        sHandler.obtainMessage(MESSAGE_POST_CANCEL,
                                        new AsyncTaskResult<Result>(SingleThreadAsyncTask.this))
                                        .sendToTarget();
                    }
                    return;
                } catch (Throwable t) {
                    throw new RuntimeException("An error occured while executing "
                                    + "doInBackground()", t);
                }

                // Covers a cancel that arrives after get() returned; such a task gets no finish
                // call.
                if (!isCancelled()) {
                    sHandler.obtainMessage(MESSAGE_POST_RESULT,
                                    new AsyncTaskResult<Result>(SingleThreadAsyncTask.this, result))
                                    .sendToTarget();
                }
            }

            @Override
            protected void set(Result result) {
                super.set(result);

                // Posts onCancelled if the task was already cancelled when the result arrived and
                // it has not been posted yet.
                if (this.isCancelled() && mCancelPosted.compareAndSet(false, true)) {
                    // the task was cancelled, so post onCancelled()
                    sHandler.obtainMessage(MESSAGE_POST_CANCEL,
                                    new AsyncTaskResult<Result>(SingleThreadAsyncTask.this))
                                    .sendToTarget();
                }
            }
        };
    }

    /**
     * Creates a new asynchronous task with the default priority. This
     * constructor must be invoked on the UI thread.
     * 
     * @param name of this task
     */
    public SingleThreadAsyncTask(String name) {
        this(name, Priority.NORMAL);
    }

    /**
     * A cancel leads to onCancelled instead of onPostExecute. Status stays RUNNING, because only
     * finish() sets FINISHED.
     */
    public final boolean cancel(boolean mayInterruptIfRunning) {
        return mFuture.cancel(mayInterruptIfRunning);
    }

    /**
     * <p>
     * Executes the task with the specified parameters. The task returns itself
     * (this) so that the caller can keep a reference to it.
     * </p>
     * <p>
     * <em>Note:</em> this method must be invoked on the UI thread.
     * </p>
     * 
     * @param params The parameters of the task.
     * @return This instance of AsyncTask.
     * @throws IllegalStateException If {@link #getStatus()} returns either
     *             {@link Status#RUNNING} or
     *             {@link Status#FINISHED}.
     */
    public final SingleThreadAsyncTask<Params, Progress, Result> execute(Params... params) {
        // Each instance runs at most once: both RUNNING and FINISHED reject a second call.
        if (mStatus != Status.PENDING) {
            switch (mStatus) {
                case RUNNING:
                    throw new IllegalStateException("Cannot execute task:"
                                    + " the task is already running.");
                case FINISHED:
                    throw new IllegalStateException("Cannot execute task:"
                                    + " the task has already been executed "
                                    + "(a task can be executed only once)");
                default:
                    // continue
            }
        }
        mStatus = Status.RUNNING;

        // Runs on the caller's thread before the job is queued.
        onPreExecute();

        // Must be set before submission so the worker reads these parameters.
        mWorker.mParams = params;
        sExecutor.execute(mFuture, priority.getValue());

        return this;
    }

    /**
     * Waits if necessary for the computation to complete, and then retrieves
     * its result.
     * 
     * @return The computed result.
     * @throws CancellationException If the computation was cancelled.
     * @throws ExecutionException If the computation threw an exception.
     * @throws InterruptedException If the current thread was interrupted while
     *             waiting.
     */
    public final Result get() throws InterruptedException, ExecutionException {
        return mFuture.get();
    }

    /**
     * Waits if necessary for at most the given time for the computation to
     * complete, and then retrieves its result.
     * 
     * @param timeout Time to wait before cancelling the operation.
     * @param unit The time unit for the timeout.
     * @return The computed result.
     * @throws CancellationException If the computation was cancelled.
     * @throws ExecutionException If the computation threw an exception.
     * @throws InterruptedException If the current thread was interrupted while
     *             waiting.
     * @throws TimeoutException If the wait timed out.
     */
    public final Result get(long timeout, TimeUnit unit) throws InterruptedException,
                    ExecutionException, TimeoutException {
        return mFuture.get(timeout, unit);
    }

    /**
     * Returns the current status of this task.
     * 
     * @return The current status.
     */
    public final Status getStatus() {
        return mStatus;
    }

    public final boolean isCancelled() {
        return mFuture.isCancelled();
    }

    /**
     * Override this method to perform a computation on a background thread. The
     * specified parameters are the parameters passed to {@link #execute} by the
     * caller of this task.
     * 
     * This method can call {@link #publishProgress} to publish updates on the
     * UI thread.
     * 
     * @param params The parameters of the task.
     * @return A result, defined by the subclass of this task.
     * @see #onPreExecute()
     * @see #onPostExecute
     * @see #publishProgress
     */
    protected abstract Result doInBackground(Params... params);

    /**
     * Runs on the UI thread before {@link #doInBackground}.
     * 
     * @see #onPostExecute
     * @see #doInBackground
     */
    protected void onPreExecute() {
    }

    /**
     * Runs on the UI thread after {@link #doInBackground}. The specified result
     * is the value returned by {@link #doInBackground}, or null if the task
     * was cancelled.
     * 
     * @param result The result of the operation computed by
     *            {@link #doInBackground}.
     * @see #onPreExecute
     * @see #doInBackground
     * @see #onCancelled()
     */
    @SuppressWarnings("unused")
    protected void onPostExecute(Result result) {
    }

    /**
     * Runs on the UI thread after {@link #publishProgress} is invoked. The
     * specified values are the values passed to {@link #publishProgress}.
     * 
     * @param values The values indicating progress.
     * @see #publishProgress
     * @see #doInBackground
     */
    protected void onProgressUpdate(Progress... values) {
    }

    /**
     * <p>
     * Runs on the UI thread after {@link #cancel(boolean)} is invoked.
     * </p>
     * 
     * @see #cancel(boolean)
     * @see #isCancelled()
     */
    protected void onCancelled() {
    }

    /**
     * This method can be invoked from
     * {@link #doInBackground} to publish updates on the UI thread while the
     * background computation is still running. Each call to this method will
     * trigger the execution of {@link #onProgressUpdate} on the UI thread.
     * 
     * @param values The progress values to update the UI with.
     * @see #onProgressUpdate
     * @see #doInBackground
     */
    protected final void publishProgress(Progress... values) {
        // Progress is dropped after a cancel. Updates reach onProgressUpdate through the handler
        // in the order they were posted.
        if (!isCancelled()) {
            sHandler.obtainMessage(
                            MESSAGE_POST_PROGRESS,
                            new AsyncTaskResult<Progress>(this, values))
                            .sendToTarget();
        }
    }

    private void finish(Result result) {
        // A cancelled task gets null. Status turns FINISHED only after onPostExecute returns.
        onPostExecute(isCancelled() ? null : result);
        mStatus = Status.FINISHED;
    }

    @Override
    public String toString() {
        return "AsynTask: " + name + " Prio: " + priority;
    }

    /**
     * Indicates the current status of the task. Each status will be set only
     * once during the lifetime of a task.
     */
    public enum Status {
        PENDING,
        RUNNING,
        FINISHED
    }

    private static class InternalHandler extends Handler {

        @SuppressWarnings({"unchecked"})
        @Override
        public void handleMessage(Message msg) {
            // mData holds the single result for MESSAGE_POST_RESULT and the values array for
            // MESSAGE_POST_PROGRESS. It is empty for a cancel.
            AsyncTaskResult result = (AsyncTaskResult) msg.obj;
            switch (msg.what) {
                case MESSAGE_POST_RESULT:
                    // There is only one result
                    result.mTask.finish(result.mData[0]);
                    break;
                case MESSAGE_POST_PROGRESS:
                    result.mTask.onProgressUpdate(result.mData);
                    break;
                case MESSAGE_POST_CANCEL:
                    result.mTask.onCancelled();
            }
        }
    }

    /**
     * Pairs a task with its data so the static handler can call back the right instance.
     */
    private static class AsyncTaskResult<Data> {

        @SuppressWarnings("rawtypes")
        final SingleThreadAsyncTask mTask;

        final Data[] mData;

        /**
         * For a result, varargs wraps the single value in a one-element array.
         */
        AsyncTaskResult(@SuppressWarnings("rawtypes") SingleThreadAsyncTask task, Data... data) {
            mTask = task;
            mData = data;
        }
    }

    private static abstract class WorkerRunnable<Params, Result> implements Callable<Result> {

        Params[] mParams;
    }

    /**
     * Different priorities that can be assigned to a task
     */
    public enum Priority {

        /**
         * Each value is passed to the executor as the job's priority. LOW also lowers the worker's
         * thread priority.
         */
        HIGH(3), NORMAL(5), LOW(10);

        private final int value;

        private Priority(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

}
