/*
 * Checks how TaskExecutor reports a task's end to its callback. A task cancelled while running
 * reports once, with a null result and cancelled set. Cancelling a task after it has finished adds
 * no second report.
 */
package com.zennora.scan.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testutil.AppDriver;

@RunWith(RobolectricTestRunner.class)
public class TaskExecutorTest {

    @Test
    public void aCancelledTaskIsReportedOnceAndAFinishedOneNeverAsCancelled() throws Exception {
        List<String> heard = new ArrayList<>();
        // Sleeps a minute so it is still running when cancelled.
        TaskExecutor.PriorityTask<String> slow = new TaskExecutor.PriorityTask<>(() -> {
            Thread.sleep(60000);
            return "slow";
        });
        TaskExecutor.execute(slow, (result, cancelled) -> heard.add(result + " " + cancelled));
        // Cancelled at once, long before it could return.
        slow.cancel(true);
        TaskExecutor.PriorityTask<String> quick = new TaskExecutor.PriorityTask<>(() -> "quick");
        TaskExecutor.execute(quick, (result, cancelled) -> heard.add(result + " " + cancelled));
        // Waits until the quick task has reported.
        AppDriver.await(5000, () -> heard.contains("quick false"));
        quick.cancel(true);
        // Idling the main looper delivers any report still queued there, so a late report from
        // either cancel would show in the list.
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly two entries, in this order.
        assertEquals(List.of("null true", "quick false"), heard);
    }
}
