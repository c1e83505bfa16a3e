/*
 * Runs tasks on one shared thread pool and delivers their results to callbacks on the main thread.
 * execute wraps the caller's callbacks in a single callback that posts to the main thread, stores
 * it on the PriorityTask, and submits the task. When the task finishes, done() forwards the
 * result, and a successful cancel() reports a cancellation instead. The pool is created by a
 * holder class on the first call to execute.
 */
package com.zennora.scan.util;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public final class TaskExecutor {
    /**
     * Core pool size: the CPU count clamped to the range 3 to 6. For example, 2 CPUs give 3 and 8
     * CPUs give 6.
     */
    private static final int CORE_POOL_SIZE;
    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
    private static final RejectedExecutionHandler REJECTION_HANDLER = new SilentRejectHandler();
    private static final ThreadFactory THREAD_FACTORY = new NamedThreadFactory();
    /**
     * For example, 4 CPUs allow at most 9 threads. With the bounded queue, threads beyond the core
     * count start only after the 512 queue slots are full.
     */
    private static final int MAX_POOL_SIZE = ((CPU_COUNT * 2) + 1);
    private final ThreadPoolExecutor executor;

    public interface TaskCallback<Result> {

        public static abstract class TaskCallbackBase<Result> implements TaskCallback<Result> {
        }

        void onResult(Result result, boolean cancelled);
    }

    public static class PriorityTask<Result> extends FutureTask<Result> implements Comparable<PriorityTask> {
        private int priority;
        private TaskCallback<Result> callback;

        public PriorityTask(Runnable runnable) {
            super(runnable, null);
        }

        public PriorityTask(Callable<Result> callable) {
            super(callable);
        }

        public final boolean cancel(boolean mayInterruptIfRunning) {
            boolean cancel = super.cancel(mayInterruptIfRunning);
            // Only a task this call cancelled reports it; done() leaves a cancelled task to here.
            if (cancel && this.callback != null) {
                this.callback.onResult(null, true);
            }
            return cancel;
        }

        public final void done() {
            // Skips cancelled tasks, which cancel() has already reported. An exception from get(),
            // such as the task's own failure, leaves the result null, so the callbacks see null
            // with cancelled set to false.
            if (this.callback != null && !isCancelled()) {
                Object result = null;
                try {
                    result = super.get();
                } catch (Exception ignored) {
                }
                if (this.callback != null) {
                    this.callback.onResult((Result) result, false);
                }
            }
        }

        // Higher priority sorts first
        public final int compareTo(PriorityTask priorityTask) {
            // Sorts by descending priority. A task with priority 5 compared to one with priority 2
            // gives -3, so the task with 5 comes first.
            return priorityTask.priority - this.priority;
        }
    }

    /**
     * Drops a rejected task without notice. A task rejected because both the pool and the queue
     * are full never runs, and its callbacks never fire.
     */
    static class SilentRejectHandler implements RejectedExecutionHandler {
        public final void rejectedExecution(Runnable runnable, ThreadPoolExecutor threadPoolExecutor) {
        }
    }

    /**
     * Holder idiom: the pool is built when execute first touches this class, and JVM class
     * initialization makes that creation thread-safe.
     */
    private static final class InstanceHolder {
        private static final TaskExecutor instance = new TaskExecutor();
    }

    static class NamedThreadFactory implements ThreadFactory {
        /**
         * Numbers threads from 1 in creation order, giving names such as ConcurrentTask #1.
         */
        private final AtomicInteger threadCounter = new AtomicInteger();

        public final Thread newThread(Runnable runnable) {
            StringBuilder sb = new StringBuilder();
            sb.append("ConcurrentTask #");
            sb.append(threadCounter.incrementAndGet());
            return new Thread(runnable, sb.toString()) {
            };
        }
    }

    static {
        CORE_POOL_SIZE = Math.max(3, Math.min(CPU_COUNT, 6));
    }

    private TaskExecutor() {
        // Idle threads above the core count end after 100 seconds. At most 512 tasks can wait in
        // the queue.
        this.executor = new ThreadPoolExecutor(CORE_POOL_SIZE, MAX_POOL_SIZE, 100, TimeUnit.SECONDS, new LinkedBlockingQueue(512), THREAD_FACTORY, REJECTION_HANDLER) {
        };
    }

    // Callbacks are delivered on the main thread
    @SafeVarargs
    public static <Result> void execute(final PriorityTask<Result> priorityTask, final TaskCallback<Result>... callbacks) {
        // With no callbacks the task's callback stays unset, so done() and cancel() report
        // nothing. Otherwise one posted Runnable passes the result to every callback in array
        // order.
        if (callbacks.length > 0) {
            priorityTask.callback = new TaskCallback.TaskCallbackBase<Result>() {
                public final void onResult(final Result result, final boolean cancelled) {
                    MainThreadPoster.post(new Runnable() {
                        public final void run() {
                            for (TaskCallback<Result> taskCallback : callbacks) {
                                taskCallback.onResult(result, cancelled);
                            }
                        }
                    });
                }
            };
        }
        InstanceHolder.instance.executor.submit(priorityTask);
    }
}
