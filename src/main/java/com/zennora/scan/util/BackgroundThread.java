/*
 * Runs posted tasks one at a time, in posting order, on a single max-priority HandlerThread. The
 * thread is created once through the ThreadHolder class, and post, postDelayed and cancel all go
 * to one Handler bound to its looper.
 */
package com.zennora.scan.util;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * Background thread for posting tasks
 */
public final class BackgroundThread {

    private final HandlerThread thread = new HandlerThread(BackgroundThread.class.getSimpleName());
    private Handler handler;

    private BackgroundThread() {
        thread.setPriority(Thread.MAX_PRIORITY);
        thread.start();
        // The Handler can only be built after start(), because the thread's looper exists only
        // once the thread is running.
        handler = new Handler(thread.getLooper());
    }

    public final void post(Runnable runnable) {
        handler.post(runnable);
    }

    public final void postDelayed(Runnable runnable, long delay) {
        handler.postDelayed(runnable, delay);
    }

    public final void cancel(Runnable runnable) {
        handler.removeCallbacks(runnable);
    }

    public static final class ThreadHolder {
        public static final BackgroundThread instance = new BackgroundThread();
    }
}
