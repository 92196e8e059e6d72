/*
 * Binds a Playlist to RecyclerView rows and passes taps and long presses to the screen's listeners
 * as adapter positions. The adapter keeps a reference to the list, so setPlaylist or a notify call
 * is needed for the rows to follow a change. addCacheItems is a helper that a ContextMenuListener
 * can call to add offline-cache entries for a row.
 */
package net.mivorio.dev341420.app361163;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a screen's playlist: title and description of each track from the screen's row
 * layout (android.R.id.text1, text2), the current track bold and activated. A tap goes to the
 * ItemClickListener; a long press opens a context menu filled by the ContextMenuListener.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    static class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;

        RowHolder(View row) {
            super(row);
            title = row.findViewById(android.R.id.text1);
            description = row.findViewById(android.R.id.text2);
        }
    }

    private final Context context;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayout;
    /**
     * May be null; the adapter then reports no rows.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
                           Playlist playlist, int rowLayout) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Redraws every row, since the new list may differ in length and order.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        // null when there is no playlist or the position is outside it.
        return playlist == null ? null : playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The listeners are attached once per holder, not on every bind. They read the holder's
        // adapter position when the event comes, so a recycled row reports the track it shows now.
        final RowHolder holder = new RowHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = holder.getAdapterPosition();
                // NO_POSITION is returned while the row is being removed or the data is changing;
                // the event is dropped then.
                if (position != RecyclerView.NO_POSITION) {
                    clickListener.onItemClick(position);
                }
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                int position = holder.getAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    menuListener.onCreateItemContextMenu(menu, position);
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        // Only the row at the list's current index is bold. playlist is non-null here, because
        // getItemCount reports no rows without one.
        boolean current = position == playlist.getCurrentIndex();
        holder.title.setText(item.title);
        // Set both ways on every bind, because a recycled holder would otherwise keep a previous
        // row's bold.
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item.description);
        // Also reset on every bind, for the same reason as the typeface.
        holder.itemView.setActivated(current);
    }

    /**
     * Adds the offline cache's context items (group = action 11 to 19, itemId = position) for a
     * track that can be downloaded, by its cache state; pause and stop only for the current track.
     */
    static void addCacheItems(ContextMenu menu, int position, AudioItem item, CacheApi cache, boolean current) {
        // No items at all for a null track, one that cannot be downloaded, a live stream, or when
        // there is no cache.
        if (item == null || !item.isDownloadable() || item.type.isLiveStream() || cache == null) {
            return;
        }
        // The cache entry is looked up by the track's uri.
        CacheItem cacheItem = cache.getItem(item.uri);
        // A downloaded track offers play from cache and delete; a queued or downloading one offers
        // cancel; any other state offers download and play, download, and play.
        if (cacheItem.downloaded) {
            menu.add(15, position, 0, R.string.audio_context_menu_play_from_cache);
            menu.add(19, position, 0, R.string.audio_context_menu_delete);
        } else if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
            menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
        } else {
            menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, position, 0, R.string.audio_context_menu_download);
            menu.add(14, position, 0, R.string.audio_context_menu_play);
        }
        if (current) {
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
        }
        // Reset position is offered in every case that gets this far.
        menu.add(18, position, 0, R.string.audio_context_menu_reset_position);
    }
}
