/*
 * Shows a dimmed, non-fullscreen popup that reminds the user to boost connected apps and closes on
 * an outside touch. setupViews reads the HAS_PERMISSION extra. Without permission it hides the
 * grid and shows a no-permission text. With permission it shows the icons of the first
 * BoostPrefs.boosterCount apps from ConnectedAppsManager, or finishes at once when fewer apps are
 * connected. The boost button starts BoostScanAnimatorActivity and dismisses; the close icon only
 * dismisses. The reminder time is recorded only when the popup stays up.
 */
package com.zennora.scan.module.reminder;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.sellanex.app.R;
import com.zennora.scan.module.boost.BoostPrefs;
import com.zennora.scan.module.boost.BoostScanAnimatorActivity;
import com.zennora.scan.util.CustomGridView;
import com.zennora.scan.util.DisplayUtils;
import com.zennora.scan.util.ShapeUtils;

import app.adapter.AppListAdapter;
import app.model3.AppBoosterInfo;
import app.ui.connected.ConnectedAppsManager;
import app.popup.ExternalPopupActivity;

import java.util.ArrayList;

public class BoostReminderActivity extends ExternalPopupActivity {

    TextView descriptionView;
    CustomGridView gridView;
    ImageView closeButton;
    TextView boostNowView;
    private boolean hasPermission;

    /**
     * findViewById finds these views only once the layout from createContentView is attached.
     */
    private void bindViews() {
        boostNowView = (TextView) findViewById(R.id.boost_now);
        closeButton = (ImageView) findViewById(R.id.close);
        descriptionView = (TextView) findViewById(R.id.boost_description);
        gridView = (CustomGridView) findViewById(R.id.grid_view);
    }

    /**
     * Builds the extras for starting this popup; the key must match the one setupViews reads. When
     * the key is absent, setupViews treats permission as granted.
     */
    public static Bundle withPermission(boolean hasAccessPermission) {
        Bundle args = new Bundle();
        args.putBoolean("HAS_PERMISSION", hasAccessPermission);
        return args;
    }

    @Override
    public final boolean isFullScreen() {
        return false;
    }

    @Override
    public final boolean isDismissOnOutsideTouch() {
        return true;
    }

    @Override
    public final void setupViews() {
        bindViews();
        Bundle extras = this.getIntent().getExtras();
        hasPermission = extras.getBoolean("HAS_PERMISSION", true);
        if(!hasPermission) {
            gridView.setVisibility(View.GONE);
            descriptionView.setText(R.string.boost_reminder_no_permission);
        } else {
            ArrayList<AppBoosterInfo> connectedApps = ConnectedAppsManager.getInstance().connectedApps;
            // With boosterCount 3 and 5 connected apps, the grid shows apps 0 to 2. With 2 apps
            // the popup finishes instead. subList is a view over the shared connectedApps list,
            // not a copy.
            if (connectedApps.size() >= BoostPrefs.boosterCount) {
                descriptionView.setText(R.string.boost_reminder_text);
                // init gridview
                AppListAdapter<AppBoosterInfo> adapter = new BoostReminderAdapter();
                gridView.setAdapter(adapter);
                adapter.setItems(connectedApps.subList(0, BoostPrefs.boosterCount));
            } else {
                this.finish();
                // Returning here skips the listeners and recordReminderTime, so a popup that never
                // showed is not counted as a reminder.
                return;
            }
        }

        Drawable closeDrawable = DrawableCompat.wrap(ContextCompat.getDrawable(this, R.drawable.icon_close));
        DrawableCompat.setTint(closeDrawable, Color.parseColor("#a4e2cc"));
        closeButton.setImageDrawable(closeDrawable);
        Drawable bgDrawable = ShapeUtils.createRoundedDrawable(Color.parseColor("#ffffff"), DisplayUtils.dpToPx(6.0F));
        ShapeUtils.setBackground(boostNowView, bgDrawable);
        closeButton.setOnClickListener(v -> onDismissRequested());
        boostNowView.setOnClickListener(v -> {
            // Result type 0 is passed to the scan screen under "key_boost_result_type". The popup
            // dismisses itself right after the launch.
            startActivity(new Intent(this, BoostScanAnimatorActivity.class).putExtra("key_boost_result_type", 0));
            onDismissRequested();
        });
        // Reached in both shown cases: the no-permission text, or a grid with enough apps.
        BoostPrefs.recordReminderTime();
    }

    @Override
    public final float getDimAmount() {
        return 0.7F;
    }

    /**
     * Runs the base dismiss handling first, then finishes, so both the close icon and the boost
     * button end this activity.
     */
    @Override
    public final void onDismissRequested() {
        super.onDismissRequested();
        this.finish();
    }

    @Override
    public final boolean isDraggable() {
        return false;
    }

    @Override
    public final int getWindowFormat() {
        // The window can show see-through content.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public final View createContentView() {
        return getLayoutInflater().inflate(R.layout.dialog_boost_reminder, null);
    }

}
