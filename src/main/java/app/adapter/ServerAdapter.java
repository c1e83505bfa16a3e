/*
 * Holds items of two kinds in one list: LatencyResult objects, or String ids that
 * LatencyResult.Resolver turns into a name and a flag URL. Binding branches on the type, and
 * either branch yields a name for the row and a URL that Glide loads into the flag image. A tap
 * reports the adapter position, and getItem returns the raw object, so the receiver tells the two
 * kinds apart itself.
 */
package app.adapter;

import android.app.Activity;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.sellanex.app.R;

import app.adapter.listener.OnItemClickListener;
import ss.data.LatencyResult;

import java.util.ArrayList;
import java.util.List;

/**
 * The server rows: saved servers, or server ids as the list for other connection modes keeps
 * them.
 */
public class ServerAdapter extends RecyclerView.Adapter<ServerAdapter.Holder> {
    private final Activity activity;
    /**
     * Object, since one list may hold LatencyResult entries or String ids.
     */
    private final List<Object> items = new ArrayList<>();
    private OnItemClickListener listener;

    public ServerAdapter(Activity activity, ArrayList<?> items) {
        this.activity = activity;
        this.items.addAll(items);
    }

    public void setItems(List<?> items) {
        this.items.clear();
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    public Object getItem(int position) {
        return items.get(position);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(activity).inflate(R.layout.item_server, parent, false));
    }

    @Override
    public void onBindViewHolder(final Holder holder, int position) {
        Object item = items.get(position);
        String flagUrl;
        // A saved server carries its own name and flag URL.
        if (item instanceof LatencyResult) {
            holder.name.setText(((LatencyResult) item).getDisplayName());
            flagUrl = ((LatencyResult) item).getFlagUrl();
        } else {
            // Any item that is not a LatencyResult is cast to String; another type throws
            // ClassCastException here.
            holder.name.setText(LatencyResult.Resolver.getName((String) item));
            flagUrl = LatencyResult.Resolver.getFlagUrl((String) item);
        }
        // Glide loads in the background, bound to the activity's lifecycle, and a new load into a
        // reused ImageView replaces the earlier request.
        Glide.with(activity).load(Uri.parse(flagUrl)).into(holder.flag);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // Position read at click time, as holders get reused.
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
        final ImageView flag;

        Holder(View view) {
            super(view);
            name = view.findViewById(R.id.textName);
            flag = view.findViewById(R.id.imageCountry);
        }
    }
}
