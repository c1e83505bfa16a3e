package app.wifi.main.feature.privilege;

import com.zennora.scan.util.RecentPackageSource;

/**
 * Whether the app holds the privilege its app tools work with: usage access.
 */
public final class PrivilegeChecker {
    public static boolean isGranted() {
        return !RecentPackageSource.isUsageAccessDenied();
    }
}
