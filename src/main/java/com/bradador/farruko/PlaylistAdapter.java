/*
 * Binds a Playlist to a RecyclerView, and the playlist field is the one source for the row count,
 * item lookup and binding. setPlaylist swaps that field and forces a full rebind. Each RowHolder
 * finds its views once, then forwards taps and context-menu creation to the listeners given at
 * construction. It passes the row's adapter position as it stands when the event fires.
 */
package com.bradador.farruko;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per playlist entry, from the row layout it is given (views R.id.title and
 * R.id.description): the entry's title, its description when it has one, the current entry in
 * bold and activated. A tap calls ItemClickListener.onItemClick; a long press opens the row's
 * context menu, which ContextMenuListener.onCreateTrackContextMenu fills.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayoutRes;
    /**
     * May be null: getItemCount then returns 0, so onBindViewHolder, which reads it unchecked, is
     * not reached without a playlist.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context c, ItemClickListener clickListener, ContextMenuListener menuListener, Playlist p, int rowLayoutRes) {
        this.inflater = LayoutInflater.from(c);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = p;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist p) {
        this.playlist = p;
        // A full rebind, because the new playlist can differ in size, entries and current index;
        // no finer change set is worked out.
        notifyDataSetChanged();
    }

    /** The entry at position; null when out of range or without a playlist. */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The parent is passed so the layout's params apply, with attachToRoot false because
        // RecyclerView attaches rows itself.
        return new RowHolder(inflater.inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        // A row shows the current entry as of its last bind, so a change of current index shows
        // only after that row is rebound.
        boolean current = playlist.isCurrentIndex(position);
        holder.title.setText(item.title);
        // Both styles are set each time because holders are recycled; without the NORMAL branch a
        // reused row could stay bold.
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.itemView.setActivated(current);
        // findViewById gives null when the row layout has no R.id.description, so layouts with
        // only a title still work.
        if (holder.description != null) {
            boolean hasDescription = item.description != null && item.description.length() > 0;
            holder.description.setText(item.description);
            // GONE lets the row collapse. The text is still set even when empty, so a recycled row
            // never keeps an earlier entry's description.
            holder.description.setVisibility(hasDescription ? View.VISIBLE : View.GONE);
        }
    }

    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {

        final TextView title;
        final TextView description;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.title);
            description = (TextView) row.findViewById(R.id.description);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the row is being
            // removed or before a pending layout; the listener receives it as is.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // The same NO_POSITION case applies here, so the listener gets -1 for a row with no
            // current position.
            menuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
        }
    }
}
