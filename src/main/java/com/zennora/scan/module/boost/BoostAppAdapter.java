/*
 * Backs a list of AppBoosterInfo rows, each showing the app's icon and a checkbox that mirrors its
 * selected flag. Selection is stored on the items themselves. Every method except bindView is
 * synchronized on the adapter while it reads or changes the shared items list.
 */
package com.zennora.scan.module.boost;

import android.widget.CheckBox;
import android.widget.ImageView;

import com.sellanex.app.R;

import app.adapter.AppListAdapter;
import app.model3.AppBoosterInfo;

import java.util.ArrayList;

public final class BoostAppAdapter extends AppListAdapter<AppBoosterInfo> {
   public BoostAppAdapter() {
      super(R.layout.item_tool_boost_app_item);
   }

   @Override
   public final void bindView(AppListAdapter.ViewHolder holder, int position) {
      // Binds only the icon and the checkbox. No listener is attached here, so selection changes
      // go through setAppChecked.
      CheckBox checkBox = (CheckBox) holder.findView(R.id.checkbox);
      AppBoosterInfo item = getItem(position);
      ((ImageView) holder.findView(R.id.app_icon)).setImageDrawable(item.icon);
      checkBox.setChecked(item.selected);
   }

   public final synchronized AppBoosterInfo getAppAt(int position) {
      return this.items.get(position);
   }

   /**
    * Builds a new list on each call, in adapter order. If nothing is selected, the list is empty
    * rather than null.
    */
   public final synchronized ArrayList<AppBoosterInfo> getSelectedApps() {
      ArrayList<AppBoosterInfo> arrayList;
      arrayList = new ArrayList<>();
      for (AppBoosterInfo appBoosterInfo : this.items) {
         if (appBoosterInfo.selected) {
            arrayList.add(appBoosterInfo);
         }
      }
      return arrayList;
   }

   /**
    * Sets the flag on the stored item itself, then refreshes every row.
    */
   public final synchronized void setAppChecked(int position, boolean checked) {
      this.items.get(position).selected = checked;
      super.notifyDataSetChanged();
   }

   /**
    * Sums the sortOrder of the selected items rather than counting them. For example, selected
    * items with sortOrder 3 and 5 give 8, and no selection gives 0.
    */
   public final synchronized int getSelectedTotal() {
      int i;
      i = 0;
      for (AppBoosterInfo appBoosterInfo : this.items) {
         if (appBoosterInfo.selected) {
            i = appBoosterInfo.sortOrder + i;
         }
      }
      return i;
   }
}
