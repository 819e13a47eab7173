/*
 * Binds each track of a Playlist to a row inflated from the given layout id, and reports taps and
 * context-menu requests back to the screen by track index. Row text comes from the playlist's
 * items. Play state comes from the playlist's current index and playerState. Cache state comes
 * from a CacheController reached through the context. A context menu gets the screen's own entries
 * first, then addCacheEntries appends play, pause, stop, download and rewind entries. setPlaylist
 * swaps the data and redraws every row.
 */
package com.dranolix.songs.amardig;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each, marking the current track with its play state and each
 * remote track with its cache state. A row's context menu is built by the screen, then the cache
 * entries that apply are added with the screen's convention: group id = action, item id = track index.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface OnItemClickListener {
        void onItemClick(int trackIndex);
    }

    public interface OnItemContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int trackIndex);
    }

    /**
     * Inflates rows and resolves strings, and is also the only route to the cache, see getCache.
     */
    private final Context context;
    private final OnItemClickListener clickListener;
    private final OnItemContextMenuListener menuListener;
    private final int rowLayoutResId;
    /**
     * Not final, because setPlaylist replaces it; null makes the list empty.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, OnItemClickListener clickListener,
                           OnItemContextMenuListener menuListener, Playlist playlist, int rowLayoutResId) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutResId = rowLayoutResId;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Without this the RecyclerView keeps showing rows of the old playlist.
        notifyDataSetChanged();
    }

    /**
     * Null when there is no track at that index.
     */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    private CacheController getCache() {
        // The cache is reached only when the adapter's context is an Audio624025. Any other
        // context gives null, and rows then show no cache state and menus get no download entries.
        return context instanceof Audio624025 ? ((Audio624025) context).getCacheController() : null;
    }

    private boolean isCurrent(int position) {
        // True for at most one position at a time: the one equal to getCurrentIndex.
        return playlist != null && playlist.getCurrentIndex() == position;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row itself; parent is passed so
        // the layout's size attributes apply.
        return new RowHolder(LayoutInflater.from(context).inflate(rowLayoutResId, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // Hides the description line for null or empty text, so it takes no space.
        holder.description.setVisibility(item.description != null && item.description.length() > 0 ? View.VISIBLE : View.GONE);
        // Resource 0 removes the background. Rows are recycled, so a row that was once current
        // would otherwise keep the highlight.
        holder.itemView.setBackgroundResource(isCurrent(position) ? R.color.row_current : 0);
        // Built from up to two parts: play state for the current row, then cache state. A playing,
        // downloaded track shows the playing text, " · ", then the downloaded text.
        String status = "";
        if (isCurrent(position) && playlist.playerState == AudioService.PlayerState.Playing) {
            status = context.getString(R.string.row_playing);
        } else if (isCurrent(position) && playlist.playerState == AudioService.PlayerState.Paused) {
            status = context.getString(R.string.row_paused);
        }
        CacheController cache = getCache();
        // Unlike the menu, live sources are not excluded here, so a cacheable item shows whatever
        // the cache knows.
        if (cache != null && item.isCacheable()) {
            // Downloaded is checked before an in-progress entry. A queued item shows no cache text
            // here.
            if (cache.isDownloaded(item.url)) {
                status = join(status, context.getString(R.string.row_downloaded));
            } else if (cache.containsItem(item.url) && cache.getCacheItem(item.url).status == CacheItem.Status.DOWNLOADING) {
                status = join(status, context.getString(R.string.row_downloading));
            }
        }
        holder.status.setText(status);
        // Gone when both parts are empty, so rows without status take no extra height.
        holder.status.setVisibility(status.length() > 0 ? View.VISIBLE : View.GONE);
    }

    private static String join(String a, String b) {
        // An empty first part adds no separator: join("", b) is just b.
        return a.length() > 0 ? a + " · " + b : b;
    }

    /**
     * Download entries for remote files (not live streams), by cache state; play, pause and stop for
     * the current track by play state; rewind for both.
     */
    void addCacheEntries(ContextMenu menu, int position) {
        AudioItem item = getItem(position);
        if (item == null) {
            return;
        }
        // A current track that is stopped counts as not current, so it gets no play, pause or stop
        // entry.
        boolean current = isCurrent(position) && playlist.playerState != AudioService.PlayerState.Stopped;
        // Paused gives play; any other non-stopped state gives pause. Both also get stop below.
        if (current && playlist.playerState == AudioService.PlayerState.Paused) {
            menu.add(15, position, 0, R.string.audio_context_menu_play);
        } else if (current) {
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
        }
        if (current) {
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
        }
        CacheController cache = getCache();
        // Live sources never get download entries, even when the item is cacheable.
        boolean cacheable = item.isCacheable() && !item.source.isLive();
        if (cacheable && cache != null) {
            // An item the cache has no entry for is treated as NONE, so the branches below need no
            // null check.
            CacheItem.Status status = cache.containsItem(item.url) ? cache.getCacheItem(item.url).status : CacheItem.Status.NONE;
            // Checked first, so a downloaded item offers only delete, whatever its entry's status
            // says.
            if (cache.isDownloaded(item.url)) {
                menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
            } else if (status == CacheItem.Status.DOWNLOADING || status == CacheItem.Status.QUEUED) {
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            } else {
                // Not downloaded and neither downloading nor queued, so both download choices are
                // offered.
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
            }
        }
        if (current || (cacheable && cache != null)) {
            // Rewind appears for the current non-stopped track, and for any remote non-live track
            // when a cache is reachable.
            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
        }
    }

    class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final TextView status;

        RowHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.row_title);
            description = (TextView) itemView.findViewById(R.id.row_description);
            status = (TextView) itemView.findViewById(R.id.row_status);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getAdapterPosition gives the row's position at the moment of the tap, not
                    // the one it was bound at.
                    clickListener.onItemClick(getAdapterPosition());
                }
            });
            itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
                @Override
                public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                    int position = getAdapterPosition();
                    // The screen's entries go in first and the cache entries are appended after
                    // them, so the screen's handler tells them apart by group id.
                    menuListener.onCreateItemContextMenu(menu, position);
                    addCacheEntries(menu, position);
                }
            });
        }
    }
}
