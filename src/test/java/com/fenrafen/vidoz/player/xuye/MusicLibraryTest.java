/*
 * Drives the music screens the way a user would, through clicks, menus and dialogs, and checks
 * both the screen and the stored state: the queue in PlaybackQueue, the playback flags, playlists
 * in MediaLibrary and lists in shared preferences. Every test starts from Host.setUp with storage
 * granted and the music screens chosen, and sets up any playlists or rows before Host.start. The
 * helpers find the current tab page or detail screen in the content fragment and read row texts by
 * binding a fresh holder for every adapter position.
 */
package com.fenrafen.vidoz.player.xuye;

import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenrafen.vidoz.player.xuye.activity.MainActivity;
import com.fenrafen.vidoz.player.xuye.f.MediaLibrary;
import com.fenrafen.vidoz.player.xuye.f.PlaybackQueue;
import com.fenrafen.vidoz.player.xuye.f.PrefsUtils;
import com.fenrafen.vidoz.player.xuye.fragment.MainFragment;
import com.fenrafen.vidoz.player.xuye.fragment.PlaylistPickerDialog;
import com.fenrafen.vidoz.player.xuye.fragment.SongActionDialog;
import com.fenrafen.vidoz.player.xuye.model.Song;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The music screens from the program's start (pref_playing_type 1). Sample songs by id: 1 Morning
 * Light, 2 Salt Wind (album Blue Coast), 3 Platform Nine (Night Trains), all by Mira Vale; 4 Dust
 * Road, 5 Old Radio (Copper Hills) by Oren Black. Albums are listed Blue Coast, Copper Hills,
 * Night Trains; artists Mira Vale, Oren Black.
 */
@RunWith(RobolectricTestRunner.class)
public class MusicLibraryTest {
    /**
     * Tab positions in the main pager, in the order page() selects them.
     */
    private static final int ALL = 0, ALBUMS = 1, ARTISTS = 2, PLAYLISTS = 3, FAVORITES = 4, HISTORY = 5;
    private static final Uri ALBUM_ART = Uri.parse("content://media/external/audio/albumart");

    private MainActivity main;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        Host.setUp(true);
        prefs = PrefsUtils.getPreferences(Host.app());
        // Type 1 makes the app open on the music screens at start.
        prefs.edit().putInt("pref_playing_type", 1).apply();
    }

    @Test
    public void tabsListTheLibrary() {
        // Type 0 opens the other screens, so the test switches to music from the navigation; sort
        // order 1 lists titles Z to A, and the history is cut to 3 entries.
        prefs.edit().putInt("pref_playing_type", 0).putInt("pref_sort_order", 1)
                .putString("pref_list_favorites", "5,2,").putString("pref_list_history", "3,1,4,2,")
                .putInt("pref_num_of_song_history", 3).apply();
        MediaLibrary.addToPlaylist(Host.app(), "Road", 4);
        main = Host.start();
        main.findViewById(R.id.nav_music).performClick();
        Host.idle();
        assertTrue(content() instanceof MainFragment);
        // Descending titles, from the sort order set above.
        assertEquals(Arrays.asList("Salt Wind", "Platform Nine", "Old Radio", "Morning Light", "Dust Road"),
                texts(list(ALL), R.id.song_title));
        assertEquals(Arrays.asList("Blue Coast", "Copper Hills", "Night Trains"), texts(list(ALBUMS), R.id.album_title));
        // The album detail line is the artist, a dot, and the song count.
        assertEquals("Mira Vale . 2 songs", texts(list(ALBUMS), R.id.album_detail).get(0));
        assertEquals(Arrays.asList("Mira Vale", "Oren Black"), texts(list(ARTISTS), R.id.artist_name));
        assertEquals(Arrays.asList("3 songs", "2 songs"), texts(list(ARTISTS), R.id.artist_detail));
        assertEquals(Arrays.asList("Road"), texts(list(PLAYLISTS), R.id.playlist_title));
        assertEquals(Arrays.asList("1 songs"), texts(list(PLAYLISTS), R.id.num_of_song));
        // Favorites follow the sort order (Salt Wind before Old Radio), not the stored order
        // "5,2,".
        assertEquals(Arrays.asList("Salt Wind", "Old Radio"), texts(list(FAVORITES), R.id.song_title));
        // History keeps its stored order instead of sorting and shows only the first 3 ids.
        assertEquals(Arrays.asList("Platform Nine", "Morning Light", "Dust Road"), texts(list(HISTORY), R.id.song_title));
        // The stored history is also cut to 3 entries.
        assertEquals("3,1,4,", prefs.getString("pref_list_history", ""));
    }

    @Test
    public void emptyTabsShowTheirEmptyText() {
        // Removing every audio row before start leaves all six tabs empty.
        Host.app().getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null);
        main = Host.start();
        assertEquals("No songs", emptyText(ALL));
        assertEquals("No albums", emptyText(ALBUMS));
        assertEquals("No artists", emptyText(ARTISTS));
        assertEquals("No playlists", emptyText(PLAYLISTS));
        assertEquals("No songs", emptyText(FAVORITES));
        assertEquals("No songs", emptyText(HISTORY));
    }

    @Test
    public void detailScreensShowTheirSongsArtAndShuffle() throws Exception {
        // The playlist holds songs 4 and 1, in the order they were added.
        MediaLibrary.addToPlaylist(Host.app(), "Road", 4);
        MediaLibrary.addToPlaylist(Host.app(), "Road", 1);
        ContentValues art = new ContentValues();
        art.put("album_id", 3);
        art.put("_data", newFile("art.jpg").getPath());
        // An album-art row for album id 3 gives the album and artist detail headers loaded art.
        Host.app().getContentResolver().insert(ALBUM_ART, art);
        main = Host.start();

        openRow(ALBUMS, 1);
        assertEquals("Copper Hills", detailTitle());
        assertEquals("Oren Black . 2 songs", detailText());
        assertEquals(Arrays.asList("Dust Road", "Old Radio"), texts(detailSongs(), R.id.song_title));
        assertArtShown();
        back();

        openRow(ARTISTS, 1);
        assertEquals("Oren Black", detailTitle());
        assertEquals("2 songs", detailText());
        assertEquals(Arrays.asList("Dust Road", "Old Radio"), texts(detailSongs(), R.id.song_title));
        assertArtShown();
        back();

        openRow(PLAYLISTS, 0);
        assertEquals("Road", detailTitle());
        assertEquals("2 songs", detailText());
        assertEquals(Arrays.asList("Dust Road", "Morning Light"), texts(detailSongs(), R.id.song_title));
        content().getView().findViewById(R.id.btn_shuffle).performClick();
        Host.idle();
        // Shuffle fills the queue with the playlist's songs, turns shuffle on and plays, which
        // expands the player panel.
        assertEquals(Arrays.asList(4L, 1L), queueIds());
        assertTrue(PlaybackQueue.isPlaying && PlaybackQueue.shuffle);
        assertEquals(PanelState.EXPANDED, panelState());
        // The first back press acts on the expanded panel; the toolbar arrow then goes back to the
        // tabs.
        main.onBackPressed();
        panelState();
        back();
        assertTrue(content() instanceof MainFragment);
    }

    @Test
    public void groupMenuPlaysAndQueuesTheSongsOfARow() {
        MediaLibrary.addToPlaylist(Host.app(), "Road", 4);
        MediaLibrary.addToPlaylist(Host.app(), "Road", 1);
        main = Host.start();
        groupAction(ALBUMS, 2, R.id.btn_shuffle);
        // The third album, which holds only song 3, becomes the whole queue.
        assertEquals(Arrays.asList(3L), queueIds());
        assertTrue(PlaybackQueue.isPlaying);
        panelState();
        main.onBackPressed();
        panelState();

        groupAction(ARTISTS, 1, R.id.btn_play_next);
        assertEquals("Will play next", ShadowToast.getTextOfLatestToast());
        // The artist's two songs go right after the playing song, as 5 and then 4.
        assertEquals(Arrays.asList(3L, 5L, 4L), queueIds());
        groupAction(PLAYLISTS, 0, R.id.btn_add_to_queue);
        assertEquals("Added to queue", ShadowToast.getTextOfLatestToast());
        // Adding to the queue appends only the playlist songs not already in it: 4 is present, so
        // only 1 is added.
        assertEquals(Arrays.asList(3L, 5L, 4L, 1L), queueIds());
        groupAction(PLAYLISTS, 0, R.id.btn_add_to_queue);
        // When every song is already queued nothing is added and this toast is shown instead.
        assertEquals("The songs are already in the queue", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void albumArtIsChangedToThePickedPicture() throws Exception {
        ContentValues image = new ContentValues();
        image.put("_data", newFile("cover.png").getPath());
        // An image row is inserted first, so the picked URI points at a real file.
        Uri picture = Host.app().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, image);
        main = Host.start();
        pickAlbumArt(0, picture);
        // Picking for the first album stores an album-art row for album id 1.
        try (Cursor stored = main.getContentResolver().query(ALBUM_ART, null, "album_id = 1", null, null)) {
            assertTrue(stored.moveToFirst());
        }
        ImageView row = list(ALBUMS).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.album_art);
        // The row keeps the default drawable until the image loader finishes on its own thread.
        Host.waitFor(() -> shadowOf(row.getDrawable()).getCreatedFromResId() != R.drawable.ic_album_default);
        assertNotEquals(R.drawable.ic_album_default, shadowOf(row.getDrawable()).getCreatedFromResId());

        // No image row 99 was inserted, so the change fails and the second album (id 3) gets no
        // art row.
        pickAlbumArt(1, Uri.parse("content://media/external/images/media/99"));
        assertEquals("Could not change the album art", ShadowToast.getTextOfLatestToast());
        try (Cursor stored = main.getContentResolver().query(ALBUM_ART, null, "album_id = 3", null, null)) {
            assertEquals(0, stored.getCount());
        }
    }

    @Test
    public void playlistIsRenamedButNotToAnEmptyNameAndDeleted() {
        MediaLibrary.addToPlaylist(Host.app(), "Road", 4);
        main = Host.start();
        // A name made only of spaces is refused and the old name is kept.
        rename("  ");
        assertEquals("The name can't be empty", ShadowToast.getTextOfLatestToast());
        assertEquals("Road", MediaLibrary.loadPlaylists(Host.app()).get(0).getName());
        rename("Trip");
        assertEquals("Trip", MediaLibrary.loadPlaylists(Host.app()).get(0).getName());
        assertEquals(Arrays.asList("Trip"), texts(list(PLAYLISTS), R.id.playlist_title));

        groupAction(PLAYLISTS, 0, R.id.btn_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertTrue(MediaLibrary.loadPlaylists(Host.app()).isEmpty());
        assertEquals("No playlists", emptyText(PLAYLISTS));
    }

    @Test
    public void playlistsTabFollowsASongAddedFromThePlayer() {
        MediaLibrary.addToPlaylist(Host.app(), "Road", 4);
        main = Host.start();
        // Tapping the second row in the default A to Z order plays that song and shows it in the
        // player panel.
        list(ALL).findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.item_song).performClick();
        Host.idle();
        assertEquals(Arrays.asList("1 songs"), texts(list(PLAYLISTS), R.id.num_of_song));
        main.findViewById(R.id.dragView).findViewById(R.id.btn_add_to_playlist).performClick();
        Host.idle();
        RecyclerView picker = Host.dialogView(main, PlaylistPickerDialog.class).findViewById(R.id.rv_playlist);
        // Adding from the panel to the first playlist updates the Playlists tab's count without a
        // restart.
        picker.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.item_playlist).performClick();
        Host.idle();
        assertEquals(Arrays.asList("2 songs"), texts(list(PLAYLISTS), R.id.num_of_song));
    }

    @Test
    public void searchFiltersByTitleAndPlaysTheTappedSongAlone() {
        main = Host.start();
        menu(R.id.action_search);
        View screen = content().getView();
        SearchView search = screen.findViewById(R.id.search);
        RecyclerView results = screen.findViewById(R.id.recycler_view);
        View noResult = screen.findViewById(R.id.text_no_item);
        search.setQuery("O", false);
        // "O" matches titles containing the letter in either case, so only Salt Wind is left out,
        // and the results are in A to Z order.
        assertEquals(Arrays.asList("Dust Road", "Morning Light", "Old Radio", "Platform Nine"), texts(results, R.id.song_title));
        search.setQuery("zzz", false);
        assertEquals(View.VISIBLE, noResult.getVisibility());
        assertEquals(View.GONE, results.getVisibility());
        search.setQuery("", false);
        assertEquals(View.GONE, noResult.getVisibility());
        assertEquals(View.VISIBLE, results.getVisibility());
        // An empty query brings back all five songs.
        assertEquals(5, results.getAdapter().getItemCount());

        search.setQuery("rad", false);
        Host.idle();
        results.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.item_song).performClick();
        Host.idle();
        // A tapped search result becomes the only song in the queue (id 5).
        assertEquals(Arrays.asList(5L), queueIds());
        assertTrue(PlaybackQueue.isPlaying);
        assertEquals(PanelState.EXPANDED, panelState());
        assertTrue(content() instanceof MainFragment);
    }

    @Test
    public void sortMenuOrdersTheSongs() {
        main = Host.start();
        RecyclerView songs = list(ALL);
        menu(R.id.menu_sort_by_za);
        assertEquals(Arrays.asList("Salt Wind", "Platform Nine", "Old Radio", "Morning Light", "Dust Road"), texts(songs, R.id.song_title));
        menu(R.id.menu_sort_order_time_asc);
        // Oldest first follows the ids 1 to 5.
        assertEquals(Arrays.asList("Morning Light", "Salt Wind", "Platform Nine", "Dust Road", "Old Radio"), texts(songs, R.id.song_title));
        menu(R.id.menu_sort_order_time_desc);
        assertEquals(Arrays.asList("Old Radio", "Dust Road", "Platform Nine", "Salt Wind", "Morning Light"), texts(songs, R.id.song_title));
        // After choosing newest first, the preferences hold sort by 1 and sort order 1.
        assertEquals(1, prefs.getInt("pref_sort_by", 0));
        assertEquals(1, prefs.getInt("pref_sort_order", 0));
        menu(R.id.menu_sort_by_az);
        assertEquals(Arrays.asList("Dust Road", "Morning Light", "Old Radio", "Platform Nine", "Salt Wind"), texts(songs, R.id.song_title));
    }

    @Test
    public void historyIsClearedOnlyWhenThereIsSome() {
        main = Host.start();
        page(HISTORY);
        // With an empty history the delete action only shows a toast and opens no dialog.
        menu(R.id.action_delete);
        assertEquals("No history", ShadowToast.getTextOfLatestToast());

        // The third row in A to Z order is the song added to the history.
        list(ALL).findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.item_song).performClick();
        Host.idle();
        assertEquals(Arrays.asList("Old Radio"), texts(list(HISTORY), R.id.song_title));
        menu(R.id.action_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertEquals("History cleared", ShadowToast.getTextOfLatestToast());
        // The "?" default shows that the key is kept and set to an empty string, not removed.
        assertEquals("", prefs.getString("pref_list_history", "?"));
        assertEquals("No songs", emptyText(HISTORY));
    }

    private Fragment content() {
        return main.getSupportFragmentManager().findFragmentById(R.id.content_layout);
    }

    private Fragment page(int position) {
        Fragment tabs = content();
        ((ViewPager) tabs.getView().findViewById(R.id.view_pager)).setCurrentItem(position);
        Host.advance(100);
        return tabs.getChildFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + position);
    }

    private RecyclerView list(int tab) {
        View page = page(tab).getView();
        RecyclerView songs = page.findViewById(R.id.rv_list_songs);
        // Song pages use rv_list_songs; the other tabs use recycler_view.
        return songs != null ? songs : page.findViewById(R.id.recycler_view);
    }

    private String emptyText(int tab) {
        TextView empty = page(tab).getView().findViewById(R.id.text_no_item);
        // Fails unless the empty text is actually visible.
        assertEquals(View.VISIBLE, empty.getVisibility());
        return empty.getText().toString();
    }

    private void menu(int id) {
        ((Toolbar) content().getView().findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        Host.idle();
    }

    private void openRow(int tab, int position) {
        list(tab).findViewHolderForAdapterPosition(position).itemView.performClick();
        Host.idle();
    }

    private void groupAction(int tab, int position, int action) {
        // The row's more button opens SongActionDialog, and the chosen action is clicked inside
        // it.
        list(tab).findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.btn_more).performClick();
        Host.idle();
        Host.dialogView(main, SongActionDialog.class).findViewById(action).performClick();
        Host.idle();
    }

    private void rename(String name) {
        groupAction(PLAYLISTS, 0, R.id.btn_rename);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edit_text)).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
    }

    /** Opens the album's change-art action and answers the picker it starts with the picture. */
    private void pickAlbumArt(int album, Uri picture) {
        groupAction(ALBUMS, album, R.id.btn_change_album_art);
        // The picker must be a GET_CONTENT request, and its result is delivered as if a picture
        // had been picked.
        Intent picker = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(picture));
        Host.idle();
    }

    /** Presses the detail screen's toolbar back arrow. */
    private void back() {
        Toolbar toolbar = content().getView().findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            // The navigation arrow is the toolbar's ImageButton child, and every such child is
            // clicked.
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        Host.idle();
    }

    private String detailTitle() {
        return ((Toolbar) content().getView().findViewById(R.id.toolbar)).getTitle().toString();
    }

    private String detailText() {
        return ((TextView) content().getView().findViewById(R.id.text_detail)).getText().toString();
    }

    private RecyclerView detailSongs() {
        return content().getView().findViewById(R.id.rv_list_songs);
    }

    /** The header shows loaded art once the image loader is done (the mask comes with it). */
    private void assertArtShown() throws InterruptedException {
        View mask = content().getView().findViewById(R.id.mask);
        // Waits for the image loader and then asserts, so a load that never finishes fails the
        // test.
        Host.waitFor(() -> mask.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, mask.getVisibility());
    }

    private PanelState panelState() {
        // The panel's slide runs to its end before its state is read.
        Host.settle(main);
        return ((SlidingUpPanelLayout) main.findViewById(R.id.sliding_layout)).getPanelState();
    }

    private static List<Long> queueIds() {
        List<Long> ids = new ArrayList<>();
        for (Song song : PlaybackQueue.queue) {
            ids.add(song.getId());
        }
        return ids;
    }

    private static File newFile(String name) throws Exception {
        File file = new File(Host.app().getFilesDir(), name);
        // createNewFile returns false for a file that already exists, which fails the test.
        assertTrue(file.createNewFile());
        return file;
    }

    /** One text of every row, bound one by one (the small test window lays out only a few). */
    private static List<String> texts(RecyclerView list, int id) {
        Host.idle();
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // A fresh holder bound at each position reads rows the window never laid out; it uses
            // view type 0 for every row.
            RecyclerView.ViewHolder holder = list.getAdapter().createViewHolder(list, 0);
            list.getAdapter().bindViewHolder(holder, i);
            texts.add(((TextView) holder.itemView.findViewById(id)).getText().toString());
        }
        return texts;
    }
}
