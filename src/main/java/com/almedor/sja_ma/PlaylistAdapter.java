/*
 * Adapts a Playlist to a RecyclerView: onCreateViewHolder inflates a playlist_row layout and wraps
 * it in a RowHolder, which passes clicks and context-menu creation to the listeners given to the
 * constructor, along with the row's adapter position. onBindViewHolder fills the row from the item
 * at that position, builds the status text from the cache map that AudioCacheService holds, and
 * marks the row whose position equals the playlist's current index. setPlaylist swaps the data and
 * redraws every row; assigning the public playlist field directly notifies nothing.
 */
package com.almedor.sja_ma;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per track: title, description and the track's state in the shared audio cache. The
 * current track's row is marked.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    /**
     * Grey at alpha 0x33, about 20% opaque, so the row's text stays readable through it.
     */
    private static final int CURRENT_ROW_COLOR = 0x33808080;

    public interface OnItemClickListener {
        void onItemClick(int index);
    }

    public interface OnItemContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int index);
    }

    public Playlist playlist;
    private final Context context;
    private final OnItemClickListener clickListener;
    private final OnItemContextMenuListener contextMenuListener;

    public PlaylistAdapter(Context context, OnItemClickListener clickListener,
        OnItemContextMenuListener contextMenuListener, Playlist playlist) {
        this.context = context;
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null playlist gives zero rows, so onBindViewHolder, which does not check for null, is
        // never called without one.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.playlist_row, parent, false);
        return new RowHolder(view);
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.titleView.setText(item.title);
        // A null or empty description is cleared and hidden with GONE, so the row leaves no gap
        // and a recycled row shows no old text.
        boolean hasDescription = item.description != null && item.description.length() > 0;
        holder.descriptionView.setText(hasDescription ? item.description : "");
        holder.descriptionView.setVisibility(hasDescription ? View.VISIBLE : View.GONE);

        String status = getCacheStatusText(item.uri);
        holder.statusView.setText(status);
        holder.statusView.setVisibility(status.length() > 0 ? View.VISIBLE : View.GONE);

        // Both branches below set every property because holders are reused; otherwise a recycled
        // row would keep the bold title or background of the row it showed before.
        boolean current = position == playlist.getCurrentIndex();
        holder.titleView.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.itemView.setBackgroundColor(current ? CURRENT_ROW_COLOR : Color.TRANSPARENT);
        holder.itemView.setSelected(current);
    }

    /**
     * The cache status of the track, and whether its download is kept, from the shared map;
     * empty when the map does not know the track.
     */
    private String getCacheStatusText(String uri) {
        AudioCacheMap map = AudioCacheService.getCacheMap(AudioService.CACHE_FILENAME);
        if (map == null || uri == null) {
            return "";
        }
        // Example: a QUEUED track whose download is kept reads as the queued text joined to the
        // downloaded text through the playlist_row_status_and_downloaded format, while an unmapped
        // status with a kept download reads as the downloaded text alone.
        String text = "";
        CacheItem.Status status = map.getStatus(uri);
        int resId = getStatusResId(status);
        if (resId != 0) {
            text = context.getString(resId);
        }
        // A DOWNLOADED status already says this, so the check keeps the word from appearing twice.
        if (map.isDownloaded(uri) && status != CacheItem.Status.DOWNLOADED) {
            String downloaded = context.getString(R.string.playlist_row_status_downloaded);
            text = text.length() > 0
                ? context.getString(R.string.playlist_row_status_and_downloaded, text, downloaded)
                : downloaded;
        }
        return text;
    }

    /**
     * Any status not listed maps to 0, which getCacheStatusText treats as having no text of its
     * own.
     */
    private static int getStatusResId(CacheItem.Status status) {
        switch (status) {
            case READY:
                return R.string.playlist_row_status_ready;
            case QUEUED:
                return R.string.playlist_row_status_queued;
            case DOWNLOADING:
                return R.string.playlist_row_status_downloading;
            case DOWNLOADED:
                return R.string.playlist_row_status_downloaded;
            case PLAYING:
                return R.string.playlist_row_status_playing;
            case STREAMING:
                return R.string.playlist_row_status_streaming;
            case PAUSED:
                return R.string.playlist_row_status_paused;
            case STOPPED:
                return R.string.playlist_row_status_stopped;
            case CANCELLED:
                return R.string.playlist_row_status_cancelled;
            case ERROR:
                return R.string.playlist_row_status_error;
            default:
                return 0;
        }
    }

    class RowHolder extends RecyclerView.ViewHolder
        implements View.OnClickListener, View.OnCreateContextMenuListener {

        final TextView titleView;
        final TextView descriptionView;
        final TextView statusView;

        RowHolder(View view) {
            super(view);
            titleView = (TextView) view.findViewById(R.id.playlist_row_title);
            descriptionView = (TextView) view.findViewById(R.id.playlist_row_description);
            statusView = (TextView) view.findViewById(R.id.playlist_row_status);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            if (clickListener != null) {
                // getAdapterPosition is RecyclerView.NO_POSITION (-1) while the row is being
                // removed or the data has changed before the next layout, and the listener gets
                // that value unchanged.
                clickListener.onItemClick(getAdapterPosition());
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view,
            ContextMenu.ContextMenuInfo menuInfo) {
            if (contextMenuListener != null) {
                contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
            }
        }
    }
}
