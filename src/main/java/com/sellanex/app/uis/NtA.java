/*
 * Lists the entries held by HistoryStore in a RecyclerView and lets the user delete them. After
 * each delete the list is read again from the store and an empty-state layout is toggled. Tapping
 * an item does nothing.
 */
package com.sellanex.app.uis;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.sellanex.app.R;

import app.adapter.listener.OnItemClickListener;
import vpn.client.app.adapter.NotificationAdapter;
import app.ui.base.BaseActivity;
import app.model2.HistoryEntry;
import app.model2.HistoryStore;
import app.util.ListUtils;

import java.util.List;

public class NtA extends BaseActivity {

    NotificationAdapter notificationAdapter;
    protected RecyclerView recyclerView;
    LinearLayout emptyView;

    public static void start(Context context) {
        Intent starter = new Intent(context, NtA.class);
        context.startActivity(starter);
    }

    private void initViews() {
        this.recyclerView = findViewById(R.id.recyclerView);
        // The adapter starts with the list read at this moment; later changes reach it only
        // through updateItems.
        notificationAdapter = new NotificationAdapter(activeContext, HistoryStore.getEntries());
        notificationAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
            }
        });


		NotificationAdapter.OnItemDeleteListener deleteListener = new NotificationAdapter.OnItemDeleteListener() {
			@Override
			public void onItemDelete(int position) {
				// The adapter position is used directly as the store index, then the full list is
				// read back so the adapter and the empty view match the store.
				HistoryStore.removeEntry(position);
				List<HistoryEntry> datasource = HistoryStore.getEntries();
                notificationAdapter.updateItems(datasource);
                if (ListUtils.isEmpty(datasource)) {
                    emptyView.setVisibility(View.VISIBLE);
                } else {
                    emptyView.setVisibility(View.GONE);
                }
			}
		};
		notificationAdapter.setOnItemDeleteListener(deleteListener);
		recyclerView.setLayoutManager(new LinearLayoutManager(activeContext));
        recyclerView.setAdapter(notificationAdapter);

        // emptyView is looked up after the listener is created, but before any delete can fire.
        emptyView = findViewById(R.id.liEmpty);
        if (ListUtils.isEmpty(HistoryStore.getEntries())) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		// The theme is applied before the layout is inflated so the views pick it up.
		this.applySavedTheme();
        super.setContentView(R.layout.activity_notification);
        this.setupToolbar(getString(R.string.string_notifications));
        this.initViews();
    }
}
