/*
 * Lists the device's songs, filters them by title as the user types, and plays a tapped song as a
 * one-song queue before popping itself off the back stack. LoadSongsTask fills allSongs off the UI
 * thread and copies the result into visibleSongs, the list the adapter shows. The item action
 * opens SongMenuDialog and records the position in selectedIndex, and the menu callbacks read that
 * index later to find their song. Queue changes write straight into PlaybackQueue's static fields,
 * and MainActivity is then told to refresh.
 */
package com.fenrafen.vidoz.player.xuye.fragment;

import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.music.ringdroid.RingdroidEditActivity;
import com.fenrafen.vidoz.player.xuye.R;
import com.fenrafen.vidoz.player.xuye.adapter.SongAdapter;
import com.fenrafen.vidoz.player.xuye.activity.MainActivity;
import com.fenrafen.vidoz.player.xuye.playback.PlaybackCommands;
import com.fenrafen.vidoz.player.xuye.model.Song;
import com.fenrafen.vidoz.player.xuye.f.DialogHelper;
import com.fenrafen.vidoz.player.xuye.f.MediaLibrary;
import com.fenrafen.vidoz.player.xuye.f.PlaybackQueue;
import com.fenrafen.vidoz.player.xuye.f.PrefsUtils;
import com.fenrafen.vidoz.player.xuye.f.ToastUtils;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class SearchFragment extends Fragment implements PlaylistPickerDialog.PlaylistPickerListener,
        SongMenuDialog.SongMenuListener {
    private SearchView searchView;
    private View loadingLayout;
    private View noResultsText;
    private RecyclerView recyclerView;

    /**
     * Full result of the last load; filtering reads it but never changes it, so clearing the query
     * brings every song back.
     */
    private List<Song> allSongs;
    /**
     * This is the same list instance handed to SongAdapter, so it is always cleared and refilled
     * in place rather than reassigned, or the adapter would go on showing the old list.
     */
    private List<Song> visibleSongs;
    private SongAdapter songAdapter;

    /**
     * An index into visibleSongs as it stood when the menu opened; it is not updated when a later
     * filter changes that list.
     */
    private int selectedIndex;

    public static SearchFragment newInstance() {
        return new SearchFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_search, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        initToolbar(view);
        initViews(view);
        // Running on THREAD_POOL_EXECUTOR lets the load start at once instead of waiting behind
        // other AsyncTasks on the default serial executor.
        new LoadSongsTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void initToolbar(View view) {
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setNavigationOnClickListener(this::onToolbarBack);
    }

    private void onToolbarBack(View v) {
        closeSearch();
    }

    private void initViews(View view) {
        searchView = view.findViewById(R.id.search);
        // Expands the SearchView as soon as the screen appears, so the query field is open without
        // a tap.
        searchView.onActionViewExpanded();
        SearchManager searchManager = (SearchManager) requireActivity().getSystemService(Context.SEARCH_SERVICE);
        searchView.setSearchableInfo(searchManager.getSearchableInfo(requireActivity().getComponentName()));

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning true marks the submit as handled, so SearchView does not launch its
                // own search intent; filtering has already happened on each text change.
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                filterSongs(newText);
                return true;
            }
        });

        loadingLayout = view.findViewById(R.id.loading_layout);
        noResultsText = view.findViewById(R.id.text_no_item);
        recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Any scroll state change takes focus off the query field.
                searchView.clearFocus();
            }
        });

        allSongs = new ArrayList<>();
        visibleSongs = new ArrayList<>();
        // Both the tap callback and the item action listener receive adapter positions, which
        // index visibleSongs.
        songAdapter = new SongAdapter(getContext(), visibleSongs, this::playSong);
        songAdapter.setItemActionListener(this::showSongMenu);
        recyclerView.setAdapter(songAdapter);
    }

    private void showSongMenu(int position) {
        selectedIndex = position;

        Song  song = visibleSongs.get(position);

        SongMenuDialog.newInstance(song.getTitle(), false, true, this)
                .show(requireActivity().getSupportFragmentManager(), null);
    }

    /**
     * A blank or whitespace-only keyword restores every song; otherwise the title match is a
     * case-insensitive substring test, so "LOVE" matches "Lovely Day". With no matches the list is
     * hidden and noResultsText is shown; a blank query with nothing loaded leaves an empty visible
     * list.
     */
    private void filterSongs(String keyword) {
        visibleSongs.clear();
        if (keyword.trim().equals("")) {
            visibleSongs.addAll(allSongs);
            recyclerView.setVisibility(View.VISIBLE);
            noResultsText.setVisibility(View.GONE);
        } else {
            for (Song song : allSongs) {
                if (song.getTitle().toLowerCase().contains(
                        keyword.toLowerCase())) {
                    visibleSongs.add(song);
                }
            }
            if (visibleSongs.isEmpty()) {
                recyclerView.setVisibility(View.GONE);
                noResultsText.setVisibility(View.VISIBLE);
            } else {
                recyclerView.setVisibility(View.VISIBLE);
                noResultsText.setVisibility(View.GONE);
            }
        }
        songAdapter.notifyDataSetChanged();
    }

    private void playSong(int position) {
        // Rejects positions outside visibleSongs and shows a toast instead of touching the queue.
        if (position >= 0 && position < visibleSongs.size()) {
            PlaybackQueue.isPlaylistMode = false;
            // Any existing queue is replaced by exactly this one song, which is why currentIndex
            // is set to 0.
            PlaybackQueue.queue.clear();
            PlaybackQueue.queue.add(visibleSongs.get(position));
            PlaybackQueue.currentIndex = 0;
            PlaybackQueue.songType = 7;
            PlaybackQueue.songListId = -1;
            PlaybackQueue.currentSongId = visibleSongs.get(position).getId();
            songAdapter.notifyDataSetChanged();
            PlaybackCommands.play(getActivity());
            ((MainActivity) requireActivity()).setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
            closeSearch();
        } else {
            ToastUtils.showToast(getContext(), getString(R.string.cannot_play_song), Toast.LENGTH_SHORT);
        }
    }

    /**
     * Shared by the toolbar back button and playSong: it collapses the query field, then pops this
     * fragment off the back stack.
     */
    private void closeSearch() {
        searchView.onActionViewCollapsed();
        requireActivity().getSupportFragmentManager().popBackStack();
    }

    /**
     * Moves the song to play right after the current one. Trace: queue [A,B,C,D] with currentIndex
     * 2 (C), song B: B sits at 1, which is below 2, so currentIndex becomes 1 and the queue
     * becomes [A,C,D]. B is inserted at 2, giving [A,C,B,D], and shuffleOrder values above 1 move
     * up by one.
     */
    @Override
    public void onPlayNext() {
        Song  song = visibleSongs.get(selectedIndex);

        // The song already playing is refused, so it is never moved relative to itself.
        if (song.getId() == PlaybackQueue.currentSongId) {
            ToastUtils.showToast(getActivity(), R.string.msg_not_add_play_next, Toast.LENGTH_SHORT);
            return;
        }

        for (int i = 0; i < PlaybackQueue.queue.size(); i++) {
            if (PlaybackQueue.queue.get(i).getId() == song.getId()) {
                if (i < PlaybackQueue.currentIndex) {
                    PlaybackQueue.currentIndex--;
                }
                // The (Integer) cast selects List.remove(Object), so this removes the entry whose
                // value equals the last queue index rather than the element at that position.
                PlaybackQueue.shuffleOrder.remove((Integer) (PlaybackQueue.queue.size() - 1));
                PlaybackQueue.queue.remove(i);
            }
        }

        PlaybackQueue.queue.add(PlaybackQueue.currentIndex + 1, song);

        for (int i = 0; i < PlaybackQueue.shuffleOrder.size(); i++) {
            int queueIndex = PlaybackQueue.shuffleOrder.get(i);
            // Only slots after currentIndex move, because the insertion at currentIndex + 1 pushes
            // exactly those queue entries up by one.
            if (queueIndex > PlaybackQueue.currentIndex) {
                PlaybackQueue.shuffleOrder.set(i, queueIndex + 1);
            }
        }

        // The new slot goes first in PlaybackQueue.shuffleOrder, ahead of all the existing slots.
        PlaybackQueue.shuffleOrder.add(0, PlaybackQueue.currentIndex + 1);

        ((MainActivity) requireActivity()).updateSongInfo();
        ToastUtils.showToast(getActivity(), R.string.msg_play_next, Toast.LENGTH_SHORT);
    }

    /**
     * Appends the song to the end of the queue. It is refused when it is the current song or when
     * any queue entry already has the same id.
     */
    @Override
    public void onAddToQueue() {
        Song  song = visibleSongs.get(selectedIndex);

        if (song.getId() == PlaybackQueue.currentSongId) {
            ToastUtils.showToast(getActivity(), R.string.msg_not_add_play_next, Toast.LENGTH_SHORT);
            return;
        }

        for (int i = 0; i < PlaybackQueue.queue.size(); i++) {
            if (PlaybackQueue.queue.get(i).getId() == song.getId()) {
                ToastUtils.showToast(getActivity(), R.string.msg_song_in_queue, Toast.LENGTH_SHORT);
                return;
            }
        }

        PlaybackQueue.queue.add(song);
        // After the add, queue.size() - 1 is the new song's index; for example, a queue of 4 gives
        // index 4, which is recorded in shuffleOrder.
        PlaybackQueue.shuffleOrder.add(PlaybackQueue.queue.size() - 1);
        ((MainActivity) requireActivity()).updateSongInfo();
        ToastUtils.showToast(getActivity(), R.string.msg_add_to_queue, Toast.LENGTH_SHORT);
    }

    @Override
    public void onAddToPlaylist() {
        Song song = visibleSongs.get(selectedIndex);
        // The picker reports back through this fragment's PlaylistPickerListener methods,
        // onPlaylistSelected or onAddToExistingPlaylist.
        PlaylistPickerDialog.newInstance(song.getId(), this).show(
                requireActivity().getSupportFragmentManager(), null);
    }

    @Override
    public void onRename() {

    }

    /**
     * From API 23 (M), changing the ringtone needs the user-granted write-settings permission.
     * Without it, a dialog offers the system settings page, and the outcome returns to
     * onActivityResult under request code 33. Older versions set the ringtone directly.
     */
    @Override
    public void onSetAsRingtone() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(getActivity())) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(requireActivity(), R.style.AppCompatAlertDialogStyle);
                dialog.setTitle(R.string.title_need_permissions);
                dialog.setMessage(R.string.dialog_need_write_setting_permission_msg);
                dialog.setPositiveButton(R.string.goto_settings, this::openWriteSettings);
                dialog.setNegativeButton(android.R.string.cancel, null);
                dialog.show();
            } else {
                PrefsUtils.setAsRingtone(requireContext(), visibleSongs.get(selectedIndex));
            }
        } else {
            PrefsUtils.setAsRingtone(requireContext(), visibleSongs.get(selectedIndex));
        }
    }

    private void openWriteSettings(DialogInterface dialog, int which) {
        // The package: URI opens the write-settings page for this app only; request code 33 is
        // what onActivityResult matches on.
        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + requireActivity().getPackageName()));
        startActivityForResult(intent, 33);
    }

    @Override
    public void onSend() {
        Song song = visibleSongs.get(selectedIndex);
        PrefsUtils.shareFile(getActivity(), song.getPath());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode is not used; canWrite is asked again, and that answer decides between setting
        // the ringtone and showing a denial toast.
        if (requestCode == 33 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Settings.System.canWrite(getActivity())) {
                if (selectedIndex >= 0 && selectedIndex < allSongs.size()) {
                    PrefsUtils.setAsRingtone(requireContext(), visibleSongs.get(selectedIndex));
                }
            } else {
                Toast.makeText(getActivity(),
                        getResources().getString(R.string.write_settings_permission_denied),
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onDetails() {
        Song song = visibleSongs.get(selectedIndex);
        // The labels are fixed English text in the format string, not string resources.
        String message = String.format("Artist: %s\nAlbum: %s\nPath: %s",
                song.getArtist(), song.getAlbum(), song.getPath());
        DialogHelper.showConfirmDialog(getActivity(), song.getTitle(), message, null);
    }

    @Override
    public void onDelete() {
    }

    @Override
    public void onCut() {
        // Playback is paused first unless the queue is in playlist mode. The song path then goes
        // to RingdroidEditActivity under "file_name", and a failure to start it is only logged.
        if (!PlaybackQueue.isPlaylistMode) PlaybackCommands.pause(getActivity());

        String path = visibleSongs.get(selectedIndex).getPath();
        try {
            Intent intent = new Intent(getActivity(), RingdroidEditActivity.class);
            intent.setAction(Intent.ACTION_EDIT);
            intent.putExtra("was_get_content_intent", false);
            intent.putExtra("file_name", path);
            startActivityForResult(intent, 32);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("Ringdroid", "Couldn't start editor");
        }
    }


    @Override
    public void onAddToExistingPlaylist(final long playlistId,
                                        final String playlistName, final long songId) {
        // On confirmation the existing playlist is cleared first and then given this one song, so
        // "overwrite" replaces its whole contents; running the two calls the other way round would
        // wipe the song just added.
        DialogHelper.showConfirmCancelDialog(getActivity(), getString(R.string.playlist_exist), getString(R.string.msg_overwrite), new DialogHelper.ConfirmCallback() {

            @Override
            public void onOkClick() {
                MediaLibrary.clearPlaylist(getActivity(), playlistId);
                MediaLibrary.addToPlaylist(getActivity(), playlistName, songId);
            }
        });
    }


    @Override
    public void onPlaylistSelected(String playlistName, long songId) {
        MediaLibrary.addToPlaylist(getActivity(), playlistName, songId);
    }

    /**
     * Holds the fragment through a WeakReference so a pending load does not keep a destroyed
     * fragment alive. onPreExecute shows the spinner, doInBackground loads off the UI thread, and
     * onPostExecute hands the result to showSongs. Each of these checks that the fragment still
     * exists.
     */
    private static class LoadSongsTask extends AsyncTask<Void, Void, List<Song>> {

        WeakReference<SearchFragment> fragmentRef;

        LoadSongsTask(SearchFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected void onPreExecute() {
            if (fragmentRef.get() != null) {
                fragmentRef.get().showLoading();
            }
        }

        @Override
        protected List<Song> doInBackground(Void... voids) {
            // Read once: the fragment may be collected or detached while this runs.
            SearchFragment fragment = fragmentRef.get();
            Context context = fragment != null ? fragment.getContext() : null;
            if (context != null) {
                return MediaLibrary.loadSongs(context, null);
            }
            // Null when the fragment is gone or has no context; showSongs treats null the same as
            // an empty result.
            return null;
        }

        @Override
        protected void onPostExecute(List<Song> songs) {
            if (fragmentRef.get() != null) {
                fragmentRef.get().showSongs(songs);
            }
        }
    }

    /**
     * On null or empty results the list stays hidden from showLoading and noResultsText appears.
     * Otherwise both lists get the full result, which replaces any filter typed while loading was
     * in progress.
     */
    private void showSongs(List<Song> songs) {
        loadingLayout.setVisibility(View.GONE);
        if (songs == null || songs.isEmpty()) {
            noResultsText.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            allSongs.clear();
            allSongs.addAll(songs);
            visibleSongs.clear();
            visibleSongs.addAll(songs);
            songAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Called from onPreExecute, so only the loading layout is visible until showSongs runs.
     */
    private void showLoading() {
        loadingLayout.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
        noResultsText.setVisibility(View.GONE);
    }
}
