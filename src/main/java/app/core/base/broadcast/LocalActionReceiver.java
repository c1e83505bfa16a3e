/*
 * onReceive reacts only to intents whose action is in the actions list, then calls every
 * registered listener; send broadcasts an action locally through the application context.
 */
package app.core.base.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

import ss.OLOApplication;

/**
 * Receives this app's local broadcasts of its actions and tells its listeners.
 */
public class LocalActionReceiver extends BroadcastReceiver {
    /**
     * Empty at first: until actions are added, no intent reaches the listeners.
     */
    public final List<String> actions = new ArrayList<>();
    public final List<ActionListener> callbacks = new ArrayList<>();

    public interface ActionListener {
        void onAction();
    }

    public LocalActionReceiver(ActionListener listener) {
        callbacks.add(listener);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (actions.contains(intent.getAction())) {
            // Loops over a copy, so a listener may change callbacks during dispatch without a
            // ConcurrentModificationException.
            for (ActionListener listener : new ArrayList<>(callbacks)) {
                listener.onAction();
            }
        }
    }

    public static void send(String action) {
        LocalBroadcastManager.getInstance(OLOApplication.Companion.getContext()).sendBroadcast(new Intent(action));
    }
}
