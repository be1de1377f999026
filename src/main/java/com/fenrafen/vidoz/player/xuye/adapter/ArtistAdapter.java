/*
 * Binds artists to RecyclerView rows that show the name and song count. Row taps and more-button
 * taps are forwarded to two listeners as the row's adapter position. The owner must look the
 * artist up in the same list it passed in, because the adapter holds that list by reference and
 * takes its item count from it.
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
import com.fenrafen.vidoz.player.xuye.model.Artist;

import java.util.List;

/**
 * Lists artists with their song count.
 */
public class ArtistAdapter extends RecyclerView.Adapter<ArtistAdapter.ArtistHolder> {

    private Context context;
    private List<Artist> artists;
    private OnItemClickListener itemListener;
    /**
     * This is set later through setOptionsListener. While it is null, the more button has no
     * effect.
     */
    private OnItemActionListener optionsListener;

    public ArtistAdapter(Context context, List<Artist> artists, OnItemClickListener listener) {
        this.context = context;
        this.artists = artists;
        this.itemListener = listener;
    }

    public void setOptionsListener(OnItemActionListener listener) {
        this.optionsListener = listener;
    }

    @Override
    public ArtistHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ArtistHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_artist, parent, false));
    }

    @Override
    public void onBindViewHolder(final ArtistHolder holder, int position) {
        Artist artist = artists.get(position);
        holder.nameView.setText(artist.getName());
        // For 5 songs this shows "5 " followed by the localized num_of_songs text. The count comes
        // first here, while album rows lead with the artist.
        holder.detailView.setText(artist.getSongCount() + " " + context.getString(R.string.num_of_songs));
        holder.itemView.setOnClickListener(v -> {
            if (itemListener != null) {
                // The position is read when the row is clicked, not when it is bound, so it
                // reflects any moves since binding.
                itemListener.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.moreButton.setOnClickListener(v -> {
            if (optionsListener != null) {
                optionsListener.onClick(holder.getAdapterPosition());
            }
        });
    }

    @Override
    public int getItemCount() {
        return artists.size();
    }

    /**
     * Holds the row's views, looked up once when the row is inflated.
     */
    class ArtistHolder extends RecyclerView.ViewHolder {
        TextView nameView;
        TextView detailView;
        View moreButton;

        ArtistHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.artist_name);
            detailView = itemView.findViewById(R.id.artist_detail);
            moreButton = itemView.findViewById(R.id.btn_more);
        }
    }
}
