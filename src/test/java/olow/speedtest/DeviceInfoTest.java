package olow.speedtest;

import static org.junit.Assert.assertEquals;

import android.os.Build;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {
    /** The busy and all ticks of /proc/stat's first line: user to steal, all but idle busy. */
    private static long[] ticks() throws Exception {
        String[] toks = Files.readAllLines(Paths.get("/proc/stat")).get(0).split(" +");
        long all = 0;
        for (int i = 1; i <= 8; i++) {
            all += Long.parseLong(toks[i]);
        }
        return new long[] {all - Long.parseLong(toks[4]), all};
    }

    @Test
    public void cpuUsageBelowApi26CountsTheUserTicks() throws Exception {
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 25);
        // Threads busy on half the processors: user ticks are then much of the busy time, and
        // idle ticks remain (with none idle, busy over all is 1 whichever ticks count as busy).
        AtomicBoolean spin = new AtomicBoolean(true);
        for (int i = 0; i < Math.max(1, Runtime.getRuntime().availableProcessors() / 2); i++) {
            new Thread(() -> {
                while (spin.get()) { }
            }).start();
        }
        try {
            long[] before = ticks();
            float usage = DeviceInfo.getCpuUsage();
            long[] after = ticks();
            assertEquals((after[0] - before[0]) / (double) (after[1] - before[1]), usage, 0.2);
        } finally {
            spin.set(false);
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }
}
