/*
 * Shows a popup naming the Wi-Fi network just joined, taken from the WIFI_NAME extra. The name is
 * highlighted in the title, and its time is recorded in DetectTimeStore. A later intent to a
 * running instance updates the name through onNewIntent. setupViews registers closeReceiver for
 * CLOSE_ACTION with LocalBroadcastManager on the application context, and onDestroy unregisters
 * it. sendCloseAction can therefore finish the popup from elsewhere. The receiver's actions list
 * doubles as its "registered" flag in both places.
 */
package com.zennora.scan.module.reminder;

import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.sellanex.app.R;
import com.zennora.scan.module.detect.DetectTimeStore;
import com.zennora.scan.util.DisplayUtils;
import com.zennora.scan.util.ShapeUtils;
import com.zennora.scan.util.TextHelper;

import app.core.base.broadcast.LocalActionReceiver;
import app.popup.ExternalPopupActivity;

import java.util.Collections;

import ss.OLOApplication;

/**
 * WiFi连接提醒弹窗
 */
public class WifiReminderActivity extends ExternalPopupActivity {
    TextView wifiNameView;
    TextView actionButton;
    ImageView closeIcon;
    LinearLayout actionContainer;
    View leftIndicator, rightIndicator;

    /**
     * Built from the class name, so it reads
     * "com.zennora.scan.module.reminder.WifiReminderActivity_ACTION_CLOSE" and cannot clash with
     * other local actions.
     */
    private static final String CLOSE_ACTION = WifiReminderActivity.class.getName() + "_ACTION_CLOSE";
    /**
     * One receiver per activity instance. While it is registered, its actions list holds
     * CLOSE_ACTION; otherwise the list is empty.
     */
    private final LocalActionReceiver closeReceiver = new LocalActionReceiver(new CloseListener());

    private void initViews() {
        wifiNameView = (TextView) findViewById(R.id.wifi_name);
        actionButton = (TextView) findViewById(R.id.action_button);
        closeIcon = (ImageView) findViewById(R.id.close);
        actionContainer = (LinearLayout) findViewById(R.id.action_container);
        leftIndicator = findViewById(R.id.left_indicator);
        rightIndicator = findViewById(R.id.right_indicator);
    }

    /**
     * Bridges the broadcast to the activity: receiving CLOSE_ACTION finishes the outer instance.
     */
    private class CloseListener implements LocalActionReceiver.ActionListener {
        @Override
        public final void onAction() {
            WifiReminderActivity.this.finish();
        }
    }

    @Override
    public final void setupViews() {
        this.initViews();
        LocalActionReceiver receiver = this.closeReceiver;
        String[] actions = {CLOSE_ACTION};
        // A non-empty actions list means this receiver is already registered, so a second
        // setupViews on the same instance throws instead of registering twice.
        if (!receiver.actions.isEmpty()) {
            throw new IllegalAccessError("\u76d1\u542c\u5668\u4e0d\u5141\u8bb8\u91cd\u590d\u6ce8\u518c");
        }
        // The filter is built from receiver.actions after the add, so it matches CLOSE_ACTION and
        // nothing else.
        Collections.addAll(receiver.actions, actions);
        IntentFilter filter = new IntentFilter();
        for (String action : receiver.actions) {
            filter.addAction(action);
        }
        // Registered on the context from OLOApplication, so it must be unregistered in
        // onDestroy or it stays registered after the activity is gone.
        LocalBroadcastManager.getInstance(OLOApplication.Companion.getContext()).registerReceiver(receiver, filter);
        Bundle extras = this.getIntent().getExtras();
        this.showWifiName(extras);
        Drawable closeDrawable = DrawableCompat.wrap(ContextCompat.getDrawable(this, R.drawable.icon_close));
        DrawableCompat.setTint(closeDrawable, Color.parseColor("#b2b2b2"));
        this.closeIcon.setImageDrawable(closeDrawable);
        this.closeIcon.setOnClickListener(v -> onDismissRequested());
        Drawable buttonBackground = ShapeUtils.createRoundedDrawable(Color.parseColor("#0093f1"), DisplayUtils.dpToPx(3.0f));
        ShapeUtils.setBackground(this.actionButton, buttonBackground);
        // The action row starts with zero vertical scale, so it takes no visible space until
        // something scales it up.
        this.actionContainer.setScaleY(0.0F);
    }

    @Override
    public void onDestroy() {
        // Cleanup is skipped when finishedEarly is set. The unregister step also checks for a
        // non-empty actions list, so an unregistered receiver is never passed to
        // unregisterReceiver. Clearing actions and callbacks returns the receiver to its
        // unregistered state.
        if (!finishedEarly) {
            LocalActionReceiver receiver = this.closeReceiver;
            if (!receiver.actions.isEmpty()) {
                LocalBroadcastManager.getInstance(OLOApplication.Companion.getContext()).unregisterReceiver(receiver);
                receiver.actions.clear();
                receiver.callbacks.clear();
            }
            // Cancels any running view animations on the indicators and action row so they stop
            // with the activity.
            this.leftIndicator.animate().cancel();
            this.rightIndicator.animate().cancel();
            this.actionContainer.animate().cancel();
        }
        super.onDestroy();
    }

    /**
     * Records the time under the network name, formats wifi_reminder_title with that name, then
     * colours each match of the name in #ff7200. For "HomeNet", the title text has "HomeNet" shown
     * in orange.
     */
    private void showWifiName(Bundle extras) {
        String wifiName = extras.getString("WIFI_NAME");
        DetectTimeStore.recordTime(wifiName);
        CharSequence title = TextHelper.highlight(wifiName, this.getString(R.string.wifi_reminder_title, new Object[] {wifiName}), Color.parseColor("#ff7200"), false);
        this.wifiNameView.setText(title);
    }

    @Override
    public final boolean isFullScreen() {
        return false;
    }

    /**
     * A repeated launch delivers new extras here; a null intent or empty extras leaves the current
     * name in place.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if(intent != null) {
            Bundle extras = intent.getExtras();
            if(extras != null) {
                this.showWifiName(extras);
            }

        }
    }

    @Override
    public final float getDimAmount() {
        return 0.65F;
    }

    @Override
    public final boolean isDraggable() {
        return false;
    }

    @Override
    public final int getWindowFormat() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public final boolean isCancelable() {
        return true;
    }

    @Override
    public final View createContentView() {
        return getLayoutInflater().inflate(R.layout.dialog_wifi_reminder, null);
    }

    /**
     * Broadcasts CLOSE_ACTION through LocalActionReceiver; an instance registered in setupViews
     * finishes through CloseListener.
     */
    public static void sendCloseAction() {
        LocalActionReceiver.send(CLOSE_ACTION);
    }
}
