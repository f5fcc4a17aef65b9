/*
 * A RecyclerView adapter over a Playlist that can be swapped or absent: with no playlist it
 * reports zero rows, so binding never runs without one. Each row holder forwards its click and
 * context-menu request to the two listeners with the row's adapter position, leaving what to do to
 * the radio screen.
 */
package com.mivorio.dev137436.app214243;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks in a radio's row layout, the current track marked. A row's click and
 * long-press menu go to the radio.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.RowHolder> {

    public interface OnTrackClickListener {
        void onTrackClick(int position);
    }

    public interface OnTrackMenuListener {
        // The radio adds its entries: group = action, item id = position.
        void onCreateTrackMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final OnTrackClickListener clickListener;
    private final OnTrackMenuListener menuListener;
    private final int rowLayoutRes;
    /**
     * Not final: setPlaylist replaces it without telling the view.
     */
    private Playlist playlist;

    public AudioListAdapter(Context context, OnTrackClickListener clickListener, OnTrackMenuListener menuListener, Playlist playlist, int rowLayoutRes) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    /**
     * The caller then calls notifyDataSetChanged.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public Object getItem(int position) {
        // The playlist's item typed as Object, or null when there is no playlist.
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every row uses the one layout given by the radio; attachToRoot false lets RecyclerView
        // add the view itself.
        return new RowHolder(LayoutInflater.from(context).inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // Always set, as 0 (transparent) for other rows, because a recycled row may still carry
        // the highlight from a former position.
        holder.itemView.setBackgroundColor(playlist.isCurrentIndex(position)
                ? ContextCompat.getColor(context, R.color.audio_list_row_current) : 0);
    }

    /**
     * Inner, not static, so it reaches the adapter's listeners.
     */
    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition may be RecyclerView.NO_POSITION (-1) while the row is being
            // removed, and that value is passed on unchanged.
            clickListener.onTrackClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // Same position rule as onClick; the listener fills the menu.
            menuListener.onCreateTrackMenu(menu, getAdapterPosition());
        }
    }
}
