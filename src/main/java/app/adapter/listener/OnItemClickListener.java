/*
 * Gets the adapter position of a tapped row from the adapters.
 */
package app.adapter.listener;

public interface OnItemClickListener {
    void onItemClick(int position);
}
