/*
 * Binds home's connect button, status line and connected-time text to the bus. A tap posts a
 * CONNECT ModeHolder, StateMessage events set the status and the button, and TimeFormatter events
 * set the clock. The holder registers with EventBus when it is built, so its owner must call
 * unregisterBus when done with it, or the bus keeps it and its views.
 */
package app.ui.holder;

import android.view.View;
import android.widget.TextView;

import com.sellanex.app.R;
import com.sellanex.app.uis.HmA;

import app.model.RequestType;
import app.model.VpnState;
import app.value.ModeHolder;
import app.value.StateMessage;
import app.value.TimeFormatter;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Home's connect button, the connection's state and its connected time.
 */
public class ConnectionHolder {
    private final TextView buttonConnect;
    private final TextView textStatus;
    private final TextView textTime;

    public ConnectionHolder(HmA activity) {
        buttonConnect = activity.findViewById(R.id.buttonConnect);
        textStatus = activity.findViewById(R.id.textStatus);
        textTime = activity.findViewById(R.id.textTime);
        buttonConnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getDefault().post(new ModeHolder(RequestType.CONNECT));
            }
        });
        EventBus.getDefault().register(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(StateMessage event) {
        // Message and state arrive independently; an event may carry either one or both.
        if (event.hasMessage()) {
            textStatus.setText(event.getMessage());
        }
        if (!event.hasState()) {
            return;
        }
        VpnState state = event.getState();
        // Only DISCONNECTED offers Connect; every other state offers Disconnect, while only
        // CONNECTED marks the button activated.
        buttonConnect.setText(state == VpnState.DISCONNECTED ? R.string.string_connect : R.string.string_disconnect);
        buttonConnect.setActivated(state == VpnState.CONNECTED);
        textTime.setVisibility(state == VpnState.CONNECTED ? View.VISIBLE : View.INVISIBLE);
        // Leaving CONNECTED resets the hidden clock to zero time, so it starts from there when
        // next shown.
        if (state != VpnState.CONNECTED) {
            textTime.setText(new TimeFormatter(0).toClockString());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(TimeFormatter event) {
        textTime.setText(event.toClockString());
    }

    public void unregisterBus() {
        EventBus.getDefault().unregister(this);
    }
}
