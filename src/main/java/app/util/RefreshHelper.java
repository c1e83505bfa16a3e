/*
 * Styles a SwipeRefreshLayout with app colours and toggles its spinner. The constructor
 * dereferences the layout, so a null layout fails there. Start and stop post the change to the
 * view's queue, so they can be called from any thread.
 */
package app.util;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.sellanex.app.R;

import ss.OLOApplication;

public class RefreshHelper {

	SwipeRefreshLayout refreshLayout;
	
	public RefreshHelper(SwipeRefreshLayout swipeRefreshLayout) {
		this.refreshLayout = swipeRefreshLayout;
	
		this.refreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright);
		
		// The colour comes from the application context's resources, not from the layout's own
		// context.
		this.refreshLayout.setProgressBackgroundColorSchemeColor(OLOApplication.Companion.getContext().getResources().getColor(R.color.colorBlue));
		
	}
	
	public static RefreshHelper wrap(SwipeRefreshLayout swipeRefreshLayout) {
		return new RefreshHelper(swipeRefreshLayout);
	}
	
	
	public void stopRefreshing() {
		if (refreshLayout != null) {
			refreshLayout.post(new Runnable() {
				@Override
				public void run() {
					refreshLayout.setRefreshing(false);
				}
			});
		}
	}
	
	public RefreshHelper setListener(SwipeRefreshLayout.OnRefreshListener listener) {
		if (listener != null) {
			refreshLayout.setOnRefreshListener(listener);
		}
		// Returns itself so wrap(...).setListener(...) can be chained; a null listener leaves any
		// existing one in place.
		return this;
	}
	
	public void startRefreshing() {
		if (refreshLayout != null) {
			refreshLayout.post(new Runnable() {
				@Override
				public void run() {
					refreshLayout.setRefreshing(true);
				}
			});
		}
	}
	
}
