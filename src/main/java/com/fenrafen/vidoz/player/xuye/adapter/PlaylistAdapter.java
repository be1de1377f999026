/*
 * Binds Playlist objects to rows in one of two layouts chosen once at construction: a full row
 * with title, song count and a more button, or a title-only row. onCreateViewHolder picks the
 * holder from that fixed viewType. onBindViewHolder fills each row according to its holder class
 * and wires clicks to the item and action listeners, which receive the row's current adapter
 * position.
 */
package com.fenrafen.vidoz.player.xuye.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenrafen.vidoz.player.xuye.R;
import com.fenrafen.vidoz.player.xuye.listener.OnItemActionListener;
import com.fenrafen.vidoz.player.xuye.listener.OnItemClickListener;
import com.fenrafen.vidoz.player.xuye.model.Playlist;

import java.util.List;

public class PlaylistAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Any value other than TYPE_FULL, not only TYPE_TITLE_ONLY, gives the title-only layout.
     */
    public static final int TYPE_FULL = 1;
    public static final int TYPE_TITLE_ONLY = 2;

    private OnItemClickListener itemClickListener;
    /**
     * Set only through setItemActionListener, and used only by full rows, since title-only rows
     * have no more button.
     */
    private OnItemActionListener itemActionListener;
    /**
     * Kept by reference, so changes to the caller's list show here after a notify call.
     */
    private List<Playlist> playlists;
    private Context context;
    /**
     * Applies to every row; getItemViewType is not overridden, so the type passed to
     * onCreateViewHolder is always 0 and is ignored.
     */
    private int viewType;

    public PlaylistAdapter(Context context, List<Playlist> playlists, int viewType,
                           OnItemClickListener itemClickListener) {
        this.context = context;
        this.playlists = playlists;
        this.viewType = viewType;
        this.itemClickListener = itemClickListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        if (viewType == TYPE_FULL) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_playlist, parent, false);
            return new PlaylistHolder(itemView);
        }
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_playlist_only_title, parent, false);
        return new TitleHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        Playlist playlist = playlists.get(position);
        // The holder class, not a per-item type, decides which views are filled.
        if (holder instanceof PlaylistHolder) {
            PlaylistHolder viewHolder = (PlaylistHolder) holder;
            viewHolder.titleView.setText(playlist.getName());
            // For example, a count of 3 shows as 3 followed by a space and the num_of_songs
            // string.
            viewHolder.songCountView.setText(playlist.getSongCount() + " " + context.getString(R.string.num_of_songs));
            viewHolder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemClickListener != null) {
                        // The position is read at click time, so the listener gets the row's
                        // current place even after earlier rows were inserted or removed without
                        // this one being rebound.
                        itemClickListener.onItemClick(holder.getAdapterPosition());
                    }
                }
            });
            viewHolder.moreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemActionListener != null) {
                        itemActionListener.onClick(holder.getAdapterPosition());
                    }
                }
            });

        } else if (holder instanceof TitleHolder){
            TitleHolder viewHolder = (TitleHolder) holder;
            viewHolder.titleView.setText(playlist.getName());
            // Title-only rows report item clicks only.
            viewHolder.itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemClickListener != null) {
                        itemClickListener.onItemClick(holder.getAdapterPosition());
                    }
                }
            });
        }
    }

    public void setItemActionListener(OnItemActionListener listener) {
        this.itemActionListener = listener;
    }

    @Override
    public int getItemCount() {
        return playlists.size();
    }

    private class PlaylistHolder extends RecyclerView.ViewHolder {

        TextView titleView;
        TextView songCountView;
        View container;
        View moreButton;

        PlaylistHolder(View itemView) {
            super(itemView);
            container = itemView.findViewById(R.id.item_playlist);
            titleView = itemView.findViewById(R.id.playlist_title);
            songCountView = itemView.findViewById(R.id.num_of_song);
            moreButton = itemView.findViewById(R.id.btn_more);
        }
    }

    private class TitleHolder extends RecyclerView.ViewHolder {

        TextView titleView;
        View itemLayout;

        public TitleHolder(View itemView) {
            super(itemView);
            itemLayout = itemView.findViewById(R.id.item_playlist);
            titleView = itemView.findViewById(R.id.playlist_title);
        }
    }
}
