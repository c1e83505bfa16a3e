/*
 * Grid adapter for the boost reminder, which binds each AppBoosterInfo's icon into the app_icon
 * view of item_tool_boost_reminder_app.
 */
package com.zennora.scan.module.reminder;

import android.widget.ImageView;

import com.sellanex.app.R;

import app.adapter.AppListAdapter;
import app.model3.AppBoosterInfo;

public final class BoostReminderAdapter extends AppListAdapter<AppBoosterInfo> {
    @Override
    public final void bindView(AppListAdapter.ViewHolder holder, int position) {
        ((ImageView) holder.findView(R.id.app_icon)).setImageDrawable(this.getItem(position).icon);
    }

    public BoostReminderAdapter() {
        super(R.layout.item_tool_boost_reminder_app);
    }
}
