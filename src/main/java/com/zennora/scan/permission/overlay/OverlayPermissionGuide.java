/*
 * Permission guide for the overlay permission. Its only logic is isPermissionNeeded, which negates
 * RecentPackageSource.isOverlayPermissionDenied (x ^ true equals !x).
 */
package com.zennora.scan.permission.overlay;

import com.zennora.scan.util.RecentPackageSource;

import app.core.base.permission.guide.BasePermissionGuide;

public final class OverlayPermissionGuide extends BasePermissionGuide {

    public static final boolean isPermissionNeeded() {
        return PermissionChecker.isPermissionNeeded();
    }

    protected OverlayPermissionGuide() {
        super(null, 0, null);
    }

    public final static class PermissionChecker {
        public static boolean isPermissionNeeded() {
            // XOR with true flips the boolean: false becomes true, true becomes false.
            return RecentPackageSource.isOverlayPermissionDenied() ^ true;
        }
    }

}
