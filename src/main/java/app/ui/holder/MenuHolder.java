package app.ui.holder;

import android.content.Intent;
import android.view.View;

import com.sellanex.app.R;
import com.sellanex.app.uis.HmA;

import app.value.Flag;

import org.greenrobot.eventbus.EventBus;

/**
 * Home's tools: speed test, booster and Wi-Fi check. Coming back from a tool may show an
 * interstitial, which the Flag it posts asks for.
 */
public class MenuHolder {
    private final HmA activity;

    public MenuHolder(HmA activity) {
        this.activity = activity;
        activity.findViewById(R.id.buttonSpeedTest).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                open(new Intent().setClassName(MenuHolder.this.activity, "olow.speedtest.SpdMainActivity"));
            }
        });
        activity.findViewById(R.id.buttonBoost).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startBoost(0);
            }
        });
        activity.findViewById(R.id.buttonDetect).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                open(new Intent().setClassName(MenuHolder.this.activity, "com.zennora.scan.module.detect.DetectActivity")
                        .putExtra("from_type", "home"));
            }
        });
    }

    public void startBoost(int resultType) {
        open(new Intent().setClassName(activity, "com.zennora.scan.module.boost.BoostScanAnimatorActivity")
                .putExtra("key_boost_result_type", resultType));
    }

    private void open(Intent intent) {
        EventBus.getDefault().post(new Flag(true));
        activity.startActivity(intent);
    }

    public void unregisterBus() {
    }
}
