/*
 * Tests two utilities: the loader that lists recently used apps that use the network, and the
 * shell that answers several threads calling at once. Packages are seeded through BoostTest's
 * install and used helpers. One more package is built by hand to offer an input method service.
 */
package com.zennora.scan.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ServiceInfo;
import android.os.Process;

import app.model3.AppBoosterInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.zennora.scan.module.boost.BoostTest;

@RunWith(RobolectricTestRunner.class)
public class AppInfoLoaderTest {

    /**
     * Reduces the loaded apps to their package names so lists compare directly.
     */
    private static List<String> names(List<AppBoosterInfo> apps) {
        List<String> names = new ArrayList<>();
        for (AppBoosterInfo app : apps) {
            names.add(app.packageName);
        }
        return names;
    }

    @Test
    public void onlyRecentlyUsedUserAppsThatUseTheNetworkAreListed() {
        // Every package except chat misses one condition. notes lacks INTERNET, system carries
        // FLAG_SYSTEM, and idle is never used. The youtube and vending packages differ from chat
        // only in their package names.
        BoostTest.install("com.example.chat", 0, "android.permission.INTERNET");
        BoostTest.install("com.example.notes", 0, "android.permission.CAMERA");
        BoostTest.install("com.example.system", ApplicationInfo.FLAG_SYSTEM, "android.permission.INTERNET");
        BoostTest.install("com.google.android.youtube", 0, "android.permission.INTERNET");
        BoostTest.install("com.android.vending", 0, "android.permission.INTERNET");
        BoostTest.install("com.example.idle", 0, "android.permission.INTERNET");
        PackageInfo keyboard = new PackageInfo();
        keyboard.packageName = "com.example.keyboard";
        keyboard.applicationInfo = new ApplicationInfo();
        keyboard.applicationInfo.packageName = keyboard.packageName;
        keyboard.requestedPermissions = new String[]{"android.permission.INTERNET"};
        // A service guarded by BIND_INPUT_METHOD marks this package as a keyboard; it is otherwise
        // a used app with INTERNET, yet it is left out.
        ServiceInfo ime = new ServiceInfo();
        ime.name = "Ime";
        ime.packageName = keyboard.packageName;
        ime.permission = "android.permission.BIND_INPUT_METHOD";
        keyboard.services = new ServiceInfo[]{ime};
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(keyboard);
        // chat is used twice but listed once.
        for (String name : new String[]{"com.example.chat", "com.example.notes", "com.example.system",
                "com.google.android.youtube", "com.android.vending", "com.example.keyboard", "com.example.chat"}) {
            BoostTest.used(name);
        }

        assertEquals(List.of("com.example.chat"), names(AppInfoLoader.getRunningApps()));
        // Passing a package name returns that app with ignored set.
        assertTrue(AppInfoLoader.getRunningApps("com.example.chat").get(0).ignored);

        // Without usage access there is nothing to list.
        AppOpsManager appOps = (AppOpsManager) RuntimeEnvironment.getApplication().getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(),
                RuntimeEnvironment.getApplication().getPackageName(), AppOpsManager.MODE_IGNORED);
        assertTrue(AppInfoLoader.getRunningApps().isEmpty());
    }

    /** The shell that gives "ps" before Android 7, called from several threads at once. */
    @Test
    public void theShellAnswersEachCallerWithItsOwnOutput() throws InterruptedException {
        List<Boolean> right = Collections.synchronizedList(new ArrayList<>());
        List<Thread> callers = new ArrayList<>();
        // Four threads each run 50 echo commands and expect their own number followed by a newline
        // back.
        for (int t = 0; t < 4; t++) {
            final int n = t;
            callers.add(new Thread(() -> {
                for (int i = 0; i < 50; i++) {
                    right.add(RootShell.getInstance().exec("echo " + n).toString().equals(n + "\n"));
                }
            }));
        }
        // A call without a command answers empty instead of retrying its write for ever.
        callers.add(new Thread(() -> right.add(RootShell.getInstance().exec().length() == 0)));
        for (Thread caller : callers) {
            // Daemon threads cannot keep the JVM alive if a call hangs. join waits at most 10 s
            // for each, and a thread still alive fails the test.
            caller.setDaemon(true);
            caller.start();
        }
        for (Thread caller : callers) {
            caller.join(10000);
            assertFalse(caller.isAlive());
        }
        // 4 × 50 echo results plus the one empty call make 201, and every one must be true.
        assertEquals(201, right.size());
        assertFalse(right.contains(false));
    }
}
