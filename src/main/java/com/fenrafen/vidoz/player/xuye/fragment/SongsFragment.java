/*
 * Loads one song list (all songs, favorites, history, a playlist, an artist, an album or a folder)
 * on a background task, shows it, and turns taps into playback through the shared PlaybackQueue.
 * The list kind and its id or path come from the arguments. LoadSongsTask picks the MediaLibrary
 * query from listType and sets sourceType, which later tells whether the queue already comes from
 * this list. Tapping a new song copies the whole list into the queue in PrepareSongTask and then
 * plays it. The song menu stores selectedPosition, and its callbacks edit the file, the queue and
 * its shuffle order, or playlists, relying on a MainActivity host for dialogs, ads, the player
 * panel and song info.
 */
package com.fenrafen.vidoz.player.xuye.fragment;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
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
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.music.ringdroid.RingdroidEditActivity;
import com.fenrafen.vidoz.player.xuye.R;
import com.fenrafen.vidoz.player.xuye.activity.MainActivity;
import com.fenrafen.vidoz.player.xuye.adapter.SongAdapter;
import com.fenrafen.vidoz.player.xuye.model.Song;
import com.fenrafen.vidoz.player.xuye.playback.PlaybackCommands;
import com.fenrafen.vidoz.player.xuye.f.DialogHelper;
import com.fenrafen.vidoz.player.xuye.f.Logger;
import com.fenrafen.vidoz.player.xuye.f.MediaLibrary;
import com.fenrafen.vidoz.player.xuye.f.PlaybackQueue;
import com.fenrafen.vidoz.player.xuye.f.PrefsUtils;
import com.fenrafen.vidoz.player.xuye.f.ToastUtils;
import com.fenrafen.vidoz.player.xuye.view.LoadingDialog;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Acts as its own toolbar menu listener, handling search, history clearing and the four sort
 * choices.
 */
public class SongsFragment extends Fragment
    implements Toolbar.OnMenuItemClickListener, PlaylistPickerDialog.PlaylistPickerListener,
        SongMenuDialog.SongMenuListener {

  /**
   * Selection clauses for the songs of an artist or an album
   */
  public static final String ARTIST_ID_CLAUSE = "artist_id = ";

  public static final String ALBUM_ID_CLAUSE = "album_id = ";

  /**
   * Argument key of the list type
   */
  public static final String LIST_TYPE_KEY = "music_list";

  /**
   * Shown when the list has no song
   */
  private View emptyView;

  private RecyclerView songRecycler;
  private SongAdapter songAdapter;
  /**
   * Created empty in initViews and refilled in place by LoadSongsTask, so the adapter always holds
   * the same list object.
   */
  private List<Song> songs;

  /**
   * loading view
   */
  private View loadingView;

  /**
   * Title for this screen
   */
  private String title;

  /**
   * Playlist Id or Artist Id or Album Id
   */
  private long songListId;

  /**
   * Reference activity action
   */
  private MainActivity mainActivity = null;

  /**
   * Shared preferences of the app
   */
  private SharedPreferences prefs;

  /**
   * List type (Song, Favorite, History, Playlist, Artist, Album).
   */
  public int listType = 0;

  /**
   * Tung ung ve source type
   */
  private int sourceType = 0;

  /**
   * vi tri dang click
   */
  private int selectedPosition = 0;

  /**
   * Directory path of a folder list
   */
  private String folderPath = null;

  /**
   * Construct Song list fragment with list type, list name and playlist id/artist id/album id
   *
   * @param listType: Song, Favorite, History, Playlist
   * @param title: Name of song list
   * @param songListId: Playlist Id or Artist Id or Album Id
   */
  public static SongsFragment newInstance(int listType, String title, long songListId) {
    // No folder path is stored, so folderPath reads as null in onCreate.
    SongsFragment fragment = new SongsFragment();
    Bundle bundle = new Bundle();
    bundle.putInt(LIST_TYPE_KEY, listType);
    bundle.putString("title", title);
    // These keys must match the ones read in onCreate.
    bundle.putLong("song_list_id", songListId);
    fragment.setArguments(bundle);
    return fragment;
  }

  /**
   * Construct Song list fragment with list type, list name and playlist id/artist id/album id and
   * directory path
   *
   * @param listType: Song, Favorite, History, Playlist
   * @param title: Name of song list
   * @param songListId: Playlist Id or Artist Id or Album Id
   * @param folderPath: Path of directory
   */
  public static SongsFragment newInstanceWithFolder(
      int listType, String title, long songListId, String folderPath) {
    // The only factory that sets folder_path, which list type 8 needs for its path query.
    SongsFragment fragment = new SongsFragment();
    Bundle bundle = new Bundle();
    bundle.putInt(LIST_TYPE_KEY, listType);
    bundle.putString("title", title);
    bundle.putLong("song_list_id", songListId);
    bundle.putString("folder_path", folderPath);
    fragment.setArguments(bundle);
    return fragment;
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    // If the host is not a MainActivity, mainActivity stays null.
    if (getActivity() instanceof MainActivity) {
      this.mainActivity = (MainActivity) getActivity();
    }
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Without arguments every field keeps its default, so listType 0 loads all songs.
    if (getArguments() != null) {
      title = getArguments().getString("title");
      songListId = getArguments().getLong("song_list_id");
      listType = getArguments().getInt(LIST_TYPE_KEY);
      folderPath = getArguments().getString("folder_path");
    }

    // Kept in a field for the later writes in playAllShuffled, playSongAt and the menu actions.
    prefs = PrefsUtils.getPreferences(getActivity());
    // This reads the saved shuffle flag into the shared queue state each time the fragment is
    // created. playAllShuffled writes the same key.
    PlaybackQueue.shuffle = prefs.getBoolean("pref_shuffle", false);
  }

  @Nullable
  @Override
  public View onCreateView(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_list_musics, container, false);
  }

  @Override
  public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    initViews(view);
  }

  /**
   * Returns the title from the arguments, or null when none was given.
   */
  public String getTitle() {
    return title;
  }

  /** Load music list in background thread. */
  public void loadSongs() {
    // This runs on the thread pool, not on AsyncTask's default serial executor, so it does not
    // wait behind other tasks.
    new LoadSongsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }

  /** Update the changed song */
  public void updateSong(Song song) {
    // Songs are matched by id, and only the first match is replaced.
    for (int i = 0; i < songs.size(); i++) {
      if (song.getId() == songs.get(i).getId()) {
        songs.set(i, song);
        songAdapter.notifyItemChanged(i);
        break;
      }
    }
  }

  /** cap nhap lai danh sach khi song bi xoa */
  public void removeSong(Song song) {
    // List.remove(Object) goes by equals, so a Song that is not equal to the stored object leaves
    // the list unchanged.
    songs.remove(song);
    // A full redraw is used because the removed row's index is not known here.
    songAdapter.notifyDataSetChanged();
  }

  /** Update the current playing song */
  public void refreshPlayingSong() {
    // If the playing song is not in this list, the whole list is redrawn, which clears any old
    // highlight.
    for (int i = 0; i < songs.size(); i++) {
      if (songs.get(i).getId() == PlaybackQueue.currentSongId) {
        songAdapter.notifyCurrentSong(i);
        return;
      }
    }

    songAdapter.notifyDataSetChanged();
  }

  /** Update the current playing song */
  public void highlightPlayingSong() {
    // Unlike refreshPlayingSong, this does nothing when the playing song is not in this list.
    for (int i = 0; i < songs.size(); i++) {
      if (songs.get(i).getId() == PlaybackQueue.currentSongId) {
        songAdapter.notifyCurrentSong(i);
        return;
      }
    }
  }

  /** Sort song list according current settings. */
  public void sortSongs() {
    // Reads the sort keys from the same preferences that saveSortOrder writes.
    SharedPreferences prefs = PrefsUtils.getPreferences(getActivity());
    // Song.sortBy and Song.sortOrder are static and are read during the sort, so they must be set
    // before Collections.sort runs.
    Song.sortBy = prefs.getInt("pref_sort_by", 0);
    Song.sortOrder = prefs.getInt("pref_sort_order", 0);

    // Sorts in place through Song's natural order, so the adapter sees the reordered list after
    // the redraw.
    Collections.sort(songs);
    songAdapter.notifyDataSetChanged();
  }

  protected void initViews(View view) {
    emptyView = view.findViewById(R.id.text_no_item);
    songRecycler = view.findViewById(R.id.rv_list_songs);

    songs = new ArrayList<>();
    // The adapter holds this same list, so every change to songs must be followed by a notify
    // call.
    songAdapter = new SongAdapter(getContext(), songs, this::playSongAt);
    songAdapter.setItemActionListener((position) -> showSongMenu(position));

    songRecycler.setLayoutManager(new LinearLayoutManager(getActivity()));
    songRecycler.setAdapter(songAdapter);

    loadingView = view.findViewById(R.id.loading_layout);

    // The load starts only after loadingView and emptyView are found, because LoadSongsTask
    // changes their visibility.
    loadSongs();
  }

  /**
   * Show popup menu for a song.
   *
   * @param position: position in list.
   */
  private void showSongMenu(int position) {
    // Set before the dialog shows, because every menu callback reads songs.get(selectedPosition).
    selectedPosition = position;
    SongMenuDialog menuDialog =
        SongMenuDialog.newInstance(songs.get(position).getTitle(), false, this);
    // This fragment is the dialog's listener, so its choice comes back to the callbacks below.
    menuDialog.show(mainActivity.getSupportFragmentManager(), null);
  }

  /** Confirm deleting this song */
  private void confirmDelete(final Song song) {
    // The song now playing cannot be deleted. The user only gets a message and no dialog is shown.
    if (PlaybackQueue.currentSongId == song.getId()) {
      ToastUtils.showToast(getActivity(), R.string.msg_delete_playing_song, Toast.LENGTH_SHORT);
    } else {
      DialogHelper.showConfirmCancelDialog(
          getActivity(),
          getString(R.string.delete),
          getString(R.string.msg_confirm_delete_song),
          () -> deleteSong(song));
    }
  }

  /** Delete the song */
  private void deleteSong(Song song) {
    deleteSongFile(song);
  }

  private void deleteSongFile(Song song) {
    // Only a file that exists and is deleted changes the records, queue and list. The other two
    // branches just report failure.
    File audioFile = new File(song.getPath());
    if (audioFile.exists()) {
      if (audioFile.delete()) {
        PrefsUtils.removeSongRecord(requireContext(), song.getId());

        for (int i = 0; i < PlaybackQueue.queue.size(); i++) {
          // Songs are matched by id, and only the first match is taken out. Integer.valueOf below
          // makes shuffleOrder drop the value size - 1 rather than the entry at that position:
          // with 6 songs, 5 goes, leaving indexes 0 to 4 for the 5 songs left.
          if (song.getId() == PlaybackQueue.queue.get(i).getId()) {

            // The queue and its position are adjusted before updateSongInfo, so playback restarts
            // from the updated state.
            PlaybackQueue.shuffleOrder.remove(
                Integer.valueOf(PlaybackQueue.queue.size() - 1));
            PlaybackQueue.queue.remove(song);

            // Removing an entry that sits before the current one shifts it down by one, so
            // PlaybackQueue.currentIndex follows it.
            if (i < PlaybackQueue.currentIndex) {
              PlaybackQueue.currentIndex--;
            }
            break;
          }
        }
        // Asks the activity to refresh its song info from the queue that was just changed.
        mainActivity.updateSongInfo();

        // This list is separate from the queue, so it is edited on its own. remove goes by equals.
        songs.remove(song);
        songAdapter.notifyDataSetChanged();

        // The list view stays visible but empty, and only the empty message is turned on.
        if (songs.isEmpty()) {
          emptyView.setVisibility(View.VISIBLE);
        }

        ToastUtils.showToast(requireContext(), R.string.msg_delete_song_success, Toast.LENGTH_LONG);

        // The song count of a detail screen in the activity's content container is lowered to
        // match, and any other fragment there is left alone.
        Fragment fragment =
            mainActivity.getSupportFragmentManager().findFragmentById(R.id.content_layout);
        if (fragment instanceof BaseDetailFragment) {
          ((BaseDetailFragment) fragment).setSongCount(songs.size());
        }
      } else {
        // A delete that returns false changes nothing but the user is still told.
        ToastUtils.showToast(getActivity(), R.string.msg_delete_song_failed, Toast.LENGTH_LONG);
      }
    } else {
      // A missing file still has its stored record removed, but the user is told the delete
      // failed.
      PrefsUtils.removeSongRecord(requireContext(), song.getId());
      ToastUtils.showToast(getActivity(), R.string.msg_delete_song_failed, Toast.LENGTH_LONG);
    }
  }

  /** Thong bao neu muon sua ten */
  private void showRenameDialog(final Song song) {
    // The rename runs only from the dialog's OK with the entered text, and the empty-title message
    // is handed to the dialog.
    DialogHelper.showEditDialogWithText(
        getActivity(),
        getString(R.string.rename),
        song.getTitle(),
        getString(R.string.msg_song_title_empty),
        (newName) -> renameFile(song, newName));
  }

  /** Rename the file */
  private void renameFile(Song song, String newName) {
    String filePath = song.getPath();
    String oldPath = "";
    String newPath = "";
    File oldFile;
    File newFile;

    // The extension is taken from the last dot of the file name and includes the dot; a file name
    // with none keeps none. Renaming "/music/a.mp3" to "b" gives "/music/b.mp3".
    String extension = filePath.lastIndexOf(".") > filePath.lastIndexOf("/") + 1
        ? filePath.substring(filePath.lastIndexOf(".")) : "";

    oldPath = filePath;
    int lastSlashPos = oldPath.lastIndexOf("/");

    // Only the name changes, and the file stays in the same directory.
    newPath = oldPath.substring(0, lastSlashPos) + "/" + newName + extension;

    oldFile = new File(oldPath);
    newFile = new File(newPath);

    // An existing file is never overwritten. The rename is refused and the user is told.
    if (newFile.exists()) {
      ToastUtils.showToast(getContext(), getString(R.string.msg_file_name_exist), Toast.LENGTH_SHORT);
    } else {
      // The title, path and stored record change only after the file itself was renamed. The queue
      // copy is replaced only when the record update also succeeded.
      if (oldFile.renameTo(newFile)) {
        song.setTitle(newName);
        song.setPath(newPath);
        // selectedPosition still points at this song's row as long as the list has not changed
        // since the menu opened.
        songAdapter.notifyItemChanged(selectedPosition);

        if (PrefsUtils.updateSongRecord(getActivity(), song)) {
          for (int i = 0; i < PlaybackQueue.queue.size(); i++) {
            if (song.getId() == PlaybackQueue.queue.get(i).getId()) {
              PlaybackQueue.queue.set(i, song);
              // Songs are matched by id, and only the first match is replaced before the activity
              // refreshes.
              mainActivity.updateSongInfo();
              break;
            }
          }

          ToastUtils.showToast(
              getActivity(), R.string.msg_rename_success, Toast.LENGTH_LONG);
        } else {
          // The file is already renamed here, and only the stored record update failed.
          ToastUtils.showToast(
              getActivity(), R.string.msg_rename_failed, Toast.LENGTH_LONG);
        }
      } else {
        ToastUtils.showToast(getActivity(), R.string.msg_rename_failed, Toast.LENGTH_LONG);
      }
    }
  }

  /** Play all song list in shuffle mode. */
  public void playAllShuffled() {
    // With an empty list neither the queue nor the shuffle preference changes.
    if (songs.isEmpty()) {
      ToastUtils.showToast(getActivity(), getString(R.string.no_have_song), Toast.LENGTH_SHORT);
      return;
    }

    // Shuffle is forced on and saved. The shuffle order is cleared so it is built fresh for the
    // new queue.
    PlaybackQueue.shuffle = true;
    prefs.edit().putBoolean("pref_shuffle", true).apply();
    PlaybackQueue.queue.clear();
    PlaybackQueue.queue.addAll(songs);
    PlaybackQueue.shuffleOrder.clear();
    PlaybackQueue.songType = sourceType;
    // The queue is fully filled before this call, which receives only the list id.
    PlaybackCommands.playSongList(getActivity(), songListId);
    if (mainActivity != null) {
      // The player panel is expanded only when the host is a MainActivity.
      mainActivity.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
    }
  }

  /**
   * Play clicked song. If playing song is the same with clicked song, show Music Player. Restart
   * playing song when select is in a list selection.
   *
   * @param position: index of clicked song.
   */
  private void playSongAt(int position) {
    // Collapse the play panel when music player is running
    if (MainActivity.isActive) {
      // While the static isActive flag is set, a full-screen ad is requested and the flag cleared,
      // so this happens at most once each time the flag is set.
      if (mainActivity != null) {
        mainActivity.showFullAd();
      }

      MainActivity.isActive = false;
    }

    // The panel is collapsed before this bounds check, so an invalid position still collapses it.
    if (position >= songs.size() || position < 0) {
      return;
    }

    // The clicked song is the current song
    if (songs.get(position).getId() == PlaybackQueue.currentSongId) {
      // Rebuild the queue when it comes from another list
      if (PlaybackQueue.isPlaylistMode) {
        // The queue is rebuilt only when it came from another source type or list, or holds a
        // single song. Otherwise the current song is just played again in the queue it already
        // has.
        if (PlaybackQueue.songType != sourceType
            || songListId != PlaybackQueue.songListId
            || PlaybackQueue.queue.size() == 1) {
          // The whole list replaces the queue, and the index and id below come from the same
          // tapped position.
          PlaybackQueue.queue.clear();
          PlaybackQueue.queue.addAll(songs);
          PlaybackQueue.songListId = songListId;
          PlaybackQueue.currentIndex = position;
          PlaybackQueue.currentSongId = songs.get(position).getId();
          PlaybackQueue.songType = sourceType;
          PlaybackQueue.shuffleOrder.clear();
          // After the shuffle is rebuilt, the clicked position is removed from it so the song now
          // playing is not picked again.
          PlaybackQueue.rebuildShuffle();
          // With a tap on row 3, the value 3 leaves the shuffle order, wherever it sat.
          PlaybackQueue.shuffleOrder.remove(Integer.valueOf(position));
          mainActivity.updateSongInfo();

          // These repeat the values written above and add folderPath, so all four saved keys come
          // from one consistent state.
          PlaybackQueue.songListId = songListId;
          PlaybackQueue.folderPath = folderPath;
          PlaybackQueue.songType = sourceType;
          // apply updates the four values in memory at once and writes them to disk in the
          // background.
          SharedPreferences.Editor editor = prefs.edit();
          editor.putLong("song_list_id", PlaybackQueue.songListId);
          editor.putString("path_folder", PlaybackQueue.folderPath);
          editor.putInt("song_pos", PlaybackQueue.currentIndex);
          editor.putInt("song_type", PlaybackQueue.songType);
          editor.apply();
        }

        // In playlist mode the current song is played again whether or not the queue was rebuilt.
        PlaybackCommands.play(getActivity());
      }
    } else {
      // Prepare the queue for another song in background
      new PrepareSongTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, position);
    }
  }

  /**
   * Returns true for every handled item and false for any other item, so the toolbar can pass
   * those on.
   */
  @Override
  public boolean onMenuItemClick(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.action_search:
        // Search is added on top rather than replacing, so this list stays underneath and back
        // returns to it.
        mainActivity
            .getSupportFragmentManager()
            .beginTransaction()
            .add(R.id.content_layout, SearchFragment.newInstance())
            .addToBackStack(null)
            .commit();
        break;
      case R.id.action_delete:
        // An empty history string means there is no history, so no confirm dialog is shown.
        if (prefs.getString("pref_list_history", "").equals("")) {
          ToastUtils.showToast(requireContext(), R.string.msg_no_history, Toast.LENGTH_SHORT);
        } else {
          confirmClearHistory();
        }
        break;
      // The first argument picks the sort key (0 by name, 1 by time) and the second the direction
      // (0 ascending, 1 descending).
      case R.id.menu_sort_by_az:
        saveSortOrder(0, 0);
        break;
      case R.id.menu_sort_by_za:
        saveSortOrder(0, 1);
        break;
      case R.id.menu_sort_order_time_asc:
        saveSortOrder(1, 0);
        break;
      case R.id.menu_sort_order_time_desc:
        saveSortOrder(1, 1);
        break;
      default:
        return false;
    }

    return true;
  }

  private void saveSortOrder(int sortBy, int sortOrder) {
    // SharedPreferences.apply updates the in-memory values at once, so sortSongs reads the new
    // values even though the disk write is deferred.
    prefs.edit().putInt("pref_sort_by", sortBy).apply();
    prefs.edit().putInt("pref_sort_order", sortOrder).apply();
    sortSongs();
  }

  /** Confirm delete history */
  private void confirmClearHistory() {
    // clearHistory runs only from the confirm action.
    DialogHelper.showConfirmCancelDialog(
        getActivity(),
        getString(R.string.delete_history),
        getString(R.string.msg_confirm_delete_history),
        this::clearHistory);
  }

  /** Clear history */
  private void clearHistory() {
    // The empty string is the no-history value that onMenuItemClick checks for.
    prefs.edit().putString("pref_list_history", "").apply();

    // Reloads so a history list shows its now empty state.
    loadSongs();

    ToastUtils.showToast(getActivity(), R.string.msg_delete_history_success, Toast.LENGTH_SHORT);
  }

  @Override
  public void onPlayNext() {
    // selectedPosition was set by showSongMenu when the menu opened.
    Song selectedSong = songs.get(selectedPosition);

    // The current song cannot be placed after itself, so only a toast is shown.
    if (selectedSong.getId() == PlaybackQueue.currentSongId) {
      ToastUtils.showToast(getActivity(), R.string.msg_not_add_play_next, Toast.LENGTH_SHORT);
      return;
    }

    // Any earlier copy of the song is taken out first, so the queue keeps one entry per id. If
    // that copy sat before the current song, currentIndex drops by one to keep pointing at the
    // same song.
    for (int i = 0; i < PlaybackQueue.queue.size(); i++) {
      if (PlaybackQueue.queue.get(i).getId() == selectedSong.getId()) {
        if (i < PlaybackQueue.currentIndex) {
          PlaybackQueue.currentIndex--;
        }

        // The queue is about to shrink by one, so the entry holding its last index is dropped from
        // the shuffle order.
        PlaybackQueue.shuffleOrder.remove(
            Integer.valueOf(PlaybackQueue.queue.size() - 1));
        PlaybackQueue.queue.remove(i);
      }
    }

    // The selected song is inserted right after the current one, at currentIndex + 1. Any later
    // queue entry moves up one index, so the shuffle order is shifted to match. With currentIndex
    // 2, the song goes in at 3, and shuffle entries 3 and 5 become 4 and 6.
    PlaybackQueue.queue.add(PlaybackQueue.currentIndex + 1, selectedSong);
    for (int i = 0; i < PlaybackQueue.shuffleOrder.size(); i++) {
      Integer pos = PlaybackQueue.shuffleOrder.get(i);
      if (pos > PlaybackQueue.currentIndex) {
        PlaybackQueue.shuffleOrder.set(i, pos + 1);
      }
    }

    // The new index is put at the front of the shuffle order, so it is also the next song when
    // shuffle is on.
    PlaybackQueue.shuffleOrder.add(0, PlaybackQueue.currentIndex + 1);
    mainActivity.updateSongInfo();

    // The check after this toast calls showFullAd only when the current millisecond count is even,
    // so on about every other call.
    ToastUtils.showToast(getActivity(), R.string.msg_play_next, Toast.LENGTH_SHORT);

    // Collapse the play panel
    if (System.currentTimeMillis() % 2 == 0) {
      ((MainActivity) requireActivity()).showFullAd();
    }
  }

  @Override
  public void onAddToQueue() {
    Song selectedSong = songs.get(selectedPosition);
    // The current song cannot be queued again, and neither can a song already in the queue.
    if (selectedSong.getId() == PlaybackQueue.currentSongId) {
      ToastUtils.showToast(getActivity(), R.string.msg_not_add_play_next, Toast.LENGTH_SHORT);
      return;
    }

    for (int i = 0; i < PlaybackQueue.queue.size(); i++) {
      if (PlaybackQueue.queue.get(i).getId() == selectedSong.getId()) {
        ToastUtils.showToast(getActivity(), R.string.msg_song_in_queue, Toast.LENGTH_SHORT);
        return;
      }
    }

    // Appending at the end leaves currentIndex and the existing shuffle entries unchanged. With 4
    // songs queued, the new song gets index 4, and 4 is appended to the shuffle order.
    PlaybackQueue.queue.add(selectedSong);
    // The appended song gets the last queue index, and that index goes at the end of the shuffle
    // order.
    PlaybackQueue.shuffleOrder.add(PlaybackQueue.queue.size() - 1);

    mainActivity.updateSongInfo();

    ToastUtils.showToast(getActivity(), R.string.msg_add_to_queue, Toast.LENGTH_SHORT);

    // Collapse the play panel
    if (System.currentTimeMillis() % 2 == 0) {
      ((MainActivity) requireActivity()).showFullAd();
    }
  }

  @Override
  public void onAddToPlaylist() {
    // The song id goes to the picker, which hands it back to onPlaylistSelected or
    // onAddToExistingPlaylist.
    Song selectedSong = songs.get(selectedPosition);

    PlaylistPickerDialog playlistDialog =
        PlaylistPickerDialog.newInstance(selectedSong.getId(), this);
    playlistDialog.show(mainActivity.getSupportFragmentManager(), null);
  }

  @Override
  public void onSetAsRingtone() {
    // From API 23, setting a ringtone needs the write-settings grant. Without it the user is sent
    // to the system settings screen.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      if (!Settings.System.canWrite(getActivity())) {
        AlertDialog.Builder builder =
            new AlertDialog.Builder(requireActivity(), R.style.AppCompatAlertDialogStyle);
        builder
            .setTitle(R.string.title_need_permissions)
            .setMessage(R.string.dialog_need_write_setting_permission_msg)
            .setPositiveButton(R.string.goto_settings, (dlg, which) -> openWriteSettings(dlg, which))
            .setNegativeButton(android.R.string.cancel, null)
            .show();
        // The ringtone is then set in onActivityResult, and only if the grant was given.
        return;
      }
    }

    // Reached below API 23, or from API 23 once the app may write settings.
    PrefsUtils.setAsRingtone(requireContext(), songs.get(selectedPosition));
  }

  private void openWriteSettings(DialogInterface dlg, int which) {
    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
    intent.setData(Uri.parse("package:" + requireActivity().getPackageName()));
    // Request code 33 must match the check in onActivityResult.
    startActivityForResult(intent, 33);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Request code 32, from the editor in onCut, has no branch here and does nothing.
    if (requestCode == 33) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        if (Settings.System.canWrite(getActivity())) {
          // The list may have changed while the settings screen was open, so the index is checked
          // again before use.
          if (selectedPosition >= 0 && selectedPosition < songs.size()) {
            PrefsUtils.setAsRingtone(requireContext(), songs.get(selectedPosition));
          }
        } else {
          Toast.makeText(
                  getActivity(),
                  getResources().getString(R.string.write_settings_permission_denied),
                  Toast.LENGTH_SHORT)
              .show();
        }
      }
    }
  }

  @Override
  public void onSend() {
    Song selectedSong = songs.get(selectedPosition);
    // Shares by the song's stored path.
    PrefsUtils.shareFile(getActivity(), selectedSong.getPath());
  }

  @Override
  public void onDetails() {
    Song selectedSong = songs.get(selectedPosition);
    // The dialog has no callback and only lists artist, album and path, one per line.
    DialogHelper.showConfirmDialog(
        getActivity(),
        selectedSong.getTitle(),
        getString(R.string.artist)
            + ": "
            + selectedSong.getArtist()
            + "\n"
            + getString(R.string.album)
            + ": "
            + selectedSong.getAlbum()
            + "\n"
            + getString(R.string.path)
            + ": "
            + selectedSong.getPath(),
        null);
  }

  @Override
  public void onRename() {
    Song selectedSong = songs.get(selectedPosition);
    showRenameDialog(selectedSong);
  }

  @Override
  public void onDelete() {
    Song selectedSong = songs.get(selectedPosition);
    // The playing-song check and the confirm step both happen in confirmDelete.
    confirmDelete(selectedSong);
  }

  @Override
  public void onCut() {
    // Playback is paused only when not in playlist mode.
    if (!PlaybackQueue.isPlaylistMode) {
      PlaybackCommands.pause(getActivity());
    }

    String path = songs.get(selectedPosition).getPath();
    try {
      Intent intent = new Intent(getActivity(), RingdroidEditActivity.class);
      intent.setAction(Intent.ACTION_EDIT);
      intent.putExtra("file_name", path);
      // Request code 32 has no branch in onActivityResult, so the editor's result is not used
      // here.
      startActivityForResult(intent, 32);
      if (mainActivity != null) {
        // The ad is requested only after the editor intent was sent without an exception.
        mainActivity.showFullAd();
      }
    } catch (Exception e) {
      e.printStackTrace();
      // A failed start is only logged, and playback stays paused if it was paused above.
      Logger.logErrorWithTag("Ringdroid", "Couldn't start editor");
    }
  }

  @Override
  public void onAddToExistingPlaylist(
      final long playlistId, final String playlistName, long songId) {
    // Show overwrite dialog
    DialogHelper.showConfirmCancelDialog(
        getActivity(),
        getString(R.string.playlist_exist),
        getString(R.string.msg_overwrite),
        () -> replacePlaylist(playlistId, playlistName, songId));
  }

  private void replacePlaylist(long playlistId, String playlistName, long songId) {
    // The playlist is cleared before the song is added, so it ends up holding only this song.
    MediaLibrary.clearPlaylist(getActivity(), playlistId);
    MediaLibrary.addToPlaylist(getActivity(), playlistName, songId);
  }

  /**
   * The ad check runs only when addToPlaylist reports success.
   */
  @Override
  public void onPlaylistSelected(String playlistName, long songId) {
    // Add the song to the playlist
    if (MediaLibrary.addToPlaylist(getActivity(), playlistName, songId)) {
      // Collapse the play panel
      if (System.currentTimeMillis() % 2 == 0) {
        ((MainActivity) requireActivity()).showFullAd();
      }
    }
  }

  /**
   * Load music list in background thread.
   */
  @SuppressLint("StaticFieldLeak")
  private class LoadSongsTask extends AsyncTask<Void, Void, List<Song>> {

    /**
     * Runs on the UI thread before loading: it shows the spinner and hides both the list and the
     * empty message.
     */
    @Override
    protected void onPreExecute() {
      loadingView.setVisibility(View.VISIBLE);
      songRecycler.setVisibility(View.GONE);
      emptyView.setVisibility(View.GONE);
    }

    @Override
    protected List<Song> doInBackground(Void... params) {
      // Runs off the UI thread, so only the query happens here, and views are changed in
      // onPostExecute.
      return queryMusicList(params);
    }

    /**
     * Returns the MediaLibrary result unchanged, which may be null or empty, and showSongs handles
     * both cases.
     */
    protected List<Song> queryMusicList(Void[] params) {
      List<Song> songList;
      // sourceType is set here, on the background thread, from listType. It is compared with
      // PlaybackQueue.songType when a song is clicked. Any type not listed, 0 included, loads all
      // songs as type 7.
      switch (listType) {
        case 1:
          sourceType = 1;
          songList = MediaLibrary.loadFavorites(getContext());
          break;
        case 2:
          sourceType = 2;
          songList = MediaLibrary.loadHistory(getContext());
          break;
        case 3:
          sourceType = 3;
          songList = MediaLibrary.loadPlaylistSongs(getContext(), songListId);
          break;
        case 4:
          sourceType = 4;
          // This builds a selection such as "artist_id = 12" from the clause constant and the id.
          songList = MediaLibrary.loadSongs(getContext(), ARTIST_ID_CLAUSE + songListId);
          break;
        case 5:
          sourceType = 5;
          songList = MediaLibrary.loadSongs(getContext(), ALBUM_ID_CLAUSE + songListId);
          break;
        case 8:
          sourceType = 8;
          // A folder list queries by the path from newInstanceWithFolder, which is null when the
          // other factory was used.
          songList = MediaLibrary.loadSongsByPath(getContext(), folderPath);
          break;
        default:
          sourceType = 7;
          songList = MediaLibrary.loadSongs(getContext(), null);
          break;
      }

      return songList;
    }

    @Override
    protected void onPostExecute(List<Song> result) {
      showSongs(result);
    }

    protected void showSongs(List<Song> songList) {
      loadingView.setVisibility(View.GONE);

      // With no songs, only the empty view is shown. The list stays hidden, as set in
      // onPreExecute.
      if (songList == null || songList.isEmpty()) {
        emptyView.setVisibility(View.VISIBLE);
      } else {
        songRecycler.setVisibility(View.VISIBLE);
        // The existing list object is cleared and refilled, so the adapter keeps its reference.
        songs.clear();
        songs.addAll(songList);
        songAdapter.notifyDataSetChanged();
      }
    }
  }

  /**
   * Prepare the play queue in background, then start playback.
   */
  @SuppressLint("StaticFieldLeak")
  private class PrepareSongTask extends AsyncTask<Integer, Void, Void> {

    /**
     * The tapped row, kept for finishPreparing.
     */
    int position = 0;
    ProgressDialog progressDialog;

    @Override
    protected void onPreExecute() {
      // The loading dialog shows while the queue is rebuilt off the UI thread.
      progressDialog = LoadingDialog.show(getActivity(), "Prepare song...");
      progressDialog.show();
    }

    @Override
    protected Void doInBackground(Integer... param) {
      return prepareSong(param);
    }

    @Override
    protected void onPostExecute(Void result) {
      finishPreparing(result);
    }

    protected Void prepareSong(Integer... param) {
      // The position is stored on the task so onPostExecute can highlight the same row.
      position = param[0];
      // Runs on a background thread and rewrites the shared queue from songs, so songs must not
      // change until the task ends.
      PlaybackQueue.queue.clear();
      PlaybackQueue.queue.addAll(songs);
      PlaybackQueue.songListId = songListId;
      PlaybackQueue.folderPath = folderPath;
      // This turns off playlist mode. While it is off, clicking the current song again skips
      // playSongAt's playlist-mode branch and starts nothing.
      PlaybackQueue.isPlaylistMode = false; // Nghe 1 bai rieng le nen ko phai playlist
      // Index and id come from the same position, so they name the same queue entry.
      PlaybackQueue.currentIndex = position;
      PlaybackQueue.currentSongId = songs.get(position).getId();
      PlaybackQueue.songType = sourceType;
      return null;
    }

    protected void finishPreparing(Void result) {
      // The dialog is dismissed only while it is still showing.
      if (progressDialog.isShowing()) {
        progressDialog.dismiss();
      }

      // Highlights the tapped row before playback starts.
      songAdapter.notifyCurrentSong(position);

      // Play is sent on the UI thread, only after the queue has been fully rebuilt in the
      // background.
      PlaybackCommands.play(getActivity());
    }
  }
}
