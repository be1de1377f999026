/*
 * Lists device videos, either all of them or the watch history chosen by list_type, and handles
 * playing, sharing, renaming and deleting them. LoadVideosTask picks the query by listType off the
 * main thread and swaps the result into videos and the adapter on the main thread;
 * swipe-to-refresh and several actions rerun it through loadVideos. A tap pauses other playback,
 * records the id in the history preference and starts VPlayerActivity. The per-row menu stores
 * selectedPosition for the VideoActionDialog callbacks. After a change, the fragment in
 * content_layout is told to refresh its other page, folders or play-last control, when it is a
 * VideoTabsFragment.
 */
package com.fenrafen.vidoz.player.xuye.fragment;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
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

public class VideoListFragment extends Fragment implements VideoActionDialog.VideoActionListener {

    /**
     * The list the row actions index by selectedPosition. It is refilled only in
     * LoadVideosTask.onPostExecute, together with the adapter's data.
     */
    private List<VideoItem> videos;
    private VideoAdapter adapter;
    private TextView emptyText;
    private SwipeRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    /**
     * Row of the last opened menu; every VideoActionDialog callback reads videos at this index.
     */
    private int selectedPosition;
    /**
     * Looked up once when the view is created, so the scroll listener talks to whichever fragment
     * held content_layout at that moment.
     */
    private Fragment contentFragment;
    /**
     * Kept in the arguments by newInstance; 0 is the default and the all-videos list, 2 is
     * history. Other values load the all-videos list.
     */
    private int listType = 0;

    public static VideoListFragment newInstance(int type) {
        VideoListFragment fragment = new VideoListFragment();
        Bundle args = new Bundle();
        args.putInt("list_type", type);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_all_video, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Read before the first load, since the load task, the tap handler and the scroll listener
        // all branch on it.
        listType = getArguments().getInt("list_type");

        emptyText = view.findViewById(R.id.text_no_item);
        // Type 2 is the history list
        if (listType == VideoTabsFragment.TAB_HISTORY) {
            emptyText.setText(R.string.msg_no_history);
        }

        refreshLayout = view.findViewById(R.id.swipe_refresh_layout);
        refreshLayout.setColorSchemeResources(R.color.colorAccent);
        // Pulling down reloads through the same task as the first load, which also stops the
        // spinner when it finishes.
        refreshLayout.setOnRefreshListener(this::loadVideos);

        contentFragment = requireActivity().getSupportFragmentManager().findFragmentById(R.id.content_layout);

        recyclerView = view.findViewById(R.id.rv_videos);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Only the all-videos tab clears the search focus when scrolling starts.
                if (listType == VideoTabsFragment.TAB_VIDEO && contentFragment instanceof VideoTabsFragment) {
                    ((VideoTabsFragment) contentFragment).clearSearchFocus();
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // When the play_last_video preference is on, the play-last control is hidden once
                // the last row is fully visible; for example, with 30 videos it stays visible
                // until row 29 is completely on screen.
                SharedPreferences prefs = PrefsUtils.getPreferences(requireContext());
                if (prefs.getBoolean("play_last_video", false) && contentFragment instanceof VideoTabsFragment) {
                    ((VideoTabsFragment) contentFragment).setPlayLastVisible(layoutManager.findLastCompletelyVisibleItemPosition() != videos.size() - 1);
                }
            }
        });
        videos = new ArrayList<>();
        adapter = new VideoAdapter(getContext(), videos);
        adapter.setActionListener(new VideoAdapter.VideoActionListener() {
            @Override
            public void onItemClick(int position) {
                // Playback is paused first unless PlaybackQueue already reports it paused, so it
                // stops before the video player opens.
                if (!PlaybackQueue.isPaused) {
                    PlaybackCommands.pause(getContext());
                }
                PrefsUtils.getPreferences(getContext()).edit().putInt("pref_playing_type", 0).apply();
                // The bounds check skips positions that no longer exist in videos.
                if (position < videos.size() && position >= 0) {
                    VideoItem video = videos.get(position);
                    // The id is saved with a trailing comma, the separator format that saveHistory
                    // works with.
                    saveHistory(video.getId() + ",");
                    if (listType == VideoTabsFragment.TAB_HISTORY) {
                        // Refresh history list
                        loadVideos();
                    } else {
                        // Refresh the other page
                        Fragment fragment = requireActivity().getSupportFragmentManager().findFragmentById(R.id.content_layout);
                        if (fragment instanceof VideoTabsFragment) {
                            ((VideoTabsFragment) fragment).refreshOtherPage(listType);
                        }
                    }

                    // The player receives only the name and path, not the id.
                    Intent intent = new Intent(getActivity(), VPlayerActivity.class);
                    intent.putExtra("video_name", video.getName());
                    intent.putExtra("video_path", video.getPath());
                    requireActivity().startActivity(intent);
                }
            }

            @Override
            public void onMoreClick(int position) {
                selectedPosition = position;
                VideoActionDialog dialog = VideoActionDialog.newInstance(VideoListFragment.this);
                dialog.show(requireActivity().getSupportFragmentManager(), null);
            }
        });
        recyclerView.setAdapter(adapter);

        refreshLayout.setRefreshing(true);
        loadVideos();
    }

    /**
     * The history is a comma-separated id list, newest first, with a comma after each id. The new
     * id goes to the front and its old copy is removed. For example, with "5,2,12," and "2,", the
     * wrapped ",5,2,12," becomes ",5,12," and the result is "2,5,12,".
     */
    private void saveHistory(String itemId) {
        SharedPreferences prefs = PrefsUtils.getPreferences(requireContext());
        String oldHistory = prefs.getString("pref_list_history_video", "");
        String newHistory = itemId;
        if (!"".equals(oldHistory)) {
            // Match whole ids only, so that "2," is not found inside "12,"
            String wrappedHistory = "," + oldHistory;
            if (wrappedHistory.contains("," + itemId)) {
                wrappedHistory = wrappedHistory.replace("," + itemId, ",");
            }
            newHistory += wrappedHistory.substring(1);
        }

        // split drops the trailing empty piece, so "2,5,12," gives three ids. Past 20, only the
        // first 20 (the newest) are kept and rewritten with trailing commas.
        String[] videoIds = newHistory.split(",");
        if (videoIds.length > 20) {
            // Keep at most 20 items in the history, dropping the oldest ones
            newHistory = "";
            for (int i = 0; i < 20; i++) {
                newHistory += videoIds[i] + ",";
            }
        }
        prefs.edit().putString("pref_list_history_video", newHistory).apply();
    }

    /**
     * The query runs on the thread pool, and the results are applied in onPostExecute on the main
     * thread.
     */
    public void loadVideos() {
        new LoadVideosTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Visibility follows the adapter's count after filtering: any match shows the list scrolled to
     * the top, and no match hides the refresh layout and shows the empty text.
     */
    public void updateList(String query) {
        adapter.filter(query);
        if (adapter.getItemCount() > 0) {
            refreshLayout.setVisibility(View.VISIBLE);
            recyclerView.scrollToPosition(0);
            emptyText.setVisibility(View.GONE);
        } else {
            refreshLayout.setVisibility(View.GONE);
            emptyText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDetail() {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext(), R.style.AppCompatAlertDialogStyle);
        builder.setTitle(R.string.action_details);

        VideoItem video = videos.get(selectedPosition);
        // The message has three lines: title, formatted duration and path.
        String message = getString(R.string.title) + ": " + video.getName() + "\n"
                + getString(R.string.duration) + ": " +
                PrefsUtils.formatDuration(video.getDuration()) + "\n"
                + getString(R.string.path) + ": " + video.getPath();
        builder.setMessage(message);

        builder.setPositiveButton(R.string.dialog_btn_ok, null);
        builder.show();
    }

    @Override
    public void onShare() {
        VideoItem video = videos.get(selectedPosition);

        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("video/*");
        // The read grant lets the receiving app open the URI that FileUriUtils builds for the
        // file.
        sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Uri fileUri = FileUriUtils.getFileUri(getContext(), new File(video.getPath()));
        sendIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
        startActivity(Intent.createChooser(sendIntent, getString(R.string.share_to)));
    }

    @Override
    public void onRename() {
        String name = videos.get(selectedPosition).getName();
        // Remove the extension if found
        int index = name.lastIndexOf(".");
        // Only the last extension is stripped for editing; for example, "clip.mp4" shows "clip". A
        // leading dot, as in ".hidden", stays part of the name because index 0 fails the check.
        if (index > 0) {
            name = name.substring(0, index);
        }

        DialogHelper.showEditDialogWithText(getContext(), getString(R.string.rename), name,
                getString(R.string.msg_video_title_empty), new DialogHelper.TextInputCallback() {
                    @Override
                    public void onOkClick(String newName) {
                        // The name is trimmed, so a name of only spaces counts as empty.
                        newName = newName.trim();
                        if (TextUtils.isEmpty(newName)) {
                            ToastUtils.showToast(getActivity(), R.string.msg_video_title_empty, Toast.LENGTH_SHORT);
                        } else {
                            renameVideo(newName);
                        }
                    }

                });
    }

    private void renameVideo(String newName) {
        VideoItem video = videos.get(selectedPosition);

        // Check whether the new name has been used
        String path = video.getPath();
        // The extension keeps its dot and the folder is kept. With path /movies/clip.mp4 and new
        // name "trip", newPath is /movies/trip.mp4; a file name with no extension keeps none.
        String extension = path.lastIndexOf(".") > path.lastIndexOf("/") + 1
                ? path.substring(path.lastIndexOf(".")) : "";
        String newPath = path.substring(0, path.lastIndexOf("/")) + "/" + newName + extension;
        // The clash check compares the new path with the paths of the loaded videos, ignoring
        // case.
        for (VideoItem item : videos) {
            if (newPath.equalsIgnoreCase(item.getPath())) {
                ToastUtils.showToast(getActivity(), R.string.msg_file_path_exist, Toast.LENGTH_SHORT);
                return;
            }
        }

        // Rename the video in the device
        if (new File(path).renameTo(new File(newPath))) {
            // The item, media store entry and adapter are updated only after the file move
            // succeeds. The stored name keeps the extension, for example "trip.mp4".
            video.setName(newName + extension);
            video.setPath(newPath);
            MediaStoreUtils.updateVideo(requireContext(), video.getName(),
                    video.getPath(), video.getId());

            // Update the adapter
            adapter.setVideo(selectedPosition, video);
            adapter.notifyDataSetChanged();

            // Update the last video info stored in preferences manually
            SharedPreferences prefs = PrefsUtils.getPreferences(requireContext());
            // The last-played entry follows the file only if it pointed at the old path, and its
            // title is stored without the extension.
            if (path.equals(prefs.getString("last_video_path", ""))) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("last_video_path", newPath);
                editor.putString("last_video_title", newName);
                editor.apply();
            }

            // Refresh other page
            Fragment fragment = requireActivity().getSupportFragmentManager().findFragmentById(R.id.content_layout);
            if (fragment instanceof VideoTabsFragment) {
                ((VideoTabsFragment) fragment).refreshOtherPage(listType);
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
                .setPositiveButton(R.string.dialog_btn_ok, (dialog, which) -> deleteVideo(dialog, which))
                .setNegativeButton(R.string.dialog_btn_cancel, null)
                .show();
    }

    private void deleteVideo(DialogInterface dialog, int which) {
        VideoItem video = videos.get(selectedPosition);

        // A file that no longer exists still counts as deleted, so its media store row is removed
        // anyway; only a failed delete of an existing file stops here.
        boolean deleteFile = true;
        File file = new File(video.getPath());
        if (file.exists()) {
            if (!file.delete()) {
                ToastUtils.showToast(getContext(), getString(R.string.msg_delete_video_failed), Toast.LENGTH_SHORT);
                deleteFile = false;
            }
        }

        if (deleteFile) {
            // Delete the video in the database
            long deleteResult = MediaStoreUtils.deleteVideo(getContext(), video.getId());
            // A positive count means the media store row was removed; only then do the adapter,
            // the tabs and the preferences change.
            if (deleteResult > 0L) {
                // Delete succeeded, remove the video from the adapter
                adapter.remove(video);
                adapter.notifyItemRemoved(selectedPosition);

                Fragment f = requireActivity().getSupportFragmentManager().findFragmentById(R.id.content_layout);
                boolean isTabsFragment = f instanceof VideoTabsFragment;
                if (isTabsFragment) {
                    VideoTabsFragment fragment = ((VideoTabsFragment) f);
                    // The tabs fragment reloads its folders and its other page, so those views
                    // also drop the deleted video.
                    fragment.refreshFolders();
                    fragment.refreshOtherPage(listType);
                }

                SharedPreferences prefs = PrefsUtils.getPreferences(requireContext());
                // If the deleted file was the last one played, the play-last control is hidden and
                // its preference is switched off.
                if (video.getPath().equals(prefs.getString("last_video_path", ""))) {
                    if (isTabsFragment) {
                        ((VideoTabsFragment) f).hidePlayLast();
                    }
                    prefs.edit().putBoolean("play_last_video", false).apply();
                }

                ToastUtils.showToast(getContext(), getString(R.string.msg_delete_video_success), Toast.LENGTH_SHORT);
            } else {
                ToastUtils.showToast(getContext(), getString(R.string.msg_delete_video_failed), Toast.LENGTH_SHORT);
            }
        }
    }

    /**
     * This is an inner, non-static task, so it reads listType, videos and the views of this
     * fragment directly.
     */
    @SuppressLint("StaticFieldLeak")
    private class LoadVideosTask extends AsyncTask<Void, Void, List<VideoItem>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The empty text is hidden while loading and shown again in onPostExecute only if
            // nothing came back.
            emptyText.setVisibility(View.GONE);
        }

        @Override
        protected List<VideoItem> doInBackground(Void... params) {
            List<VideoItem> videoList;
            // The query follows listType: type 2 reads the history, and every other value reads
            // all videos.
            if (listType == VideoTabsFragment.TAB_HISTORY) {
                videoList = MediaStoreUtils.getHistoryVideos(getContext());
            } else {
                videoList = MediaStoreUtils.getAllVideos(getContext());
            }
            return videoList;
        }

        @Override
        protected void onPostExecute(List<VideoItem> videoList) {
            // The shown list changes on the main thread, together with the adapter's notice.
            videos.clear();
            videos.addAll(videoList);
            adapter.replaceAll(videoList);
            adapter.notifyDataSetChanged();
            // The empty text returns only when the list is empty, but the refresh spinner stops
            // either way.
            if (videos.isEmpty()) {
                emptyText.setVisibility(View.VISIBLE);
            }
            refreshLayout.setRefreshing(false);
        }
    }
}
