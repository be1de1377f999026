/*
 * Lists the device's video folders, loading them off the main thread with an AsyncTask and showing
 * them in a RecyclerView; tapping a folder opens FolderVideosFragment for it. The folders list is
 * created once in onViewCreated and shared with FolderAdapter, and every load clears and refills
 * that same list. A pull on the swipe layout and the first view creation both start a load, and
 * the spinner turns off when the load posts its result.
 */
package com.fenrafen.vidoz.player.xuye.fragment;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenrafen.vidoz.player.xuye.R;
import com.fenrafen.vidoz.player.xuye.activity.MainActivity;
import com.fenrafen.vidoz.player.xuye.adapter.FolderAdapter;
import com.fenrafen.vidoz.player.xuye.model.VideoFolder;
import com.fenrafen.vidoz.player.xuye.f.MediaStoreUtils;

import java.util.ArrayList;
import java.util.List;

public class FolderVideoFragment extends Fragment {

    private SwipeRefreshLayout swipeRefresh;
    private FolderAdapter adapter;
    private List<VideoFolder> folders;
    private TextView emptyText;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_folder_video, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        emptyText = view.findViewById(R.id.text_no_item);

        swipeRefresh = view.findViewById(R.id.swipe_refresh_layout);
        swipeRefresh.setColorSchemeResources(R.color.colorAccent);
        swipeRefresh.setOnRefreshListener(this::loadFolders);

        folders = new ArrayList<>();
        adapter = new FolderAdapter(requireActivity(), folders, position -> onFolderClicked(position));

        RecyclerView rvFolders = view.findViewById(R.id.rv_folders);
        rvFolders.setLayoutManager(new LinearLayoutManager(getActivity()));
        rvFolders.setAdapter(adapter);

        // The spinner is switched on by hand because this first load is not started by a swipe
        // gesture.
        swipeRefresh.setRefreshing(true);
        loadFolders();
    }

    private void onFolderClicked(int selectedPosition) {
        // The position comes from the adapter built on this same list, so it indexes the folders
        // currently shown.
        VideoFolder folder = folders.get(selectedPosition);
        // The activity-level manager replaces the whole content area and keeps this list on the
        // back stack. The ad call below casts the host to MainActivity, so this fragment must live
        // inside one.
        requireActivity().getSupportFragmentManager().beginTransaction().
                replace(R.id.content_layout, FolderVideosFragment.newInstance(folder.getPath(), folder.getName()))
                .addToBackStack(null).commit();
        // only on about every other click
        if(System.currentTimeMillis()%2==0)
            ((MainActivity) requireActivity()).showFullAd();
    }

    public void loadFolders() {
        // Runs on the thread pool, so two quick refreshes can overlap; each result clears and
        // refills the list, so whichever finishes last is what stays shown.
        new LoadFoldersTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @SuppressLint("StaticFieldLeak")
    private class LoadFoldersTask extends AsyncTask<Void, Void, List<VideoFolder>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The empty message is hidden while loading and shown again only if the finished
            // result is empty.
            emptyText.setVisibility(View.GONE);
        }

        @Override
        protected List<VideoFolder> doInBackground(Void... voids) {
            // Runs on a worker thread; views are touched only in onPreExecute and onPostExecute,
            // which run on the main thread.
            return MediaStoreUtils.getVideoFolders(getContext());
        }

        @Override
        protected void onPostExecute(List<VideoFolder> result) {
            super.onPostExecute(result);
            // Clear and refill the shared list on the main thread rather than swapping it, so the
            // adapter sees the new data after notifyDataSetChanged.
            folders.clear();
            folders.addAll(result);
            adapter.notifyDataSetChanged();
            if (folders.isEmpty())
                emptyText.setVisibility(View.VISIBLE);
            swipeRefresh.setRefreshing(false);
        }
    }
}
