/*
 * Exercises the per-song menu, the playlist picker and search on a main screen that is started
 * fresh before every test, checking the queue, the shuffle order, files on external storage, the
 * media records and toasts. Every action goes through the same helpers: tap or menu presses a row
 * control, the song menu dialog's item is pressed, and answer fills and confirms whichever alert
 * comes next. Each press runs the looper with Host.idle, so the state the assertions read reflects
 * the finished action.
 */
package com.fenrafen.vidoz.player.xuye;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.fenrafen.vidoz.player.xuye.activity.MainActivity;
import com.fenrafen.vidoz.player.xuye.f.MediaLibrary;
import com.fenrafen.vidoz.player.xuye.f.PlaybackQueue;
import com.fenrafen.vidoz.player.xuye.f.PrefsUtils;
import com.fenrafen.vidoz.player.xuye.fragment.PlaylistPickerDialog;
import com.fenrafen.vidoz.player.xuye.fragment.SongMenuDialog;
import com.fenrafen.vidoz.player.xuye.model.Playlist;
import com.fenrafen.vidoz.player.xuye.model.Song;
import com.music.ringdroid.RingdroidEditActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The per-song menu of the song lists, the queue page and search, from the program's start.
 * All songs sorted by title: Dust Road, Morning Light, Old Radio, Platform Nine, Salt Wind
 * (ids 4, 1, 5, 3, 2).
 */
@RunWith(RobolectricTestRunner.class)
public class SongActionsTest {
    private MainActivity main;
    private SharedPreferences prefs;

    @Before
    public void start() throws Exception {
        Host.setUp(true);
        prefs = PrefsUtils.getPreferences(Host.app());
        prefs.edit().putInt("pref_playing_type", 1).apply();
        main = Host.start();
    }

    /**
     * The All songs tab: page 0 of the home screen's pager, found by the pager's page tag.
     */
    private RecyclerView list() {
        Fragment allSongs = main.getSupportFragmentManager().findFragmentById(R.id.content_layout)
                .getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":0");
        return allSongs.getView().findViewById(R.id.rv_list_songs);
    }

    private void tap(RecyclerView rows, int position, int id) {
        rows.findViewHolderForAdapterPosition(position).itemView.findViewById(id).performClick();
        Host.idle();
    }

    /**
     * Opens the song menu on a row and presses one of its items.
     */
    private void menu(RecyclerView rows, int position, int item) {
        // more_action opens SongMenuDialog; the item is then found in that dialog's view.
        tap(rows, position, R.id.more_action);
        Host.dialogView(main, SongMenuDialog.class).findViewById(item).performClick();
        Host.idle();
    }

    private AlertDialog answer(String text, int button) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // null leaves the field untouched, for confirmations that have no text field; the dialog
        // is returned for further checks.
        if (text != null) {
            ((EditText) dialog.findViewById(R.id.edit_text)).setText(text);
        }
        dialog.getButton(button).performClick();
        Host.idle();
        return dialog;
    }

    private void panel(int id) {
        main.findViewById(R.id.dragView).findViewById(id).performClick();
        Host.idle();
    }

    private List<String> queueTitles() {
        List<String> titles = new ArrayList<>();
        for (Song song : PlaybackQueue.queue) {
            titles.add(song.getTitle());
        }
        return titles;
    }

    private RecyclerView search(String query) {
        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu()
                .performIdentifierAction(R.id.action_search, 0);
        Host.idle();
        ((SearchView) main.findViewById(R.id.search)).setQuery(query, false);
        Host.idle();
        return main.findViewById(R.id.recycler_view);
    }

    @Test
    public void playNextAndAddToQueueKeepTheQueueAndItsShuffleOrder() {
        tap(list(), 1, R.id.item_song);
        panel(R.id.btn_shuffle);
        // Morning Light is playing, so play next on it is refused.
        menu(list(), 1, R.id.btn_play_next);
        assertEquals(main.getString(R.string.msg_not_add_play_next), ShadowToast.getTextOfLatestToast());
        // Platform Nine is already in the queue, so adding it again is refused.
        menu(list(), 3, R.id.btn_add_to_queue);
        assertEquals(main.getString(R.string.msg_song_in_queue), ShadowToast.getTextOfLatestToast());

        // Play next moves Platform Nine to just after the current song at index 1, so its new
        // index 2 heads the shuffle order, which still lists every index except 1.
        menu(list(), 3, R.id.btn_play_next);
        assertEquals(Arrays.asList("Dust Road", "Morning Light", "Platform Nine", "Old Radio", "Salt Wind"),
                queueTitles());
        assertEquals(2, (int) PlaybackQueue.shuffleOrder.get(0));
        List<Integer> order = new ArrayList<>(PlaybackQueue.shuffleOrder);
        Collections.sort(order);
        assertEquals(Arrays.asList(0, 2, 3, 4), order);
        panel(R.id.btn_next_song);
        assertEquals(3, PlaybackQueue.currentSongId);

        RecyclerView found = search("wind");
        // Tapping a search result replaces the queue with that single song.
        tap(found, 0, R.id.item_song);
        assertEquals(1, PlaybackQueue.queue.size());
        found = search("radio");
        tap(found, 0, R.id.more_action);
        Host.dialogView(main, SongMenuDialog.class).findViewById(R.id.btn_add_to_queue).performClick();
        Host.idle();
        // Adding from search appends Old Radio at index 1, which joins the shuffle order because
        // shuffle is still on.
        assertEquals(Arrays.asList("Salt Wind", "Old Radio"), queueTitles());
        assertTrue(PlaybackQueue.shuffleOrder.contains(1));
    }

    @Test
    public void songIsAddedToANewOrExistingPlaylistOrOverwritesOne() {
        menu(list(), 0, R.id.btn_add_to_playlist);
        Host.dialogView(main, PlaylistPickerDialog.class).findViewById(R.id.create_new).performClick();
        Host.idle();
        // A name of only spaces is refused.
        answer("  ", DialogInterface.BUTTON_POSITIVE);
        assertEquals(main.getString(R.string.msg_playlist_name_empty), ShadowToast.getTextOfLatestToast());
        menu(list(), 0, R.id.btn_add_to_playlist);
        Host.dialogView(main, PlaylistPickerDialog.class).findViewById(R.id.create_new).performClick();
        Host.idle();
        // Creates Mix, holding Dust Road, row 0.
        answer("Mix", DialogInterface.BUTTON_POSITIVE);

        menu(list(), 2, R.id.btn_add_to_playlist);
        RecyclerView playlists = Host.dialogView(main, PlaylistPickerDialog.class).findViewById(R.id.rv_playlist);
        Host.idle();
        tap(playlists, 0, R.id.item_playlist);
        Playlist mix = MediaLibrary.loadPlaylists(Host.app()).get(0);
        assertEquals("Mix", mix.getName());
        // Choosing the existing Mix adds Old Radio, so it now holds two songs.
        assertEquals(2, MediaLibrary.loadPlaylistSongs(Host.app(), mix.getId()).size());

        menu(list(), 3, R.id.btn_add_to_playlist);
        Host.dialogView(main, PlaylistPickerDialog.class).findViewById(R.id.create_new).performClick();
        Host.idle();
        // "mix" differs only in case, yet it brings up the overwrite prompt.
        answer("mix", DialogInterface.BUTTON_POSITIVE);
        assertEquals(main.getString(R.string.msg_overwrite), ((TextView) ShadowDialog.getLatestDialog()
                .findViewById(android.R.id.message)).getText().toString());
        // Confirming replaces Mix's songs with Platform Nine alone and does not add a second
        // playlist.
        answer(null, DialogInterface.BUTTON_POSITIVE);
        List<Song> songs = MediaLibrary.loadPlaylistSongs(Host.app(), mix.getId());
        assertEquals(1, songs.size());
        assertEquals("Platform Nine", songs.get(0).getTitle());
        assertEquals(1, MediaLibrary.loadPlaylists(Host.app()).size());
    }

    private void writeSettings(int mode) {
        // Sets the WRITE_SETTINGS app-op for this app's uid and package; the ringtone test moves
        // it between denied and allowed.
        shadowOf((AppOpsManager) main.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), main.getPackageName(), mode);
    }

    @Test
    public void ringtoneNeedsTheWriteSettingsGrantThenIsSet() {
        writeSettings(AppOpsManager.MODE_ERRORED);
        menu(list(), 1, R.id.btn_set_as_ringtone);
        // While it is denied, confirming opens the system's write-settings screen and no ringtone
        // is written.
        answer(null, DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadowOf(main).peekNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertNull(Settings.System.getString(main.getContentResolver(), Settings.System.RINGTONE));

        writeSettings(AppOpsManager.MODE_ALLOWED);
        // Returning from that screen with the grant in place sets Morning Light, media id 1, as
        // the ringtone.
        shadowOf(main).receiveResult(settings, android.app.Activity.RESULT_OK, null);
        Host.idle();
        // The check ignores a "0@" segment that may appear in the stored URI.
        assertEquals("content://media/external/audio/media/1",
                RingtoneManager.getActualDefaultRingtoneUri(main, RingtoneManager.TYPE_RINGTONE)
                        .toString().replace("0@", ""));
    }

    @Test
    public void sendSharesTheFileAndDetailsShowItsTags() {
        menu(list(), 2, R.id.btn_send);
        Intent send = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The file's path under external storage is served through the app's provider.
        assertEquals("content://com.fenrafen.vidoz.player.xuye.provider/external/Music/Oren%20Black/Old%20Radio.mp3",
                send.getParcelableExtra(Intent.EXTRA_STREAM).toString());

        menu(list(), 2, R.id.btn_details);
        String details = ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message))
                .getText().toString();
        // The details message names the artist and album and ends with the file name.
        assertTrue(details, details.contains("Oren Black") && details.contains("Copper Hills")
                && details.endsWith("Old Radio.mp3"));
    }

    @Test
    public void renameChangesFileRecordAndQueueAndRefusesATakenName() {
        tap(list(), 1, R.id.item_song);
        File music = new File(Environment.getExternalStorageDirectory(), "Music/Oren Black");

        menu(list(), 0, R.id.btn_rename);
        // Dust Road and Old Radio sit in the same folder, so a file already has that name and the
        // rename is refused.
        answer("Old Radio", DialogInterface.BUTTON_POSITIVE);
        assertEquals(main.getString(R.string.msg_file_name_exist), ShadowToast.getTextOfLatestToast());

        menu(list(), 0, R.id.btn_rename);
        // One rename renames the file, the media record and the queue entry at index 0.
        answer("Dry Road", DialogInterface.BUTTON_POSITIVE);
        assertTrue(new File(music, "Dry Road.mp3").exists());
        assertFalse(new File(music, "Dust Road.mp3").exists());
        Song record = MediaLibrary.querySong(Host.app(), 4);
        assertEquals("Dry Road", record.getTitle());
        assertEquals(new File(music, "Dry Road.mp3").getPath(), record.getPath());
        assertEquals("Dry Road", PlaybackQueue.queue.get(0).getTitle());
        assertEquals(main.getString(R.string.msg_rename_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deleteRemovesFileRecordAndQueueEntryButNotThePlayingSong() {
        tap(list(), 1, R.id.item_song);
        panel(R.id.btn_shuffle);
        // Morning Light, the playing song, cannot be deleted.
        menu(list(), 1, R.id.btn_delete);
        assertEquals(main.getString(R.string.msg_delete_playing_song), ShadowToast.getTextOfLatestToast());

        // Read before deletion, because Dust Road's entry leaves the queue.
        String path = PlaybackQueue.queue.get(0).getPath();
        menu(list(), 0, R.id.btn_delete);
        answer(null, DialogInterface.BUTTON_POSITIVE);
        assertFalse(new File(path).exists());
        assertNull(MediaLibrary.querySong(Host.app(), 4));
        assertEquals(Arrays.asList("Morning Light", "Old Radio", "Platform Nine", "Salt Wind"), queueTitles());
        // The playing song's index shifts from 1 to 0, so it stays current after the entry before
        // it is removed.
        assertEquals(0, PlaybackQueue.currentIndex);
        // The shuffle order shrinks from 4 indexes to 3.
        assertEquals(3, PlaybackQueue.shuffleOrder.size());
        assertEquals(4, list().getAdapter().getItemCount());
        assertEquals(main.getString(R.string.msg_delete_song_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cutPausesAsEachScreenSaysAndOpensTheEditor() {
        tap(list(), 1, R.id.item_song);
        menu(list(), 2, R.id.btn_cut);
        // Cutting Old Radio pauses Morning Light and opens the editor on the file's path.
        assertTrue(PlaybackQueue.isPaused);
        Intent editor = shadowOf(main).getNextStartedActivity();
        assertEquals(RingdroidEditActivity.class.getName(), editor.getComponent().getClassName());
        assertTrue(editor.getStringExtra("file_name").endsWith("Old Radio.mp3"));

        panel(R.id.btn_play_pause);
        // Set directly; with it set, cutting leaves playback running.
        PlaybackQueue.isPlaylistMode = true;
        menu(list(), 2, R.id.btn_cut);
        assertTrue(PlaybackQueue.isPlaying);
    }
}
