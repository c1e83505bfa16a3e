/*
 * Copies the given entries into its own list and binds each to a row inflated from
 * item_notification; updateItems swaps in a new list and refreshes every row. Row taps and delete
 * taps go, by the row's current position, to whichever listeners are set; the adapter removes or
 * sorts nothing.
 */
package vpn.client.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.sellanex.app.R;

import app.adapter.listener.OnItemClickListener;
import app.model2.HistoryEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * The received messages, newest first, each with a delete button.
 */
public class NotificationAdapter extends RecyclerView.Adapter<NotificationAdapter.Holder> {
    private final Context context;
    private final List<HistoryEntry> items = new ArrayList<>();
    private OnItemClickListener clickListener;
    private OnItemDeleteListener deleteListener;

    public NotificationAdapter(Context context, List<HistoryEntry> items) {
        this.context = context;
        // A copy: later changes to the caller's list show only after updateItems.
        this.items.addAll(items);
    }

    public void updateItems(List<HistoryEntry> items) {
        this.items.clear();
        this.items.addAll(items);
        // No per-row change is known, so every visible row rebinds.
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.clickListener = listener;
    }

    public void setOnItemDeleteListener(OnItemDeleteListener listener) {
        this.deleteListener = listener;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false, as RecyclerView attaches the row itself; the parent still
        // supplies its layout params.
        return new Holder(LayoutInflater.from(context).inflate(R.layout.item_notification, parent, false));
    }

    @Override
    public void onBindViewHolder(final Holder holder, int position) {
        HistoryEntry entry = items.get(position);
        holder.title.setText(entry.getTitle());
        holder.detail.setText(entry.getDetail());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a listener set, a tap does nothing.
                if (clickListener != null) {
                    // The position is read at click time, not bind time, so it follows rows moved
                    // since; it is RecyclerView.NO_POSITION (-1) while the row is being removed.
                    clickListener.onItemClick(holder.getAdapterPosition());
                }
            }
        });
        holder.delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (deleteListener != null) {
                    deleteListener.onItemDelete(holder.getAdapterPosition());
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public interface OnItemDeleteListener {
        void onItemDelete(int position);
    }

    static class Holder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView detail;
        final View delete;

        Holder(View view) {
            super(view);
            // These ids must be in item_notification; a missing one leaves the field null and
            // onBindViewHolder throws.
            title = view.findViewById(R.id.textTitle);
            detail = view.findViewById(R.id.textContent);
            delete = view.findViewById(R.id.buttonDelete);
        }
    }
}
