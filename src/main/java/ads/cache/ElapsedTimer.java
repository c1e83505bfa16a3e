/*
 * Reports to an optional listener how many whole seconds have passed since start. The listener is
 * called from a scheduled pool thread once per configured interval until stop. Elapsed time is
 * measured on the uptime clock, which does not advance during deep sleep.
 */
package ads.cache;

import android.os.SystemClock;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class ElapsedTimer {

    /**
     * One pool serves every start call; stop cancels the scheduled task but leaves the pool
     * running.
     */
    ScheduledExecutorService executor = Executors.newScheduledThreadPool(5);
    ScheduledFuture<?> future;
    private long startTime = 0;

    private boolean running;
    private int intervalInSeconds;

    public ElapsedTimer(int intervalInSeconds) {
        this.intervalInSeconds = intervalInSeconds;
    }

    /**
     * Integer division truncates, so 2999 ms elapsed reads as 2 seconds. Before the first start,
     * startTime is 0, so the value is the uptime since boot.
     */
    public long getElapsedSeconds() {
        return (SystemClock.uptimeMillis() - startTime) / 1000;
    }

    public interface TickListener {
        void onTick(Long elapsedSeconds);
    }

    private TickListener listener = null;

    public void setListener(TickListener listener) {
        this.listener = null;
        this.listener = listener;
    }

    /**
     * Restarting cancels any earlier schedule and resets the start time. Ticks run on a pool
     * thread every interval, and the first comes at once with a value of 0.
     */
    public void start() {

        stop();

        startTime = SystemClock.uptimeMillis();
        running = true;

        future = executor.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {

                if (listener != null) {
                    listener.onTick(getElapsedSeconds());
                }
            }
        }, 0, intervalInSeconds, TimeUnit.SECONDS);
    }

    /**
     * Does nothing when the timer is not running. cancel(false) lets a tick that is already in
     * progress finish.
     */
    public void stop() {

        if (!running) {
            return;
        }

        try {
            future.cancel(false);
        } catch (Exception e) {
            e.printStackTrace();
        }

        running = false;
    }
}
