package com.zennora.scan.permission.usagestats;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.core.graphics.drawable.DrawableCompat;

import com.sellanex.app.R;
import com.zennora.scan.util.DisplayUtils;

import app.adapter.BaseActivity;
import app.settings.SettingsPrefs;

import kotlin.jvm.internal.Intrinsics;

/**
 * Bottom-anchored hint window for the usage-stats permission that UsageStatsHintLauncher starts.
 * It slides in from the bottom, dims by 0.6, is cancelable and reports a 5000 ms auto-dismiss
 * delay. createContentView builds a tappable FrameLayout that finishes the activity. It places the
 * inflated hint card at the bottom above the navigation bar, with the app icon before its text and
 * a tinted close button. A hand image goes in the bottom-end corner.
 */
public final class UsageStatsPermissionHintActivity extends BaseActivity {

    @Override
    public final boolean isCancelable() {
        return true;
    }

    @Override
    public final long getAutoDismissDelay() {
        return 5000L;
    }

    @Override
    public final int getWindowGravity() {
        // The window sits at the bottom of the screen.
        return Gravity.BOTTOM;
    }

    @Override
    public final int getWindowAnimations() {
        return R.style.SlideBottomAnimation;
    }

    @Override
    public final float getDimAmount() {
        return 0.6F;
    }

    @Override
    public final View createContentView() {
        // The app's launcher icon is shown in the hint text. A null icon raises a
        // NullPointerException through Intrinsics.
        Drawable icon = this.getApplicationInfo().loadIcon(this.getPackageManager());
        if(icon == null) {
            Intrinsics.throwNpe();
            throw null;
        }

        FrameLayout rootView = new FrameLayout(this);
        rootView.setOnClickListener(new FinishClickListener(this, icon));
        boolean attachToRoot = false;
        // Inflated against rootView for correct layout parameters but not attached; addView below
        // attaches it with contentParams.
        View contentView = this.getLayoutInflater().inflate(R.layout.activity_usage_stats_operation_hint, rootView, attachToRoot);
        Drawable closeDrawable = ContextCompat.getDrawable(rootView.getContext(), R.drawable.icon_close);
        // Without the close drawable, the button stays blank with no listener; a tap on the root
        // still closes.
        if(closeDrawable != null) {
            Drawable tintedClose = DrawableCompat.wrap(closeDrawable);
            // White with alpha 160 out of 255, about 63% opaque.
            DrawableCompat.setTint(tintedClose, ColorUtils.setAlphaComponent(Color.WHITE, 160));
            ImageView closeButton = (ImageView) contentView.findViewById(R.id.close_button);
            closeButton.setImageDrawable(tintedClose);
            closeButton.setOnClickListener(new CloseClickListener(tintedClose, contentView, this, icon));
        }

        TextView contentText = (TextView) contentView.findViewById(R.id.content_view);

        // setCompoundDrawables uses existing bounds, so the icon is sized to 40 dp first, for
        // example 120 px at density 3.0.
        int dimenPs = DisplayUtils.dpToPx(40.0F);
        icon.setBounds(0, 0, dimenPs, dimenPs);
        contentText.setCompoundDrawables(icon, null, null, null);
        contentText.setBackgroundColor(Color.WHITE);

        FrameLayout.LayoutParams contentParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        contentParams.gravity = Gravity.BOTTOM;
        // The margin equal to the navigation bar height keeps the card clear of the system
        // buttons.
        contentParams.bottomMargin = SettingsPrefs.getNavigationBarHeight();
        rootView.addView(contentView, contentParams);
        ImageView handView = new ImageView(rootView.getContext());
        handView.setImageResource(R.drawable.icon_usage_stats_hint_hand);
        FrameLayout.LayoutParams handParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // The hand image sits in the bottom-end corner.
        handParams.gravity = Gravity.BOTTOM | Gravity.END;
        rootView.addView(handView, handParams);
        return rootView;
    }

    /**
     * Root-frame click handler that closes the hint by finishing the activity.
     */
    static final class FinishClickListener implements View.OnClickListener {
        final UsageStatsPermissionHintActivity activity;

        FinishClickListener(UsageStatsPermissionHintActivity activity, Drawable icon) {
            this.activity = activity;
        }

        @Override
        public final void onClick(View it) {
            activity.finish();
        }
    }

    /**
     * Close-button click handler; it finishes the activity like the root handler.
     */
    static final class CloseClickListener implements View.OnClickListener {

        final View view;
        final UsageStatsPermissionHintActivity activity;

        CloseClickListener(Drawable closeDrawable, View contentView, UsageStatsPermissionHintActivity activity, Drawable icon) {
            view = contentView;
            this.activity = activity;
        }

        @Override
        public final void onClick(View it) {
            activity.finish();
        }
    }

}
