/*
 * Shows videos as rows with title, duration, an optional resolution and a thumbnail Glide loads
 * from the file path, and filters them by name. It keeps two lists: videos is the caller's list,
 * drawn and changed in place, and allVideos is a private master copy that filter reads from. The
 * editing methods change one or both lists but do not notify; only filter calls
 * notifyDataSetChanged, so after the others the caller has to notify.
 */
package com.fenrafen.vidoz.player.xuye.adapter;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.fenrafen.vidoz.player.xuye.R;
import com.fenrafen.vidoz.player.xuye.model.VideoItem;
import com.fenrafen.vidoz.player.xuye.f.PrefsUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class VideoAdapter extends RecyclerView.Adapter<VideoAdapter.VideoHolder> {

    private Context context;
    /**
     * The caller's own list, not a copy, so filtering and removals change it for the caller too.
     */
    private List<VideoItem> videos;
    /**
     * Master copy taken at construction; filter rebuilds videos from it.
     */
    private List<VideoItem> allVideos;
    private VideoActionListener listener;

    public VideoAdapter(Context context, List<VideoItem> videos) {
        this.context = context;
        this.videos = videos;
        allVideos = new ArrayList<>();
        allVideos.addAll(videos);
    }

    @NonNull
    @Override
    public VideoHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        final View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_video, parent, false);
        return new VideoHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull final VideoHolder holder, int position) {
        VideoItem video = videos.get(position);
        holder.titleView.setText(video.getName());
        holder.durationView.setText(PrefsUtils.formatDuration(video.getDuration()));

        // A null resolution hides the label; the else branch makes it visible again because
        // holders are reused.
        if (video.getResolution() == null) {
            holder.resolutionView.setVisibility(View.GONE);
        } else {
            holder.resolutionView.setVisibility(View.VISIBLE);
            holder.resolutionView.setText(video.getResolution());
        }
        // The thumbnail is loaded from the video file itself and center-cropped.
        Glide.with(context)
                .load(Uri.fromFile(new File(video.getPath())))
                .apply(new RequestOptions().centerCrop())
                .into(holder.thumbnailView);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onItemClick(holder.getAdapterPosition());
                }
            }
        });
        holder.moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onMoreClick(holder.getAdapterPosition());
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return videos.size();
    }

    public void setActionListener(VideoActionListener listener) {
        this.listener = listener;
    }

    /**
     * Case-insensitive substring match over allVideos: the query Cat keeps My cat.mp4. An empty
     * query matches every item and so restores the full list.
     */
    public void filter(String query) {
        // a single space is ignored and leaves the current list as it is
        if (query.equals(" ")) {
            return;
        }
        videos.clear();
        query = query.toLowerCase();
        for (VideoItem item : allVideos) {
            if (item.getName().toLowerCase().contains(query)) {
                videos.add(item);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Only the master list changes and nothing is notified; the shown rows keep their old contents
     * until the next filter call.
     */
    public void replaceAll(List<VideoItem> videos) {
        this.allVideos.clear();
        this.allVideos.addAll(videos);
    }

    public void removeAt(int position) {
        // Removes from the shown list by position, then from the master by equals.
        VideoItem video = videos.remove(position);
        allVideos.remove(video);
    }

    public void remove(VideoItem video) {
        // An item missing from either list leaves that list as it is.
        videos.remove(video);
        allVideos.remove(video);
    }

    public void addVideo(VideoItem video) {
        // Added to the master only, so it appears after the next filter whose query it matches.
        allVideos.add(video);
    }

    public void setVideo(int position, VideoItem newVideo) {
        // Replaces only the shown entry; the master still holds the old item, which a later filter
        // shows again.
        videos.set(position, newVideo);
    }

    /**
     * Both callbacks receive the adapter position read at click time.
     */
    public interface VideoActionListener {
        void onItemClick(int position);
        void onMoreClick(int position);
    }

    public class VideoHolder extends RecyclerView.ViewHolder {

        public TextView titleView;
        public TextView durationView;
        public TextView resolutionView;
        public ImageView thumbnailView, moreButton;

        VideoHolder(View v) {
            super(v);
            titleView = v.findViewById(R.id.title);
            durationView = v.findViewById(R.id.duration);
            resolutionView = v.findViewById(R.id.resolution);
            thumbnailView = v.findViewById(R.id.thumbnail);
            moreButton = v.findViewById(R.id.btn_more);
        }
    }
}
