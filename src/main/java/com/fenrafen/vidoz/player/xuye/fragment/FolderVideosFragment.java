/*
 * Shows the videos that sit directly inside one folder as a list with pull-to-refresh, search, a
 * banner ad and per-video actions. newInstance stores the folder path and title as arguments, and
 * onViewCreated reads them back before it builds the toolbar and the list and starts the first
 * load. Loading runs VideoLoadTask off the main thread, and its result rebuilds videoList and the
 * adapter together. A tap on a row records the video in the watch history and opens the player.
 * The more button stores the row in selectedIndex and opens a VideoActionDialog, whose detail,
 * share, rename and delete callbacks all act on that stored index.
 */
package com.fenrafen.vidoz.player.xuye.fragment;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.fenrafen.vidoz.player.xuye.R;
import com.fenrafen.vidoz.player.xuye.adapter.VideoAdapter;
import com.fenrafen.vidoz.player.xuye.exoplayer.VPlayerActivity;
import com.fenrafen.vidoz.player.xuye.model.VideoItem;
import com.fenrafen.vidoz.player.xuye.playback.PlaybackCommands;
import com.fenrafen.vidoz.player.xuye.f.DialogHelper;
import com.fenrafen.vidoz.player.xuye.f.FileUriUtils;
import com.fenrafen.vidoz.player.xuye.f.MediaStoreUtils;
import com.fenrafen.vidoz.player.xuye.f.PlaybackQueue;
import com.fenrafen.vidoz.player.xuye.f.PrefsUtils;
import com.fenrafen.vidoz.player.xuye.f.ToastUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FolderVideosFragment extends Fragment implements VideoActionDialog.VideoActionListener {

    /**
     * Backing list of the shown videos, created in setupViews and refilled in place by each load;
     * the action callbacks index into it with selectedIndex.
     */
    private List<VideoItem> videoList;
    private VideoAdapter adapter;
    private SwipeRefreshLayout swipeRefresh;
    private View emptyView;

    /**
     * Row chosen by the last more-button tap, set before the action dialog opens and read by
     * onDetail, onShare, onRename and onDelete, so it must still point at that row when the chosen
     * action runs.
     */
    private int selectedIndex;
    private String title;
    private SearchView searchView;
    private String folderPath;

    /**
     * The path and title travel in the argument bundle, so they survive fragment re-creation;
     * onViewCreated reads them back under the same keys.
     */
    public static FolderVideosFragment newInstance(String path, String title) {
        FolderVideosFragment fragment = new FolderVideosFragment();
        Bundle args = new Bundle();
        args.putString("folder_path", path);
        args.putString("title", title);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_list_video, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Arguments must be read before setupToolbar and setupViews, because the toolbar uses
        // title and the first load uses folderPath.
        folderPath = getArguments().getString("folder_path");
        title = getArguments().getString("title");
        setupToolbar(view);
        setupViews(view);
    }

    private void setupViews(View view) {
        FrameLayout adContainer = view.findViewById(R.id.admob_banner);
        com.bsoft.core.BannerAdBuilder.create(requireContext(), adContainer)
            .setAdSize(com.google.android.gms.ads.AdSize.BANNER)
            .setAdUnitId(getString(R.string.banner_ad_id))
            .load();

        swipeRefresh = view.findViewById(R.id.swipe_refresh_layout);
        swipeRefresh.setColorSchemeResources(R.color.colorAccent);
        // Each pull starts another full reload, and loads run on the thread pool, so more than one
        // can be in flight at once.
        swipeRefresh.setOnRefreshListener(this::loadVideos);

        emptyView = view.findViewById(R.id.text_no_item);

        RecyclerView recyclerView = view.findViewById(R.id.rv_videos);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        
        videoList = new ArrayList<>();
        adapter = new VideoAdapter(getContext(), videoList);
        adapter.setActionListener(new VideoAdapter.VideoActionListener() {
            @Override
            public void onItemClick(int index) {
                // Any ongoing background playback is paused before the player activity starts, and
                // playing type 0 is saved in preferences.
                if (!PlaybackQueue.playbackStopped) {
                    PlaybackCommands.pause(getContext());
                }

                PrefsUtils.getPreferences(getContext()).edit()
                    .putInt("pref_playing_type", 0).apply();

                // An index outside the list makes the tap do nothing beyond the pause and the
                // preference write.
                if (index < videoList.size() && index >= 0) {
                    VideoItem video = videoList.get(index);
                    // History ids are stored comma-terminated, so the id is passed with its
                    // trailing comma; for example, id 42 is passed as "42,".
                    saveHistory(video.getId() + ",");

                    Intent intent = new Intent(requireActivity(), VPlayerActivity.class);
                    intent.putExtra("video_name", video.getName());
                    intent.putExtra("video_path", video.getPath());
                    requireActivity().startActivity(intent);
                }
            }

            @Override
            public void onMoreClick(int index) {
                // Remembered here because the dialog's callbacks carry no index.
                selectedIndex = index;
                VideoActionDialog.newInstance(FolderVideosFragment.this)
                    .show(requireActivity().getSupportFragmentManager(), null);
            }
        });
        
        recyclerView.setAdapter(adapter);
        // The spinner stays on until VideoLoadTask.onPostExecute turns it off.
        swipeRefresh.setRefreshing(true);
        loadVideos();
    }

    // Moves the id to the front of the history and keeps at most 20 entries
    private void saveHistory(String id) {
        SharedPreferences prefs = PrefsUtils.getPreferences(requireContext());
        String currentHistory = prefs.getString("pref_list_history_video", "");
        
        // With history "3,7,9," and id "7,", the padded form ",3,7,9," contains ",7,", which is
        // cut out to leave "3,9,", and the id goes in front to give "7,3,9,". The leading comma
        // lets the first entry match and stops "17," from matching "7,". An id that is not present
        // is simply prepended, and an empty history keeps only the id.
        if (!"".equals(currentHistory)) {
            String newEntry = id;
            String paddedHistory = "," + currentHistory;
            id = paddedHistory.contains("," + id) ? paddedHistory.replace("," + id, ",").substring(1) : currentHistory;
            id = newEntry + id;
        }

        // split drops the trailing empty entry, so "7,3,9," gives three items; when there are more
        // than 20, only the first 20 (the most recent) are rebuilt, each with its trailing comma.
        String[] items = id.split(",");
        if (items.length > 20) {
            String trimmedHistory = "";
            for (int i = 0; i < 20; i++) {
                trimmedHistory += items[i] + ",";
            }
            id = trimmedHistory;
        }

        prefs.edit().putString("pref_list_history_video", id).apply();
    }

    private void loadVideos() {
        // Each call creates a new task, because an AsyncTask instance can run only once.
        new VideoLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void setupToolbar(View view) {
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setTitle(title);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setNavigationOnClickListener(this::onBackClick);
        toolbar.inflateMenu(R.menu.menu_list_video);

        MenuItem searchItem = toolbar.getMenu().findItem(R.id.action_search);
        searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        // Both a submit and every text change filter the list, so the results follow the text as
        // it is typed.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                filterVideos(query);
                return true;
            }
            
            @Override
            public boolean onQueryTextChange(String newText) {
                filterVideos(newText);
                return true;
            }
        });
    }

    private void onBackClick(View view) {
        // Back first collapses an open search; only when the search is already iconified does it
        // pop this fragment off the back stack.
        if (!closeSearch()) {
            requireActivity().getSupportFragmentManager().popBackStack();
        }
    }

    private void filterVideos(String query) {
        // After filtering, the adapter's item count decides whether the list or the empty-state
        // text is shown.
        adapter.filter(query);
        if (adapter.getItemCount() > 0) {
            swipeRefresh.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        } else {
            swipeRefresh.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        searchView.clearFocus();
    }

    @Override
    public void onDetail() {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext(), R.style.AppCompatAlertDialogStyle);
        builder.setTitle(R.string.action_details);
        
        // Reads videoList at selectedIndex, so the dialog shows the name, formatted duration and
        // full path of the row chosen in onMoreClick.
        VideoItem video = videoList.get(selectedIndex);
        String message = getString(R.string.title) + ": " + video.getName() + "\n";
        message += getString(R.string.duration) + ": " + PrefsUtils.formatDuration(video.getDuration()) + "\n";
        message += getString(R.string.path) + ": " + video.getPath();
        
        builder.setMessage(message);
        builder.setPositiveButton(R.string.dialog_btn_ok, null);
        builder.show();
    }

    @Override
    public void onShare() {
        VideoItem video = videoList.get(selectedIndex);
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setType("video/*");
        // The stream is sent as the Uri that FileUriUtils returns, and the read grant lets the
        // receiving app open it.
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        shareIntent.putExtra(Intent.EXTRA_STREAM, FileUriUtils.getFileUri(getContext(), new File(video.getPath())));
        startActivity(Intent.createChooser(shareIntent, getString(R.string.share_to)));
    }

    @Override
    public void onRename() {
        String currentName = videoList.get(selectedIndex).getName();
        // The extension is hidden in the edit box, so "clip.mp4" is offered as "clip"; a name
        // whose only dot is at position 0, such as ".mp4", is shown whole.
        int dotIndex = currentName.lastIndexOf(".");
        if (dotIndex > 0) {
            currentName = currentName.substring(0, dotIndex);
        }

        DialogHelper.showEditDialogWithText(getContext(), getString(R.string.rename), currentName, 
            getString(R.string.msg_video_title_empty), this::applyRename);
    }

    private void applyRename(String newName) {
        // Input is trimmed, and a blank result only shows a toast without touching the file.
        String trimmedName = newName.trim();
        if (TextUtils.isEmpty(trimmedName)) {
            ToastUtils.showToast(getActivity(), R.string.msg_video_title_empty, Toast.LENGTH_SHORT);
        } else {
            renameVideo(trimmedName);
        }
    }

    private void renameVideo(String newName) {
        VideoItem video = videoList.get(selectedIndex);
        String currentPath = video.getPath();
        // The old extension and folder are kept. Renaming "/s/clip.mp4" to "new" gives
        // "/s/new.mp4"; a file name with no extension (or a leading dot only) keeps none.
        String extension = currentPath.lastIndexOf(".") > currentPath.lastIndexOf("/") + 1
                ? currentPath.substring(currentPath.lastIndexOf(".")) : "";
        String parentPath = currentPath.substring(0, currentPath.lastIndexOf("/"));
        String newPath = parentPath + "/" + newName + extension;

        // Clashes are checked case-insensitively against the paths in videoList only, so an
        // existing "/s/New.mp4" blocks a rename to "/s/new.mp4".
        for (VideoItem item : videoList) {
            if (newPath.equalsIgnoreCase(item.getPath())) {
                ToastUtils.showToast(getActivity(), R.string.msg_file_path_exist, Toast.LENGTH_SHORT);
                return;
            }
        }

        File oldFile = new File(currentPath);
        File newFile = new File(newPath);
        
        // On success the item, the MediaStore entry and the adapter row are updated in that order;
        // on failure nothing changes except the toast.
        if (oldFile.renameTo(newFile)) {
            video.setName(newName + extension);
            video.setPath(newPath);
            MediaStoreUtils.updateVideo(requireContext(), video.getName(), video.getPath(), video.getId());
            adapter.setVideo(selectedIndex, video);
            adapter.notifyDataSetChanged();

            SharedPreferences prefs = PrefsUtils.getPreferences(requireContext());
            // If the renamed file is the one saved for play-last, its stored path and title follow
            // the rename, and the stored title gets the new name without its extension.
            if (currentPath.equals(prefs.getString("last_video_path", ""))) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("last_video_path", newPath);
                editor.putString("last_video_title", newName);
                editor.apply();
            }
            ToastUtils.showToast(getActivity(), R.string.rename_video_success, Toast.LENGTH_SHORT);
        } else {
            ToastUtils.showToast(getActivity(), R.string.rename_video_fail, Toast.LENGTH_SHORT);
        }
    }

    @Override
    public void onDelete() {
        new AlertDialog.Builder(requireActivity(), R.style.AppCompatAlertDialogStyle)
            .setTitle(R.string.delete)
            .setMessage(R.string.msg_confirm_delete_video)
            .setPositiveButton(R.string.dialog_btn_ok, this::deleteVideo)
            .setNegativeButton(R.string.dialog_btn_cancel, null)
            .show();
    }

    /**
     * A file that no longer exists counts as deleted, so only the MediaStore entry is removed; a
     * failed delete of an existing file stops here after its toast.
     */
    private void deleteVideo(DialogInterface dialog, int which) {
        VideoItem video = videoList.get(selectedIndex);
        File videoFile = new File(video.getPath());
        boolean fileDeleted = true;
        
        if (videoFile.exists() && !videoFile.delete()) {
            ToastUtils.showToast(getContext(), getString(R.string.msg_delete_video_failed), Toast.LENGTH_SHORT);
            fileDeleted = false;
        }

        if (fileDeleted) {
            // The list row is dropped only when MediaStore reports more than zero rows removed.
            if (MediaStoreUtils.deleteVideo(getContext(), video.getId()) > 0L) {
                adapter.remove(video);
                adapter.notifyItemRemoved(selectedIndex);
                
                SharedPreferences prefs = PrefsUtils.getPreferences(requireContext());
                // Deleting the video saved for play-last turns play_last_video off, so the tabs
                // screen stops offering its play-last button.
                if (video.getPath().equals(prefs.getString("last_video_path", ""))) {
                    prefs.edit().putBoolean("play_last_video", false).apply();
                }
                
                ToastUtils.showToast(getContext(), getString(R.string.msg_delete_video_success), Toast.LENGTH_SHORT);
            } else {
                ToastUtils.showToast(getContext(), getString(R.string.msg_delete_video_failed), Toast.LENGTH_SHORT);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Returns true if it collapsed an open search and false if the search was already iconified;
     * onBackClick uses this to decide whether to leave.
     */
    public boolean closeSearch() {
        if (searchView.isIconified()) {
            return false;
        }
        searchView.onActionViewCollapsed();
        return true;
    }

    @SuppressLint("StaticFieldLeak")
    private class VideoLoadTask extends AsyncTask<Void, Void, List<VideoItem>> {
        @Override
        protected List<VideoItem> doInBackground(Void... params) {
            return MediaStoreUtils.getVideos(getContext(), folderPath);
        }

        @Override
        protected void onPostExecute(List<VideoItem> videos) {
            // videoList is rebuilt on every load, on the main thread, and the adapter is told at
            // the end.
            videoList.clear();
            // The adapter's full set starts empty as well, so a reload does not list a video twice.
            adapter.replaceAll(videoList);
            
            for (VideoItem video : videos) {
                // Keep only videos directly inside the folder, not in its subfolders
                String localPath = video.getPath().replace(folderPath + "/", "");
                if (!localPath.contains("/")) {
                    videoList.add(video);
                    adapter.addVideo(video);
                }
            }
            adapter.notifyDataSetChanged();
            // Ends the spinner started in setupViews or by a pull.
            swipeRefresh.setRefreshing(false);
        }
    }
}
