/*
 * Binds a Playlist to RecyclerView rows. Each row is inflated from rowLayoutRes and shows the
 * track's title and description, with the title in bold when the playlist reports that index as
 * current. RowHolder registers itself as the row's click and context-menu listener and passes both
 * events, with its adapter position, to the two listeners given to the constructor. setPlaylist
 * swaps the data and rebinds every row, and while the playlist is null the list is empty.
 */
package qq.abc4apps.esvaudio;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each from the given layout (title and description), with the
 * current track marked. A tap plays the row's track; a long press opens its context menu, which the
 * activity fills and whose selections reach the activity's onContextItemSelected.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    interface ItemClickListener {
        void onItemClick(int position);
    }

    /**
     * trackIndex is the holder's adapter position, which is also the playlist index because rows
     * map one to one onto playlist items.
     */
    interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int trackIndex);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayoutRes;
    /**
     * May be null; setPlaylist replaces it.
     */
    private Playlist playlist;

    PlaylistAdapter(Context context, ItemClickListener itemClickListener,
                    ContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // A full refresh, since the new playlist may differ in size, order and current track.
        notifyDataSetChanged();
    }

    /**
     * @return the track at position, or null when there is none
     */
    AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing parent lets the row's layout params come from the XML, while false leaves adding
        // the row to RecyclerView.
        return new RowHolder(inflater.inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // The playlist is non-null here: rows are bound only when getItemCount is above 0, which
        // needs a playlist.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        // Holders are reused, so the NORMAL branch is needed to clear bold left over from a row
        // that was the current track.
        holder.title.setTypeface(null, playlist.isCurrentIndex(position) ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item.description);
    }

    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.title);
            description = (TextView) row.findViewById(R.id.description);
            row.setOnClickListener(this);
            // The menu is built on the activity's window, so its selections go to the activity.
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition is RecyclerView.NO_POSITION (-1) while the row's removal is still
            // pending, and that value is passed on as is.
            itemClickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}
