/*
 * Binds a Playlist to RecyclerView rows. getItemCount and getItem read the adapter's playlist,
 * onBindViewHolder fills each RowHolder from it, and the holder turns taps and long presses into
 * calls on the two listeners. A null playlist shows an empty list. Each context-menu item carries
 * its action as the group id and the row's position as the item id, so a single menu handler can
 * tell both apart.
 */
package com.ixtato.innossbyopesept;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The track rows of a playlist: each shows the track's title, and the current track also shows the
 * player's state. A tap selects the track; a long press opens its context menu, which the screen
 * fills and to which the adapter adds the play and cache actions the row allows.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {
    // The screens' context-menu groups for these actions.
    private static final int CONTEXT_TRACK_CACHE_DOWNLOAD = 11;
    private static final int CONTEXT_TRACK_CACHE_QUEUE = 12;
    private static final int CONTEXT_TRACK_CACHE_STOP = 13;
    private static final int CONTEXT_PLAY_TRACK = 14;
    private static final int CONTEXT_SET_PAUSE_TRACK = 16;
    private static final int CONTEXT_SET_STOP_TRACK = 17;
    private static final int CONTEXT_SET_START_TRACK = 18;
    private static final int CONTEXT_TRACK_CACHE_DELETE = 19;

    /**
     * Told the adapter position of a tapped row, and never called with NO_POSITION.
     */
    public interface ItemListener {
        void onItemSelected(int position);
    }

    /**
     * Lets the screen add its own items to a row's menu before the adapter adds its play and cache
     * items, so the screen's items come first.
     */
    public interface MenuListener {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemListener itemListener;
    private final MenuListener menuListener;
    private final int rowLayout;
    /**
     * This can be null, which gives zero rows. The reads that skip the null check run only for a
     * bound row or a found item, and neither exists then.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemListener itemListener, MenuListener menuListener, Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.itemListener = itemListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The new playlist may differ in size and order, so every row is rebound rather than
        // single rows.
        notifyDataSetChanged();
    }

    /**
     * The track at a row, or null for an index outside the playlist.
     */
    public AudioItem getItem(int position) {
        return playlist != null && playlist.isValidIndex(position) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row itself; the parent is passed
        // only so the row's layout params are read.
        return new RowHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        boolean current = playlist.isCurrentIndex(position);

        holder.title.setText(item != null && item.title != null && item.title.length() > 0 ? item.title : item != null ? item.url : "");
        holder.state.setText(current ? playlist.playerState.name() : "");
        // Activated marks the current row for a background that reacts to that state.
        holder.itemView.setActivated(current);
    }

    final class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView state;

        RowHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.row_title);
            state = (TextView) view.findViewById(R.id.row_state);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // NO_POSITION comes while the row is being removed or the data is changing before the
            // next layout, and the tap is dropped then.
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION)
                itemListener.onItemSelected(position);
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            // NO_POSITION (-1) lies outside the playlist, so getItem gives null and no items are
            // added.
            AudioItem item = getItem(position);
            if (item == null)
                return;

            menuListener.onCreateContextMenu(menu, position);

            // The screens' handlers take the action from the group and the track from the item id.
            menu.add(CONTEXT_PLAY_TRACK, position, 0, R.string.audio_context_menu_play);

            // Pause, stop and start over apply only to the track the player holds.
            if (playlist.isCurrentIndex(position)) {
                menu.add(CONTEXT_SET_PAUSE_TRACK, position, 0, R.string.audio_context_menu_pause);
                menu.add(CONTEXT_SET_STOP_TRACK, position, 0, R.string.audio_context_menu_stop);
                menu.add(CONTEXT_SET_START_TRACK, position, 0, R.string.audio_context_menu_start_over);
            }

            // A cacheable track that is a stream still gets no cache items.
            if (item.isCacheable() && !item.trackType.isStream()) {
                menu.add(CONTEXT_TRACK_CACHE_DOWNLOAD, position, 0, R.string.audio_context_menu_cache_download);
                menu.add(CONTEXT_TRACK_CACHE_QUEUE, position, 0, R.string.audio_context_menu_cache_queue);
                menu.add(CONTEXT_TRACK_CACHE_STOP, position, 0, R.string.audio_context_menu_cache_stop);
                menu.add(CONTEXT_TRACK_CACHE_DELETE, position, 0, R.string.audio_context_menu_cache_delete);
            }
        }
    }
}
