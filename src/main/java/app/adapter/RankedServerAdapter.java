/*
 * Shows a copy of a RankedServer list as name-only rows. A tap reports the adapter position to the
 * listener, and getItem turns that position back into the server it stands for.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.sellanex.app.R;

import app.adapter.listener.OnItemClickListener;
import app.model2.RankedServer;

import java.util.ArrayList;
import java.util.List;

/**
 * The tiles of the more-apps lists.
 */
public class RankedServerAdapter extends RecyclerView.Adapter<RankedServerAdapter.Holder> {
    private final Context context;
    /**
     * Filled by the constructor and replaced whole by setItems; getItem indexes this same list.
     */
    private final List<RankedServer> items = new ArrayList<>();
    private OnItemClickListener listener;

    public RankedServerAdapter(Context context, List<RankedServer> items) {
        this.context = context;
        this.items.addAll(items);
    }

    public void setItems(List<RankedServer> items) {
        this.items.clear();
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    public RankedServer getItem(int position) {
        // Expects a position from the click listener; an index outside the list throws
        // IndexOutOfBoundsException.
        return items.get(position);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(context).inflate(R.layout.item_ranked, parent, false));
    }

    @Override
    public void onBindViewHolder(final Holder holder, int position) {
        // Only the name is bound; the row's other views come from the layout.
        holder.name.setText(items.get(position).getName());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // Read at click time, since a reused holder's bound position may be out of
                    // date.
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

        Holder(View view) {
            super(view);
            name = view.findViewById(R.id.textName);
        }
    }
}
