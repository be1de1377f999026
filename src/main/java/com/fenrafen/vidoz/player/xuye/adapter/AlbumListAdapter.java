/*
 * Binds a list of albums to RecyclerView rows, each showing the title, the artist with the song
 * count, and art loaded asynchronously from the album's media store art URI. Row taps and
 * more-button taps report the row's current adapter position to two separately set listeners, and
 * the owning screen uses that position to index its own album list. The adapter keeps a reference
 * to the caller's list, not a copy, so any change to that list must be followed by a notify call
 * before the next layout.
 */
package com.fenrafen.vidoz.player.xuye.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenrafen.vidoz.player.xuye.R;
import com.fenrafen.vidoz.player.xuye.f.MediaLibrary;
import com.fenrafen.vidoz.player.xuye.listener.OnItemActionListener;
import com.fenrafen.vidoz.player.xuye.listener.OnItemClickListener;
import com.fenrafen.vidoz.player.xuye.model.Album;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * Lists albums with their art, artist and song count. The art is loaded from the media store
 * each time a row is bound, so a changed art shows after notifyItemChanged.
 */
public class AlbumListAdapter extends RecyclerView.Adapter<AlbumListAdapter.AlbumHolder> {

    /**
     * One options object is shared by every row. The default album drawable shows while the art
     * loads, when the URI is empty, and when the load fails, for example for an album that has no
     * art.
     */
    private static final DisplayImageOptions ART_OPTIONS = new DisplayImageOptions.Builder()
            .showImageOnLoading(R.drawable.ic_album_default)
            .showImageForEmptyUri(R.drawable.ic_album_default)
            .showImageOnFail(R.drawable.ic_album_default)
            .build();

    private Context context;
    private List<Album> albums;
    private OnItemClickListener itemListener;
    /**
     * This is optional. Until setOnItemMenuListener is called, taps on the more button do nothing.
     */
    private OnItemActionListener menuListener;

    public AlbumListAdapter(Context context, List<Album> albums, OnItemClickListener listener) {
        this.context = context;
        this.albums = albums;
        this.itemListener = listener;
    }

    public void setOnItemMenuListener(OnItemActionListener listener) {
        this.menuListener = listener;
    }

    @Override
    public AlbumHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new AlbumHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_album, parent, false));
    }

    @Override
    public void onBindViewHolder(final AlbumHolder holder, int position) {
        Album album = albums.get(position);
        holder.titleView.setText(album.getName());
        // For an artist X with 12 songs, the text reads "X . 12 " followed by the localized
        // num_of_songs string.
        holder.detailView.setText(album.getArtist() + " . " + album.getSongCount() + " "
                + context.getString(R.string.num_of_songs));
        // This depends on App having initialized ImageLoader first. The URI comes from the album
        // id through MediaLibrary.albumArtUri and is passed as a string.
        ImageLoader.getInstance().displayImage(MediaLibrary.albumArtUri(album.getId()).toString(),
                holder.artView, ART_OPTIONS);
        holder.itemView.setOnClickListener(v -> {
            if (itemListener != null) {
                // The position is read at click time instead of capturing the bound position, so
                // it stays correct after items move. While a removal animates, it can be
                // RecyclerView.NO_POSITION (-1).
                itemListener.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.moreButton.setOnClickListener(v -> {
            if (menuListener != null) {
                menuListener.onClick(holder.getAdapterPosition());
            }
        });
    }

    @Override
    public int getItemCount() {
        return albums.size();
    }

    /**
     * Looks up the row's views once per inflated layout, so binding a recycled row only sets
     * values.
     */
    class AlbumHolder extends RecyclerView.ViewHolder {
        ImageView artView;
        TextView titleView;
        TextView detailView;
        View moreButton;

        AlbumHolder(View itemView) {
            super(itemView);
            artView = itemView.findViewById(R.id.album_art);
            titleView = itemView.findViewById(R.id.album_title);
            detailView = itemView.findViewById(R.id.album_detail);
            moreButton = itemView.findViewById(R.id.btn_more);
        }
    }
}
