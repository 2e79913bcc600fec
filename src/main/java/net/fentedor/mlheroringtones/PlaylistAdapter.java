/*
 * Binds a Playlist to RecyclerView rows and sends row taps and long presses back to the screen by
 * track index. The adapter holds the playlist; setPlaylist may replace it or set it to null, and a
 * null playlist shows no rows. Each TrackViewHolder looks up the row's android.R.id.text1 and
 * text2 views, so the layout passed as rowLayoutId must have both. It then sets itself as the
 * row's click and context-menu listener, and these pass the row's adapter position to the two
 * listeners given at construction.
 */
package net.fentedor.mlheroringtones;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, a row each (title and description, the current track in bold). A
 * tap selects the track; a long press opens its context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {
    public interface ItemClickListener {
        void onTrackSelected(int index);
    }

    public interface ItemContextMenuListener {
        void onCreateTrackMenu(ContextMenu menu, int trackIndex);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ItemContextMenuListener menuListener;
    private final int rowLayoutId;
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ItemContextMenuListener menuListener, Playlist playlist, int rowLayoutId) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutId = rowLayoutId;
    }

    /**
     * Unlike onBindViewHolder, this accepts a null playlist and returns null in that case; any
     * index is passed to Playlist.getItem as given.
     */
    public Object getItem(int index) {
        return this.playlist != null ? this.playlist.getItem(index) : null;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every row, so the row count and the bold current-track marker follow the new
        // list.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return this.playlist != null ? this.playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackViewHolder(this.inflater.inflate(this.rowLayoutId, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        // Called only for positions below getItemCount, which is 0 while playlist is null, so
        // playlist is non-null here.
        AudioItem item = this.playlist.getItem(position);
        holder.title.setText(item.title);
        holder.title.setTypeface(null, this.playlist.isCurrentIndex(position) ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item.description);
    }

    class TrackViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        TrackViewHolder(View row) {
            super(row);
            this.title = (TextView) row.findViewById(android.R.id.text1);
            this.description = (TextView) row.findViewById(android.R.id.text2);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition gives the row's position in the adapter at tap time, not the
            // position it was bound at.
            PlaylistAdapter.this.clickListener.onTrackSelected(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            PlaylistAdapter.this.menuListener.onCreateTrackMenu(menu, getAdapterPosition());
        }
    }
}
