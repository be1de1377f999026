/*
 * Shows video folders as rows with the folder name and full path, and reports taps as adapter
 * positions into the list the caller supplied. Inflation goes through the hosting Activity's
 * LayoutInflater, which is why the constructor takes an Activity rather than any Context.
 */
package com.fenrafen.vidoz.player.xuye.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenrafen.vidoz.player.xuye.R;
import com.fenrafen.vidoz.player.xuye.listener.OnItemClickListener;
import com.fenrafen.vidoz.player.xuye.model.VideoFolder;

import java.util.List;

/**
 * Lists video folders by name and path.
 */
public class FolderAdapter extends RecyclerView.Adapter<FolderAdapter.FolderHolder> {

    private Activity activity;
    private List<VideoFolder> folders;
    /**
     * This is null-checked at click time, so passing null makes the rows ignore taps.
     */
    private OnItemClickListener itemListener;

    public FolderAdapter(Activity activity, List<VideoFolder> folders, OnItemClickListener listener) {
        this.activity = activity;
        this.folders = folders;
        this.itemListener = listener;
    }

    @Override
    public FolderHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new FolderHolder(activity.getLayoutInflater().inflate(R.layout.item_folder, parent, false));
    }

    @Override
    public void onBindViewHolder(final FolderHolder holder, int position) {
        VideoFolder folder = folders.get(position);
        holder.nameView.setText(folder.getName());
        holder.pathView.setText(folder.getPath());
        holder.itemView.setOnClickListener(v -> {
            if (itemListener != null) {
                // The position is read at click time, so it matches the caller's list after any
                // inserts or removals that were notified to the adapter.
                itemListener.onItemClick(holder.getAdapterPosition());
            }
        });
    }

    @Override
    public int getItemCount() {
        return folders.size();
    }

    /**
     * Caches the name and path views of one inflated row.
     */
    class FolderHolder extends RecyclerView.ViewHolder {
        TextView nameView;
        TextView pathView;

        FolderHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.folder_name);
            pathView = itemView.findViewById(R.id.folder_path);
        }
    }
}
