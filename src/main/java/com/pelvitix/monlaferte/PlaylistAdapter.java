/*
 * Binds each playlist row's title, description and play-state icon, and routes taps and long
 * presses back to the screen. Only the playlist's current index shows an icon, which is chosen
 * from the playlist's playState, so a change of current track or state needs the rows rebound. The
 * context menu lists the screen's own entries first and then Play. Pause, Stop and Restart follow
 * only for the current track, and the download actions only for cacheable tracks.
 */
package com.pelvitix.monlaferte;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The rows of a screen's playlist, from the row layout the screen passes. A tap goes to the
 * ItemClickListener; a long press opens the row's context menu, which the screen fills through
 * its ContextMenuListener and this adapter completes with the play and cache actions (groups 11 to
 * 19, item id = position). The track the list is on shows its play state.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayout;
    /**
     * May be null, which the adapter shows as an empty list.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
                           Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every row, so the current-track icon also moves to its new place.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        return (playlist != null) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // Rows are bound only for positions below getItemCount(), so playlist and item are
        // non-null here.
        AudioItem item = getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // Every row other than the current one shows Stopped, whatever the service is doing.
        AudioService.PlayState state = playlist.isCurrentIndex(position) ? playlist.playState : AudioService.PlayState.Stopped;
        if (state == AudioService.PlayState.Stopped) {
            holder.playState.setVisibility(View.GONE);
        } else {
            // Paused shows the pause icon; any other state except Stopped shows the play icon.
            holder.playState.setImageResource(state == AudioService.PlayState.Paused ? R.drawable.ic_pause : R.drawable.ic_play);
            holder.playState.setVisibility(View.VISIBLE);
        }
    }

    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final ImageView playState;

        RowHolder(View row) {
            super(row);
            title = row.findViewById(R.id.row_title);
            description = row.findViewById(R.id.row_description);
            playState = row.findViewById(R.id.row_play_state);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // The position is read at click time, so it reflects moves and inserts made since the
            // row was bound.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // getAdapterPosition() may be RecyclerView.NO_POSITION (-1) while the list is
            // changing; the screen still gets its call, and getItem then returns null, so the
            // adapter's own entries are skipped.
            int position = getAdapterPosition();
            menuListener.onCreateItemContextMenu(menu, position);
            AudioItem item = getItem(position);
            if (item == null) {
                return;
            }
            // Each entry carries the row position as its item id, so the chosen track can be read
            // back from the MenuItem alone.
            menu.add(14, position, 0, R.string.audio_context_menu_play);
            if (playlist.isCurrentIndex(position)) {
                menu.add(16, position, 0, R.string.audio_context_menu_pause);
                menu.add(17, position, 0, R.string.audio_context_menu_stop);
                menu.add(18, position, 0, R.string.audio_context_menu_restart);
            }
            // Cache actions appear only when AudioItem.isCacheable() allows them.
            if (item.isCacheable()) {
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
            }
        }
    }
}
