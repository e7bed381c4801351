/*
 * Serves one row per track of the current playlist and reuses recycled row views. setPlaylist
 * swaps the playlist and notifies the list so the rows are rebuilt. The row at the playlist's
 * current index gets the highlight colour and the player state's name, and every other row is
 * reset to plain.
 */
package com.alnoro.agastudio;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * Rows of the track list: the title of each track, and for the current track its player state on
 * a highlighted row.
 */
public class PlaylistAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    private Playlist playlist;

    public PlaylistAdapter(final Context context, final Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.playlist = playlist;
    }

    public void setPlaylist(final Playlist playlist) {
        this.playlist = playlist;
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null playlist shows an empty list.
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public Object getItem(final int position) {
        return (playlist != null) ? playlist.getItem(position) : null;
    }

    @Override
    public long getItemId(final int position) {
        // The row position doubles as the id, so ids follow positions rather than tracks.
        return position;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        // Recycled views keep their old background and state, which is why both branches below
        // reset them.
        final View view = (convertView != null) ?
                convertView :
                inflater.inflate(R.layout.audio_list_item, parent, false);
        final AudioItem item = (AudioItem) this.getItem(position);
        final TextView stateView = (TextView) view.findViewById(R.id.item_state);
        ((TextView) view.findViewById(R.id.item_title)).setText((item != null) ? item.getTitle() : "");

        // Both values are read at draw time, so the list must be refreshed after the current index
        // or the player state changes.
        if (playlist.isCurrentIndex(position)) {
            view.setBackgroundColor(Color.rgb(0xc8, 0xe6, 0xc9));
            stateView.setText(playlist.getPlayerState().name());
            stateView.setVisibility(View.VISIBLE);
        } else {
            view.setBackgroundColor(Color.TRANSPARENT);
            stateView.setVisibility(View.GONE);
        }

        return view;
    }
}
