/*
 * Keeps two lists: every app given, and the ones whose label or package name contains the
 * lowercased query. Rows bind from the filtered list, so click positions index it. The excluded
 * set is the caller's own, held by reference, so a tap changes it in place. setData swaps in new
 * apps and a new set, then runs the last query again so the filter survives a reload.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.sellanex.app.R;

import app.model2.AppInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * The split-tunnel rows: an app is checked while it uses the VPN, that is while its package is
 * not in the set of apps kept out of it. A tap moves it in or out of that set.
 */
public class AppSelectionAdapter extends RecyclerView.Adapter<AppSelectionAdapter.Holder> {
    private final Context context;
    /**
     * Every app from the last setData or the constructor; shown is rebuilt from this on each
     * filter call.
     */
    private final List<AppInfo> all = new ArrayList<>();
    private final List<AppInfo> shown = new ArrayList<>();
    /**
     * Null until setData: then every row shows checked and a tap changes no set, though it still
     * redraws and notifies.
     */
    private Set<String> excluded;
    /**
     * Kept lowercased so setData can apply it again.
     */
    private String query = "";
    private ItemClickListener listener;

    public AppSelectionAdapter(Context context, List<AppInfo> apps) {
        this.context = context;
        if (apps != null) {
            all.addAll(apps);
            shown.addAll(apps);
        }
    }

    public void setOnItemClickListener(ItemClickListener listener) {
        this.listener = listener;
    }

    public void setData(List<AppInfo> apps, Set<String> excluded) {
        this.excluded = excluded;
        all.clear();
        all.addAll(apps);
        filter(query);
    }

    public void filter(String text) {
        // Null becomes the empty query, and contains("") is true for any string, so every app
        // shows. Example: "Map" becomes "map" and matches a label "Maps" or a package
        // "com.example.maps".
        query = text == null ? "" : text.toLowerCase(Locale.ROOT);
        shown.clear();
        for (AppInfo app : all) {
            if (String.valueOf(app.getLabel()).toLowerCase(Locale.ROOT).contains(query)
                    || app.getPackageName().toLowerCase(Locale.ROOT).contains(query)) {
                shown.add(app);
            }
        }
        notifyDataSetChanged();
    }

    public List<AppInfo> getItems() {
        return shown;
    }

    public int getTotalCount() {
        return all.size();
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(context).inflate(R.layout.item_app_select, parent, false));
    }

    @Override
    public void onBindViewHolder(final Holder holder, int position) {
        final AppInfo app = shown.get(position);
        holder.icon.setImageDrawable(app.getIcon());
        holder.name.setText(app.getLabel());
        // A null set counts every app as using the VPN.
        holder.check.setChecked(excluded == null || !excluded.contains(app.getPackageName()));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // remove returns false when the package was absent, so one call toggles: present
                // means removed and checked, absent means added and unchecked.
                if (excluded != null && !excluded.remove(app.getPackageName())) {
                    excluded.add(app.getPackageName());
                }
                // The position is read at click time, because the row may have moved since it was
                // bound.
                notifyItemChanged(holder.getAdapterPosition());
                if (listener != null) {
                    listener.onItemClick(holder.getAdapterPosition());
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return shown.size();
    }

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    static class Holder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView name;
        final CheckBox check;

        Holder(View view) {
            super(view);
            icon = view.findViewById(R.id.imageIcon);
            name = view.findViewById(R.id.textName);
            check = view.findViewById(R.id.checkSelected);
        }
    }
}
