/*
 * Shows the current server's name from StringHolder events on the bus and turns a tap on the
 * server row into a SERVER ModeHolder post. Registration happens in the constructor; unregisterBus
 * must be called to drop it.
 */
package app.ui.holder;

import android.view.View;
import android.widget.TextView;

import com.sellanex.app.R;
import com.sellanex.app.uis.HmA;

import app.model.RequestType;
import app.value.ModeHolder;
import app.value.StringHolder;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Home's server row: the current server's name; a tap opens the server list.
 */
public class CountryHolder {
    private final TextView textServerName;

    public CountryHolder(HmA activity) {
        textServerName = activity.findViewById(R.id.textServerName);
        activity.findViewById(R.id.layoutServer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getDefault().post(new ModeHolder(RequestType.SERVER));
            }
        });
        EventBus.getDefault().register(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(StringHolder event) {
        // Any StringHolder posted on the bus lands here, whatever sent it.
        textServerName.setText(event.getText());
    }

    public void unregisterBus() {
        EventBus.getDefault().unregister(this);
    }
}
