/*
 * Binds songs to numbered rows showing title, artist and duration, and marks the row whose id
 * matches PlaybackQueue.currentSongId with a wave in place of its number. While binding, it
 * records that id in playingId, which notifyCurrentSong later uses to redraw the old playing row
 * along with the new one. Durations under one second are replaced by reading the file's metadata,
 * and clicks go to the item and action listeners with the row's current position.
 */
package com.fenrafen.vidoz.player.xuye.adapter;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenrafen.vidoz.player.xuye.R;
import com.fenrafen.vidoz.player.xuye.listener.OnItemActionListener;
import com.fenrafen.vidoz.player.xuye.listener.OnItemClickListener;
import com.fenrafen.vidoz.player.xuye.model.Song;
import com.fenrafen.vidoz.player.xuye.f.PlaybackQueue;
import com.fenrafen.vidoz.player.xuye.f.PrefsUtils;
import com.fenrafen.vidoz.player.xuye.view.WaveBar;

import java.util.List;

public class SongAdapter extends RecyclerView.Adapter<SongAdapter.SongHolder> {

    /**
     * Held by reference, so the caller's list and this adapter see the same changes.
     */
    private List<Song> songs;
    private Context context;
    private OnItemClickListener itemListener;
    private OnItemActionListener actionListener;
    /**
     * Id of the last row bound as playing; it stays 0 until such a row is bound and only
     * onBindViewHolder changes it.
     */
    private long playingId = 0;

    public SongAdapter(Context context, List<Song> songs, OnItemClickListener listener) {
        this.context = context;
        this.songs = songs;
        this.itemListener = listener;
    }

    @Override
    public SongHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_song, parent, false);
        return new SongHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final SongHolder holder, int position) {
        Song song = songs.get(position);
        // Positions are shown one-based: position 0 reads as 1.
        holder.positionView.setText(String.valueOf(position + 1) + ".");
        holder.titleView.setText(song.getTitle());
        holder.artistView.setText(song.getArtist());
        long duration = song.getDuration();
        // fall back to reading the file when the stored duration is missing or too short
        if (duration < 1000) {
            // A stored 0 or 999 ms triggers a metadata read on every bind of that row, on the
            // thread doing the binding.
            duration = getSongDuration(song.getPath());
        }
        holder.durationView.setText(PrefsUtils.formatDuration(duration));

        // A paused current song still shows the wave, but not playing.
        if (song.getId() == PlaybackQueue.currentSongId) {
            playingId = song.getId();
            holder.playingWave.setPlaying(!PlaybackQueue.isPaused);
            holder.playingWave.setVisibility(View.VISIBLE);
            holder.positionView.setVisibility(View.GONE);
        } else {
            // Both branches set visibility and playing state because holders are reused for other
            // rows.
            holder.playingWave.setPlaying(false);
            holder.playingWave.setVisibility(View.GONE);
            holder.positionView.setVisibility(View.VISIBLE);

        }
        holder.moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (actionListener != null) {
                    actionListener.onClick(holder.getAdapterPosition());
                }
            }
        });

        holder.itemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemListener != null) {
                    itemListener.onItemClick(holder.getAdapterPosition());
                }
            }
        });
    }

    public void setItemActionListener(OnItemActionListener listener) {
        this.actionListener = listener;
    }

    /**
     * Redraws the row that holds playingId, then newIndex. If no row has playingId, as with 0
     * before any binding, only newIndex is redrawn; if both are the same row, it is notified
     * twice.
     */
    public void notifyCurrentSong(int newIndex) {
        // Linear scan that stops at the first row with that id.
        for (int i = 0; i < songs.size(); i++) {
            if (songs.get(i).getId() == playingId) {
                notifyItemChanged(i);
                break;
            }
        }
        notifyItemChanged(newIndex);
    }

    @Override
    public int getItemCount() {
        return songs.size();
    }

    /**
     * Returns the duration in milliseconds from the file's metadata. It returns 0 when the file
     * can't be opened or has no duration (a null value makes parseLong throw). Any exception is
     * printed and not rethrown. The retriever is released either way.
     */
    public long getSongDuration(String dataSource) {
        long duration = 0;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(dataSource);
            duration = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return duration;
    }

    class SongHolder extends RecyclerView.ViewHolder {

        TextView titleView;
        TextView artistView;
        TextView positionView;
        TextView durationView;
        WaveBar playingWave;
        View itemLayout;
        View background;
        View moreButton;
        ImageView thumbnail;

        public SongHolder(View itemView) {
            super(itemView);
            itemLayout = itemView.findViewById(R.id.item_song);
            moreButton = itemView.findViewById(R.id.more_action);
            titleView = itemView.findViewById(R.id.song_title);
            artistView = itemView.findViewById(R.id.song_artist);
            positionView = itemView.findViewById(R.id.text_position);
            playingWave = itemView.findViewById(R.id.ic_selected);
            background = itemView.findViewById(R.id.song_background);
            durationView = itemView.findViewById(R.id.song_duration);
        }
    }
}
