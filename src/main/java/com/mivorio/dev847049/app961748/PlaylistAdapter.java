/*
 * Binds a Playlist to RecyclerView rows inflated from a layout the caller supplies, which must
 * hold the row_title and row_state text views. Each row shows its item's title, or the item's uri
 * when there is no title. Only the current row shows the playback state, and only while playback
 * is not Stopped. The ViewHolder passes row clicks and context-menu requests to the two listeners
 * with the row's adapter position. setPlaylist swaps the data and redraws every row.
 */
package com.mivorio.dev847049.app961748;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a screen's playlist: each shows its track's title, and the current one the
 * playback state. Clicks and context menus are reported with the row's position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayoutRes;
    /**
     * May be null; the adapter then reports zero rows and getItem returns null.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener, Playlist playlist, int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The old and new playlists are not compared, so a whole-set change is signalled and every
        // visible row is rebound.
        notifyDataSetChanged();
    }

    public Object getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = (AudioItem) getItem(position);
        // A null item gets an empty label and an item without a title shows its uri, so a recycled
        // row never keeps a previous track's text.
        holder.title.setText(item == null ? "" : item.title != null ? item.title : item.uri);
        // The state label shows the state constant's name on the current row. On every other row,
        // or when stopped, the label is emptied and set GONE so a recycled view takes no space and
        // keeps no old label.
        boolean current = playlist != null && playlist.isCurrentIndex(position)
            && playlist.playbackState != AudioService.PlaybackState.Stopped;
        holder.state.setText(current ? playlist.playbackState.name() : "");
        holder.state.setVisibility(current ? View.VISIBLE : View.GONE);
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView state;

        ViewHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            state = (TextView) row.findViewById(R.id.row_state);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition gives the row's position when it is clicked, not when it was
            // bound, so it stays right after items move.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            menuListener.onItemContextMenu(menu, getAdapterPosition());
        }
    }
}
