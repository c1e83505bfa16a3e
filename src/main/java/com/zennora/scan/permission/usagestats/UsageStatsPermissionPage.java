/*
 * Content page of the usage-stats permission guide. It inflates dialog_usage_stats_permission_hint
 * into the supplied parent, fits the header image to width, and uses a white background with an
 * "OK" button. Confirming sends the user to the usage-access request. It arms
 * settingsReturnPending and registers UsageStatsHintLauncher, which shows the hint activity when
 * the host activity stops.
 */
package com.zennora.scan.permission.usagestats;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;

import com.sellanex.app.R;
import com.zennora.scan.service.AsyncJobService;
import com.zennora.scan.util.RecentPackageSource;
import com.zennora.scan.widget.FitWidthImageView;

import app.core.base.permission.guide.BasePermissionGuide;
import app.core.base.permission.guide.BasePermissionPage;

import kotlin.jvm.internal.Intrinsics;

public final class UsageStatsPermissionPage extends BasePermissionPage {

    /**
     * Nothing needs releasing when the page is dismissed.
     */
    @Override
    public final void onDismiss() {
    }

    @Override
    public final void onCreateContent(FrameLayout parent) {
        Intrinsics.checkParameterIsNotNull(parent, "parent");
        View.inflate(this.getContext(), R.layout.dialog_usage_stats_permission_hint, parent);
        ((FitWidthImageView) this.findViewById(R.id.header_image)).applyFitWidth();
    }

    @Override
    public final void onConfirm(Activity host) {
        Intrinsics.checkParameterIsNotNull(host, "host");
        // Set before the listener is registered, so UsageStatsHintLauncher finds it true on its
        // first call and starts the hint once.
        UsageStatsPermissionGuide.settingsReturnPending = true;
        RecentPackageSource.requestUsageAccess(host);
        // Reports boost result type 1 to AsyncJobService at the same moment the access request is
        // made.
        AsyncJobService.Launcher.sendBoostResult(1);
        RecentPackageSource.registerActivityStopListener(host, UsageStatsHintLauncher.INSTANCE);
    }

    @Override
    public final int getBackgroundColor() {
        return Color.WHITE;
    }

    @Override
    public final String getButtonText() {
        return "OK";
    }


    /**
     * The guide passed here is the owning UsageStatsPermissionGuide.
     */
    public UsageStatsPermissionPage(BasePermissionGuide basePermissionGuide) {
        super(basePermissionGuide);
        Intrinsics.checkParameterIsNotNull(basePermissionGuide, "basePermissionGuide");
    }
}
