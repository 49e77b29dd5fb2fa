/*
 * RecyclerView adapter over a replaceable Playlist. The row count and items come from the
 * playlist, and a null playlist shows no rows. A bound row gets bold text, a tinted background and
 * the selected state when its position is the playlist's current index. Clicks and context-menu
 * requests go to the listeners with the holder's adapter position.
 */
package com.ixlerel.dev500880.app733542;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each; the current track's row is marked.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.TrackHolder> {

    public interface OnTrackClickListener {
        void onTrackClick(int index);
    }

    public interface OnTrackContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int index);
    }

    /** The background of the current track's row. */
    static final int CURRENT_TRACK_COLOR = 0x333F51B5;

    private final Context context;
    private final OnTrackClickListener clickListener;
    private final OnTrackContextMenuListener menuListener;
    private final int rowLayout;
    private Playlist playlist;

    public AudioListAdapter(Context context, OnTrackClickListener clickListener,
            OnTrackContextMenuListener menuListener, Playlist playlist, int rowLayout) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every row, since both the data and the current-track mark may differ.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int index) {
        return playlist != null ? playlist.getItem(index) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with the parent for layout params but left unattached, because RecyclerView
        // attaches rows itself.
        return new TrackHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        AudioItem item = getItem(position);
        // The current-track mark is read at bind time, so a change of current track shows only
        // once the row is rebound.
        boolean current = playlist.isCurrentIndex(position);
        holder.title.setText(item.title);
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item.description);
        // Both branches set the colour, weight and selection, because recycled holders keep the
        // look of the row they showed before.
        holder.itemView.setBackgroundColor(current ? CURRENT_TRACK_COLOR : 0);
        holder.itemView.setSelected(current);
    }

    final class TrackHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        TrackHolder(View view) {
            super(view);
            title = view.findViewById(R.id.track_row_title);
            description = view.findViewById(R.id.track_row_description);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition() can be RecyclerView.NO_POSITION during layout changes, and it
            // is passed to the listener as is.
            clickListener.onTrackClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
            menuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
        }
    }
}
