/*
 * Shows the shared playback queue as a list, plays a tapped entry, and carries out the per-song
 * menu actions: delete, rename, share, details, ringtone, ringtone cut and playlist add. The
 * adapter is given PlaybackQueue.queue itself, so rows map one to one to queue positions, and any
 * queue edit shows after a notify call. A row's option button stores its index in selectedIndex
 * before the menu opens, and every callback then reads songs.get(selectedIndex). A tap writes
 * isPaused, currentIndex and currentSongId into PlaybackQueue before PlaybackCommands.play, and
 * records the old and new rows for notifyCurrentSongChanged. Several paths cast the host activity
 * to MainActivity.
 */
package com.fenrafen.vidoz.player.xuye.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.music.ringdroid.RingdroidEditActivity;
import com.fenrafen.vidoz.player.xuye.R;
import com.fenrafen.vidoz.player.xuye.adapter.SongAdapter;
import com.fenrafen.vidoz.player.xuye.activity.MainActivity;
import com.fenrafen.vidoz.player.xuye.playback.PlaybackCommands;
import com.fenrafen.vidoz.player.xuye.model.Song;
import com.fenrafen.vidoz.player.xuye.f.DialogHelper;
import com.fenrafen.vidoz.player.xuye.f.Logger;
import com.fenrafen.vidoz.player.xuye.f.MediaLibrary;
import com.fenrafen.vidoz.player.xuye.f.PlaybackQueue;
import com.fenrafen.vidoz.player.xuye.f.PrefsUtils;
import com.fenrafen.vidoz.player.xuye.f.ToastUtils;

import java.io.File;
import java.util.List;

/**
 * Lists the playback queue itself and acts on the per-song menu and the playlist picker. All menu
 * callbacks work on songs.get(selectedIndex).
 */
public class QueueFragment extends Fragment implements PlaylistPickerDialog.PlaylistPickerListener, SongMenuDialog.SongMenuListener {
    /**
     * Null until setupSongList runs, so highlightPlayingSong must only be called once the view
     * exists.
     */
    private List<Song> songs;
    /**
     * Null until onViewCreated, which is why the two notify methods check it and may be called
     * earlier.
     */
    private SongAdapter songAdapter;

    // index of the song whose option menu was opened
    private int selectedIndex = 0;

    /**
     * -1 means no position is recorded. playSong sets both values so notifyCurrentSongChanged can
     * redraw just the old and new rows.
     */
    private int playingPosition = -1;
    private int lastSelectedPosition = -1;

    /**
     * No arguments are needed because all the data comes from the shared PlaybackQueue state.
     */
    public static QueueFragment newInstance() {
        return new QueueFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_list_musics_trans, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setupSongList(view);
        setupAdView(view);
    }

    private void setupSongList(View rootView) {
        // This is the same list object as PlaybackQueue.queue. Removals made through the queue in
        // deleteSongFile show up here after a notify.
        songs = PlaybackQueue.queue;
        // Row taps go to playSong and option-button taps go to showSongOptions, both with the
        // adapter position.
        songAdapter = new SongAdapter(getContext(), songs, this::playSong);
        songAdapter.setItemActionListener(this::showSongOptions);

        RecyclerView rvSongs = rootView.findViewById(R.id.rv_list_songs);
        rvSongs.setLayoutManager(new LinearLayoutManager(getActivity()));
        rvSongs.setAdapter(songAdapter);
    }

    private void showSongOptions(int index) {
        // Out-of-range positions are ignored and leave selectedIndex at its previous value.
        if (index < 0 || index >= songs.size()) {
            return;
        }
        // Set before the dialog opens because every menu callback reads it.
        selectedIndex = index;
        Song song = songs.get(selectedIndex);
        // This fragment is passed as the listener, so the menu choice comes back to the callbacks
        // below; SongsFragment passes false where this passes true.
        SongMenuDialog fragment = SongMenuDialog.newInstance(song.getTitle(), true, this);
        // Shown on the activity's manager with no tag, and never looked up again here.
        fragment.show(requireActivity().getSupportFragmentManager(), null);
    }

    private void setupAdView(View rootView) {
        AdView adView = rootView.findViewById(R.id.adView);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);

                // A failed load collapses the ad view so it takes no space.
                adView.setVisibility(View.GONE);
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();

                adView.setVisibility(View.VISIBLE);
            }
        });
        adView.loadAd(new AdRequest.Builder().build());
    }

    private void confirmDelete(Song song) {
        // The playing song is matched by id and cannot be deleted.
        if (PlaybackQueue.currentSongId == song.getId()) {
            // The toast is the only effect in this case: no confirm dialog opens.
            ToastUtils.showToast(getActivity(), R.string.msg_delete_playing_song, Toast.LENGTH_SHORT);
            return;
        }
        // The delete runs only from the dialog's confirm action, so cancelling leaves the file and
        // the queue untouched.
        DialogHelper.showConfirmCancelDialog(getActivity(),
                getString(R.string.delete),
                getString(R.string.msg_confirm_delete_song),
                () -> deleteSong(song));
    }

    private void deleteSong(Song song) {
        deleteSongFile(song);
    }

    private void deleteSongFile(Song song) {
        // A missing file still has its stored record removed, and the failure message is shown.
        // When delete() returns false, nothing is changed and no message appears.
        File file = new File(song.getPath());
        if (file.exists()) {
            if (file.delete()) {
                // The stored record is removed only after the file is gone.
                PrefsUtils.removeSongRecord(requireContext(), song.getId());

                // update PlaybackQueue.currentIndex and queue
                for (int i = 0; i < PlaybackQueue.queue.size(); i++) {
                    if (song.getId() == PlaybackQueue.queue.get(i).getId()) {
                        // Integer.valueOf selects remove(Object), which drops the value, not the
                        // element at that index. With a queue of 5, the entry 4 is removed before
                        // the song, leaving indexes 0 to 3 for the 4 remaining songs.
                        PlaybackQueue.shuffleOrder.remove(Integer.valueOf(PlaybackQueue.queue.size() - 1));
                        PlaybackQueue.queue.remove(song);
                        // A removed entry before the current one shifts the current index down by
                        // one, so it still points at the same song.
                        if (i < PlaybackQueue.currentIndex) {
                            PlaybackQueue.currentIndex--;
                        }
                        break;
                    }
                }
                ((MainActivity) requireActivity()).updateSong(song, true);
                // Full refresh, because the adapter's list is the queue that just changed.
                songAdapter.notifyDataSetChanged();
                ToastUtils.showToast(getActivity(), R.string.msg_delete_song_success, Toast.LENGTH_LONG);
            }
        } else {
            PrefsUtils.removeSongRecord(requireContext(), song.getId());
            ToastUtils.showToast(getActivity(), R.string.msg_delete_song_failed, Toast.LENGTH_LONG);
        }
    }

    private void renameSong(final Song song) {
        DialogHelper.showEditDialogWithText(getActivity(),
                getString(R.string.rename),
                song.getTitle(), getString(R.string.msg_song_title_empty),
                new DialogHelper.TextInputCallback() {
                    @Override
                    public void onOkClick(String inputTitle) {
                        String oldFilePath = song.getPath();
                        // The extension keeps its dot: "/m/a.b.mp3" with input "X" becomes
                        // "/m/X.mp3". A file name with no extension keeps none.
                        String extension = oldFilePath.lastIndexOf(".") > oldFilePath.lastIndexOf("/") + 1
                                ? oldFilePath.substring(oldFilePath.lastIndexOf(".")) : "";
                        // The new file stays in the old directory, and only the name part is
                        // replaced by the input.
                        String newFilePath = oldFilePath.substring(0, oldFilePath.lastIndexOf("/")) + "/" + inputTitle + extension;
                        File oldFile = new File(oldFilePath);
                        File newFile = new File(newFilePath);
                        // An existing file is never overwritten.
                        if (newFile.exists()) {
                            ToastUtils.showToast(getContext(), getString(R.string.msg_file_name_exist), Toast.LENGTH_SHORT);
                        } else {
                            // renameTo reports failure by returning false rather than throwing,
                            // and the outer else turns that into the failure toast.
                            if (oldFile.renameTo(newFile)) {

                                // update ui for result
                                song.setTitle(inputTitle);
                                song.setPath(newFilePath);
                                // selectedIndex is the row the menu was opened for, which holds
                                // this song as long as the list has not changed since.
                                songAdapter.notifyItemChanged(selectedIndex);

                                // The queue is updated only when the stored record was updated as
                                // well.
                                if (PrefsUtils.updateSongRecord(getActivity(), song)) {
                                    // update queue
                                    for (int i = 0; i < PlaybackQueue.queue.size(); i++) {
                                        // Songs are matched by id, and only the first match is
                                        // replaced and reported to the activity.
                                        if (song.getId() == PlaybackQueue.queue.get(i).getId()) {
                                            PlaybackQueue.queue.set(i, song);
                                            ((MainActivity) requireActivity()).updateSong(song, false);
                                            break;
                                        }
                                    }
                                    ToastUtils.showToast(getActivity(), R.string.msg_rename_success, Toast.LENGTH_LONG);
                                } else {
                                    // The file already has its new name at this point, and only
                                    // the stored record update failed.
                                    ToastUtils.showToast(getActivity(), R.string.msg_rename_failed, Toast.LENGTH_LONG);
                                }
                            } else {
                                ToastUtils.showToast(getActivity(), R.string.msg_rename_failed, Toast.LENGTH_LONG);
                            }
                        }
                    }
                });
    }

    /**
     * A full redraw is used for any change to the queue's contents, and a call made before the
     * view exists is ignored.
     */
    public void notifySongsChanged() {
        if (songAdapter != null) {
            Logger.logError("xxxx " + " notifySongChanged");
            songAdapter.notifyDataSetChanged();
        }
    }

    public void notifyCurrentSongChanged() {
        if (songAdapter != null) {
            // After a tap, only the previous playing row and the newly selected row are redrawn,
            // and the marker is cleared. Otherwise every row is redrawn.
            if (playingPosition >= 0) {
                Logger.logError("xxxx " + " notifySongChanged2 aaaaaaa");
                songAdapter.notifyItemChanged(playingPosition);
                songAdapter.notifyItemChanged(lastSelectedPosition);
                // Clearing the marker means the next call without a fresh tap takes the
                // full-redraw branch.
                playingPosition = -1;
            } else {
                Logger.logError("xxxx " + " notifySongChanged2");
                songAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * notifyCurrentSong receives the row of the first song whose id matches the playing id.
     */
    public void highlightPlayingSong() {
        for (int i = 0; i < songs.size(); i++) {
            // Matches by id. If the playing song is not in the list, nothing happens.
            if (songs.get(i).getId() == PlaybackQueue.currentSongId) {
                songAdapter.notifyCurrentSong(i);
                break;
            }
        }
    }

    private void playSong(int position) {
        if (!PlaybackQueue.queue.isEmpty() && (position < 0 || position > (PlaybackQueue.queue.size()))) {
            return;
        }

        // Tapping the song that is already current resumes it when paused and never restarts it.
        if (songs.get(position).getId() == PlaybackQueue.currentSongId) {
            if (PlaybackQueue.isPaused) {
                PlaybackCommands.play(getActivity());
            }
            return;
        }

        // Records where the song playing before this tap sits, so its row can be redrawn later.
        int index = 0;
        if (!songs.isEmpty()) {
            for (Song s : songs) {
                if (PlaybackQueue.currentSongId == s.getId()) {
                    playingPosition = index;
                    break;
                } else {
                    index++;
                }
            }
        }

        lastSelectedPosition = position;

        // The paused flag is cleared before play is sent, so the shared state reads as playing.
        PlaybackQueue.isPaused = false;
        // Index and id are taken from the same tapped position, so they refer to the same entry.
        PlaybackQueue.currentIndex = position;
        PlaybackQueue.currentSongId = songs.get(position).getId();
        PlaybackCommands.play(getActivity());
    }

    @Override
    public void onAddToQueue() {

    }

    @Override
    public void onAddToPlaylist() {
        // The song id is captured now, and the picker hands it back to onPlaylistSelected or
        // onAddToExistingPlaylist.
        PlaylistPickerDialog dialog =
                PlaylistPickerDialog.newInstance(songs.get(selectedIndex).getId(), this);
        dialog.show(requireActivity().getSupportFragmentManager(), null);
    }

    @Override
    public void onSetAsRingtone() {
        // Below API 23, WRITE_SETTINGS is granted at install. From API 23, canWrite must be
        // checked and the user sent to the system screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(getActivity())) {
                AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity(), R.style.AppCompatAlertDialogStyle)
                        .setTitle(R.string.title_need_permissions)
                        .setMessage(R.string.dialog_need_write_setting_permission_msg);
                builder.setPositiveButton(R.string.goto_settings, (dialog, which) -> requestWriteSettingsPermission(dialog, which));
                builder.setNegativeButton(android.R.string.cancel, null);
                builder.show();
            } else {
                PrefsUtils.setAsRingtone(requireContext(), songs.get(selectedIndex));
            }
        } else {
            PrefsUtils.setAsRingtone(requireContext(), songs.get(selectedIndex));
        }
    }

    private void requestWriteSettingsPermission(DialogInterface dialog, int which) {
        // check method onActivityResult for handle result
        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS,
                Uri.parse("package:" + requireActivity().getPackageName()));
        // Request code 33 is matched in onActivityResult.
        startActivityForResult(intent, 33);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code is ignored, and permission is read again through canWrite. selectedIndex
        // is rechecked because the list may have changed meanwhile.
        if (requestCode == 33 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Settings.System.canWrite(getActivity())) {
                if (selectedIndex >= 0 && selectedIndex < songs.size()) {
                    PrefsUtils.setAsRingtone(requireContext(), songs.get(selectedIndex));
                }
            } else {
                Toast.makeText(getActivity(), getResources().getString(R.string.write_settings_permission_denied), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onPlayNext() {

    }

    @Override
    public void onSend() {
        // Shares by file path, so after a successful rename the new path is sent.
        PrefsUtils.shareFile(getActivity(), songs.get(selectedIndex).getPath());
    }

    @Override
    public void onDetails() {
        // The details dialog has no callback and only lists artist, album and path, one per line.
        final Song song = songs.get(selectedIndex);
        DialogHelper.showConfirmDialog(getActivity(),
                song.getTitle(),
                getString(R.string.artist) + ": " + song.getArtist() + "\n" +
                        getString(R.string.album) + ": " + song.getAlbum() + "\n" +
                        getString(R.string.path) + ": " + song.getPath(),
                null);
    }

    @Override
    public void onRename() {
        renameSong(songs.get(selectedIndex));
    }

    @Override
    public void onDelete() {
        confirmDelete(songs.get(selectedIndex));
    }

    @Override
    public void onCut() {
        // Playback is paused before the editor opens.
        if (!PlaybackQueue.isPaused) {
            // The paused flag is read first, so a song that is already paused is not paused again.
            PlaybackCommands.pause(getActivity());
        }

        String path = songs.get(selectedIndex).getPath();
        try {
            Intent intent = new Intent(getActivity(), RingdroidEditActivity.class);
            intent.setAction(Intent.ACTION_EDIT);
            intent.putExtra("was_get_content_intent", false);
            // The editor receives the song by its file path under the file_name key.
            intent.putExtra("file_name", path);
            // Code 32 is not handled in onActivityResult, so returning from the editor triggers
            // nothing here.
            startActivityForResult(intent, 32);
        } catch (Exception e) {
            // A failure to open the editor is only logged, and playback stays paused if it was
            // paused above.
            e.printStackTrace();
            Log.e("Ringdroid", "Couldn't start editor");
        }
    }

    @Override
    public void onAddToExistingPlaylist(long playlistId, String playlistName, long songId) {
        // An existing playlist is overwritten only after the user confirms.
        DialogHelper.showConfirmCancelDialog(getActivity(),
                getString(R.string.playlist_exist),
                getString(R.string.msg_overwrite),
                () -> replacePlaylist(playlistId, playlistName, songId));
    }

    private void replacePlaylist(long playlistId, String playlistName, long songId) {
        // Clearing first leaves the playlist holding only what addToPlaylist adds.
        MediaLibrary.clearPlaylist(getActivity(), playlistId);
        MediaLibrary.addToPlaylist(getActivity(), playlistName, songId);
        ((MainActivity) requireActivity()).refreshPlaylists();
    }

    @Override
    public void onPlaylistSelected(String playlistName, long songId) {
        // Unlike replacePlaylist, nothing is cleared first, so the song is added to whatever the
        // playlist already holds.
        MediaLibrary.addToPlaylist(getActivity(), playlistName, songId);
        ((MainActivity) requireActivity()).refreshPlaylists();
    }
}
