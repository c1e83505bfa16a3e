/*
 * A compound view that inflates the detect-result card and holds its icon, title and description
 * for DetectResultActivity to fill. Its four static tables are parallel: the position of a key in
 * resultKeys selects the entries at the same position in the other three. The third icon is chosen
 * by network type when the class is initialized.
 */
package com.zennora.scan.module.detect;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.sellanex.app.R;
import com.zennora.scan.util.NetworkUtils;

public class DetectResultItem extends ConstraintLayout {

    ImageView iconView;

    /**
     * Keys that DetectResultActivity searches; index 0 is success, 1 the Wi-Fi encryption result,
     * 2 the network connection result.
     */
    static final int[] resultKeys = new int[]{R.string.detect_success, R.string.wifi_encrypted, R.string.network_connection};

    static final int[] titleResIds = new int[]{R.string.detect_success, R.string.wifi_unencrypted, R.string.network_unavailable};

    TextView titleView;

    static final int[] descResIds = new int[]{R.string.detect_success_description, R.string.wifi_unencrypted_description, R.string.network_unavailable_description};

    /**
     * Evaluated once, at class initialization, so a change of network type afterwards does not
     * change the third icon.
     */
    static final int[] iconResIds = new int[]{R.drawable.new_successfull_icon, R.drawable.new_wifi_unencrypted, (NetworkUtils.getNetworkType() == 1 ? R.drawable.new_wifi_error : R.drawable.new_wifi_mobile_error)};

    TextView descView;

    public DetectResultItem(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        inflate(context, R.layout.item_tool_detetct_result, this);
        initViews();
    }

    private void initViews() {
        descView = findViewById(R.id.result_description);
        iconView = findViewById(R.id.result_icon);
        titleView = findViewById(R.id.result_title);
    }

}
