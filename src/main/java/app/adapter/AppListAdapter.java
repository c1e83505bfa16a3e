/*
 * A list adapter base that keeps its rows in an internal list and leaves only row binding to
 * subclasses. setItems replaces the whole list and notifies the list view. getView either reuses a
 * recycled row through the ViewHolder kept in its tag or inflates a fresh row, then calls
 * bindView. The holder caches child views by id, so repeated binds skip the view-tree search.
 */
package app.adapter;

import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

public abstract class AppListAdapter<T> extends BaseAdapter {
    protected final List<T> items = new ArrayList();
    private final int layoutId;

    @Override
    public T getItem(int position) {
        return this.items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are just positions, so an id does not follow an item across setItems.
        return position;
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    /**
     * Both branches clear the list and then notify. A non-empty list is copied in first, so later
     * changes to the caller's list do not reach the adapter.
     */
    public final void setItems(List<T> list) {
        if (!list.isEmpty()) {
            this.items.clear();
            this.items.addAll(list);
            notifyDataSetChanged();
            return;
        }
        this.items.clear();
        notifyDataSetChanged();
    }

    public AppListAdapter(int layoutId) {
        this.layoutId = layoutId;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder(parent, this.layoutId);
        } else {
            // This cast holds because the ViewHolder constructor sets itself as the tag of every
            // row it inflates.
            holder = (ViewHolder) convertView.getTag();
        }
        bindView(holder, position);
        return holder.itemView;
    }

    public abstract void bindView(ViewHolder holder, int position);

    public static class ViewHolder {
        public final View itemView;
        private final SparseArray<View> views = new SparseArray();

        ViewHolder(ViewGroup parent, int layoutId) {
            // With attachToRoot false, parent only supplies layout params; the list view attaches
            // the row itself.
            this.itemView = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
            this.itemView.setTag(this);
        }

        public final <V extends View> V findView(int viewId) {
            View v = this.views.get(viewId);
            if (v == null) {
                v = this.itemView.findViewById(viewId);
                // A missing id is stored as null, so the next call looks it up again.
                this.views.put(viewId, v);
            }
            // Unchecked cast: a wrong V fails with ClassCastException at the caller's assignment.
            return (V) v;
        }
    }
}
