/*
 * Shows a copy of a FeatureFlag list, one row per flag, with getValue as the text and the check
 * mark drawn when isEnabled is true. A tap reports the row's adapter position to the listener. The
 * adapter has no item getter, so the receiver maps that position onto the list it last passed in.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.sellanex.app.R;

import app.adapter.listener.OnItemClickListener;
import app.model2.FeatureFlag;

import java.util.ArrayList;
import java.util.List;

/**
 * The language rows: the name, and a check mark on the current one.
 */
public class LanguageAdapter extends RecyclerView.Adapter<LanguageAdapter.Holder> {
    private final Context context;
    /**
     * A copy, so edits to the caller's list show only after setItems.
     */
    private final List<FeatureFlag> items = new ArrayList<>();
    private OnItemClickListener listener;

    public LanguageAdapter(Context context, List<FeatureFlag> items) {
        this.context = context;
        this.items.addAll(items);
    }

    public void setItems(List<FeatureFlag> items) {
        this.items.clear();
        this.items.addAll(items);
        // The whole list was replaced, so every row is redrawn.
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(context).inflate(R.layout.item_language, parent, false));
    }

    @Override
    public void onBindViewHolder(final Holder holder, int position) {
        FeatureFlag item = items.get(position);
        holder.name.setText(item.getValue());
        // INVISIBLE, not GONE, keeps the mark's space, so names line up whether or not a row is
        // checked.
        holder.check.setVisibility(item.isEnabled() ? View.VISIBLE : View.INVISIBLE);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // Read at click time: holders are reused, so the bound position may be stale.
                    listener.onItemClick(holder.getAdapterPosition());
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        final TextView name;
        final ImageView check;

        Holder(View view) {
            super(view);
            name = view.findViewById(R.id.textName);
            check = view.findViewById(R.id.imageCheck);
        }
    }
}
