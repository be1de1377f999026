/*
 * Drives the music player through a Robolectric-started main screen, then checks PlaybackQueue's
 * static fields, the saved preferences and the sliding panel's views after each action. Each test
 * runs Host.setUp(true) and writes pref_playing_type as 1 before any screen exists, and start()
 * must run before any helper that reads main. The helpers find page fragments by the tags a
 * ViewPager gives them, click views and then run the looper through Host.idle or Host.advance, so
 * that assertions see posted work and timed events.
 */
package com.fenrafen.vidoz.player.xuye;

import android.Manifest;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.Visualizer;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fenrafen.vidoz.player.xuye.activity.MainActivity;
import com.fenrafen.vidoz.player.xuye.activity.SplashActivity;
import com.fenrafen.vidoz.player.xuye.f.MediaLibrary;
import com.fenrafen.vidoz.player.xuye.f.PlaybackQueue;
import com.fenrafen.vidoz.player.xuye.fragment.PlaylistPickerDialog;
import com.fenrafen.vidoz.player.xuye.fragment.SongActionDialog;
import com.fenrafen.vidoz.player.xuye.model.Playlist;
import com.fenrafen.vidoz.player.xuye.receiver.MusicWidgetProvider;
import com.karumi.dexter.DexterActivity;
import com.fenrafen.vidoz.player.xuye.f.PrefsUtils;
import com.fenrafen.vidoz.player.xuye.fragment.PlaySongFragment;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVisualizer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.lang.ref.WeakReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Music playback from the program's start: the songs of the All songs tab, sorted by title, are
 * Dust Road, Morning Light, Old Radio, Platform Nine, Salt Wind (ids 4, 1, 5, 3, 2).
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Null until start() assigns it, so every view helper throws NullPointerException if it is
     * called earlier.
     */
    private MainActivity main;
    /**
     * The same preferences the app reads through PrefsUtils, so tests can seed values and read
     * back what playback saved.
     */
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        Host.setUp(true);
        prefs = PrefsUtils.getPreferences(Host.app());
        // songTappedInAListPlaysAndIsReported later sets this to 0 and checks that playing a song
        // stores 1 again.
        prefs.edit().putInt("pref_playing_type", 1).apply();
    }

    /**
     * Kept out of setUp so that a test such as savedSongIsRestoredAtStartWithoutPlaying can seed
     * preferences before the screen starts and reads them.
     */
    private void start() {
        main = Host.start();
    }

    /**
     * Whatever currently fills content_layout: the tabbed home screen at start, or a detail screen
     * after an album row is opened.
     */
    private Fragment content() {
        return main.getSupportFragmentManager().findFragmentById(R.id.content_layout);
    }

    private PlaySongFragment player() {
        return (PlaySongFragment) main.getSupportFragmentManager().findFragmentById(R.id.dragView);
    }

    /**
     * Runs the looper 100 ms after switching so the page fragment is created and laid out before
     * the lookup; the cast is unchecked, so a wrong T only fails where the caller uses the result.
     */
    private <T extends Fragment> T showPage(Fragment host, int position) {
        ((ViewPager) host.getView().findViewById(R.id.view_pager)).setCurrentItem(position);
        Host.advance(100);
        return (T) page(host, position);
    }

    /**
     * The tag has the form FragmentPagerAdapter gives its pages; a page that has not been created
     * yet gives null.
     */
    private Fragment page(Fragment host, int position) {
        return host.getChildFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + position);
    }

    /**
     * Always taps in the All songs tab, page 0 of the content fragment, so it only works while the
     * home screen shows; position follows the title order, e.g. 1 is Morning Light, id 1.
     */
    private void tapSong(int position) {
        Fragment allSongs = page(content(), 0);
        RecyclerView list = allSongs.getView().findViewById(R.id.rv_list_songs);
        // The row must already be laid out, or findViewHolderForAdapterPosition returns null.
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.item_song).performClick();
        Host.idle();
    }

    private View panel(int id) {
        // Scoped to the panel because ids such as btn_shuffle also exist on the album screen in
        // the content area.
        return main.findViewById(R.id.dragView).findViewById(id);
    }

    private String text(int id) {
        return ((TextView) panel(id)).getText().toString();
    }

    private PanelState panelState() {
        // Settles first so the state read reflects panel moves already requested;
        // wholeListPlaysShuffled also calls this only for that side effect.
        Host.settle(main);
        return ((SlidingUpPanelLayout) main.findViewById(R.id.sliding_layout)).getPanelState();
    }

    /** Whether the panel's disc and the now-playing page's disc both turn (they must agree). */
    private boolean discsSpin() {
        // Private field of PlaySongFragment, read by reflection; an animation attached to the view
        // is what counts as turning.
        View disc = ReflectionHelpers.getField(player(), "songBackground");
        View page = page(player(), PlaySongFragment.PAGE_NOW_PLAYING).getView().findViewById(R.id.song_background);
        // Asserting rather than returning makes the test fail when the two discs disagree, e.g.
        // the panel stopped while the page still turns.
        assertEquals(disc.getAnimation() != null, page.getAnimation() != null);
        return disc.getAnimation() != null;
    }

    private void click(int id) {
        panel(id).performClick();
        Host.idle();
    }

    @Test
    public void songTappedInAListPlaysAndIsReported() {
        start();
        // Cleared after start, so the check of 1 below can only pass if the tap wrote it.
        prefs.edit().putInt("pref_playing_type", 0).apply();
        long started = SystemClock.uptimeMillis();
        tapSong(1);

        assertTrue(PlaybackQueue.isPlaying);
        assertFalse(PlaybackQueue.isPaused || PlaybackQueue.playbackStopped);
        assertEquals(1, PlaybackQueue.currentIndex);
        assertEquals(1, PlaybackQueue.currentSongId);
        assertEquals("Morning Light", text(R.id.playback_song_title));
        assertEquals("Mira Vale", text(R.id.playback_song_artist));
        // The tap saves the place to resume from: song id 1 at position 1, with song_list_id -1
        // and song_type 7, the same values savedSongIsRestoredAtStartWithoutPlaying seeds.
        assertEquals(1, prefs.getLong("song_id", 0));
        assertEquals(1, prefs.getInt("song_pos", 0));
        assertEquals(-1, prefs.getLong("song_list_id", 0));
        assertEquals(7, prefs.getInt("song_type", 0));
        assertEquals(1, prefs.getInt("pref_playing_type", 0));
        Host.advance(3100);
        // The time played so far: the turning disc's frames move the host's clock on as well.
        assertEquals(PrefsUtils.formatDuration(SystemClock.uptimeMillis() - started), text(R.id.text_current_duration));
        // 03:00 is each test song's length; the end-of-song tests advance 180.5 s to get just past
        // it.
        assertEquals("03:00", text(R.id.text_duration));

        tapSong(0);
        assertEquals("Dust Road", text(R.id.song_title));
        // Tapping Dust Road (id 4) after Morning Light (id 1) gives "4,1,": newest first, each id
        // followed by a comma.
        assertEquals("4,1,", prefs.getString("pref_list_history", ""));

        // A report still queued when the screen is gone (its reference cleared) is dropped.
        MainActivity.MainHandler handler = MainActivity.handler;
        // Clearing the WeakReference stands for the activity having been collected while messages
        // were still queued.
        ReflectionHelpers.<WeakReference<?>>getField(handler, "activityRef").clear();
        // Handles the codes 11 to 14 with no activity; the test passes only if none of them
        // throws.
        for (int what = 11; what <= 14; what++) {
            handler.handleMessage(Message.obtain(handler, what));
        }
    }

    @Test
    public void panelControlsDriveThePlayer() {
        start();
        tapSong(1);
        assertTrue(discsSpin());
        // The mini bar's button and the now-playing page's button both toggle the same player, and
        // the discs must follow each toggle.
        click(R.id.btn_play_pause_playback);
        assertTrue(PlaybackQueue.isPaused);
        assertFalse(PlaybackQueue.isPlaying);
        assertFalse(discsSpin());
        click(R.id.btn_play_pause);
        assertTrue(PlaybackQueue.isPlaying);
        assertTrue(discsSpin());

        // Next from Morning Light (index 1) reaches Old Radio (index 2), and previous returns to
        // index 1.
        click(R.id.btn_next_song);
        assertEquals("Old Radio", text(R.id.song_title));
        click(R.id.btn_pre_song_playback);
        assertEquals("Morning Light", text(R.id.song_title));

        SeekBar seekBar = (SeekBar) panel(R.id.seek_bar_duration);
        // The tracking callbacks are called directly because setProgress alone does not invoke
        // them; the seek is applied on stop.
        player().onStartTrackingTouch(seekBar);
        seekBar.setProgress(50);
        player().onStopTrackingTouch(seekBar);
        Host.idle();
        // 50 gives 01:30, half of 03:00, which shows that progress is taken on a 0 to 100 scale.
        assertEquals("01:30", text(R.id.text_current_duration));

        click(R.id.btn_shuffle);
        assertTrue(prefs.getBoolean("pref_shuffle", false));
        // 4 of the 5 queue indexes: every song except the one playing.
        assertEquals(4, PlaybackQueue.shuffleOrder.size());
        int next = PlaybackQueue.shuffleOrder.get(0);
        click(R.id.btn_next_song_playback);
        assertEquals(next, PlaybackQueue.currentIndex);

        // Each press moves repeat one step through off, all, one and back to off.
        click(R.id.btn_repeat);
        assertTrue(prefs.getBoolean("pref_repeat_all", false));
        click(R.id.btn_repeat);
        assertTrue(prefs.getBoolean("pref_repeat_one", false));
        click(R.id.btn_repeat);
        assertFalse(prefs.getBoolean("pref_repeat_all", true) || prefs.getBoolean("pref_repeat_one", true));

        main.collapsePanel();
        Host.idle();
        // Tapping the collapsed mini bar expands the panel again.
        click(R.id.ll_playback_control);
        assertEquals(PanelState.EXPANDED, panelState());
    }

    @Test
    public void endOfASongFollowsRepeatAndShuffle() {
        start();
        // Platform Nine is index 3, so next reaches Salt Wind, the last index (4).
        tapSong(3);
        click(R.id.btn_next_song);
        Host.advance(180_500);
        // With repeat off, the end of the last song stops playback and leaves the index on 4.
        assertTrue(PlaybackQueue.playbackStopped);
        assertEquals(4, PlaybackQueue.currentIndex);

        click(R.id.btn_repeat);
        click(R.id.btn_play_pause);
        Host.advance(180_500);
        // With repeat all, the end of the last song wraps to index 0 and playback continues.
        assertEquals(0, PlaybackQueue.currentIndex);
        assertTrue(PlaybackQueue.isPlaying);

        click(R.id.btn_repeat);
        Host.advance(180_500);
        // With repeat one, the song at index 0 starts again instead of moving on.
        assertEquals(0, PlaybackQueue.currentIndex);

        click(R.id.btn_repeat);
        click(R.id.btn_shuffle);
        // A copy, so the walk below does not depend on later changes to the live list.
        java.util.List<Integer> order = new java.util.ArrayList<>(PlaybackQueue.shuffleOrder);
        for (int index : order) {
            // Each song's end moves to the next entry of the shuffle order.
            Host.advance(180_500);
            assertEquals(index, PlaybackQueue.currentIndex);
        }
        // Once every shuffled entry has played, one more end stops playback because repeat is off.
        Host.advance(180_500);
        assertTrue(PlaybackQueue.playbackStopped);
    }

    @Test
    public void songThatCannotBeOpenedLeavesTheQueueAndItsList() throws Exception {
        // The shadow player throws this IOException when it is given the path of song id 5, Old
        // Radio, which is row 2 in title order.
        ShadowMediaPlayer.addException(DataSource.toDataSource(
                MediaLibrary.querySong(Host.app(), 5).getPath()), new java.io.IOException());
        start();
        tapSong(2);
        // The failing song leaves the queue, which goes from 5 to 4, and the song after it,
        // Platform Nine, plays instead.
        assertEquals(4, PlaybackQueue.queue.size());
        assertEquals("Platform Nine", text(R.id.song_title));
        RecyclerView list = page(content(), 0).getView().findViewById(R.id.rv_list_songs);
        // The All songs list drops the failing song as well.
        assertEquals(4, list.getAdapter().getItemCount());
    }

    @Test
    public void wholeListPlaysShuffled() {
        start();
        // Page 1 of the home screen lists albums; opening row 0 replaces the content with that
        // album's screen, whose btn_shuffle is pressed next.
        Fragment albums = showPage(content(), 1);
        RecyclerView rows = albums.getView().findViewById(R.id.recycler_view);
        rows.findViewHolderForAdapterPosition(0).itemView.performClick();
        Host.idle();
        content().getView().findViewById(R.id.btn_shuffle).performClick();
        Host.idle();
        assertTrue(PlaybackQueue.isPlaylistMode && PlaybackQueue.shuffle && PlaybackQueue.isPlaying);
        assertTrue(prefs.getBoolean("pref_shuffle", false));
        // The first album holds two songs and is list id 1.
        assertEquals(2, PlaybackQueue.queue.size());
        assertEquals(1, PlaybackQueue.songListId);
        assertEquals(PanelState.EXPANDED, panelState());
        int first = PlaybackQueue.currentIndex;
        click(R.id.btn_next_song);
        // With two songs, next always moves to the other index: 0 goes to 1, and 1 goes to 0.
        assertEquals(1 - first, PlaybackQueue.currentIndex);

        // The first back press is spent on the expanded panel, so a second one is needed to return
        // to the tabs that the lookup below relies on.
        main.onBackPressed();
        panelState();
        main.onBackPressed();
        Host.advance(100);
        rows = page(content(), 1).getView().findViewById(R.id.recycler_view);
        rows.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.btn_more).performClick();
        Host.idle();
        // The shuffle in the row's SongActionDialog plays that album alone: a queue of two Copper
        // Hills songs, with list id 3.
        Host.dialogView(main, SongActionDialog.class).findViewById(R.id.btn_shuffle).performClick();
        Host.idle();
        assertEquals(5, PlaybackQueue.songType);
        assertEquals(3, PlaybackQueue.songListId);
        assertEquals("Copper Hills", PlaybackQueue.queue.get(PlaybackQueue.currentIndex).getAlbum());
        assertEquals(2, PlaybackQueue.queue.size());
    }

    @Test
    public void queuePagePlaysTheTappedSong() {
        start();
        tapSong(1);
        Fragment queue = showPage(player(), PlaySongFragment.PAGE_QUEUE);
        RecyclerView rows = queue.getView().findViewById(R.id.rv_list_songs);
        // The queue page lists all five songs of the All songs list that the tap started.
        assertEquals(5, rows.getAdapter().getItemCount());
        rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.item_song).performClick();
        Host.idle();
        assertEquals(0, PlaybackQueue.currentIndex);
        assertEquals("Dust Road", text(R.id.playback_song_title));
        assertTrue(PlaybackQueue.isPlaying);
    }

    @Test
    public void nowPlayingPageActsOnTheCurrentSong() {
        start();
        tapSong(3);
        // The favorites tab (page 4) is opened first so that its list can be seen to refresh after
        // a like.
        Fragment favorites = showPage(content(), 4);
        click(R.id.btn_like);
        // Liking Platform Nine (id 3) stores "3,"; the second press removes it again.
        assertEquals("3,", prefs.getString("pref_list_favorites", ""));
        assertEquals(1, ((RecyclerView) favorites.getView().findViewById(R.id.rv_list_songs)).getAdapter().getItemCount());
        click(R.id.btn_like);
        // The "?" default shows that the key holds an empty string rather than being absent.
        assertEquals("", prefs.getString("pref_list_favorites", "?"));

        click(R.id.btn_volume);
        Dialog volumeDialog = ShadowDialog.getLatestDialog();
        SeekBar volume = volumeDialog.findViewById(R.id.seek_bar_volume);
        AudioManager audio = (AudioManager) main.getSystemService(Context.AUDIO_SERVICE);
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), volume.getMax());
        int level = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        assertEquals(level, volume.getProgress());
        volumeDialog.findViewById(R.id.btn_volume_up).performClick();
        // The dialog's up button changes the bar by one step, starting from the stream's current
        // volume.
        assertEquals(level + 1, volume.getProgress());

        click(R.id.btn_equalizer);
        Intent effects = shadowOf(main).getNextStartedActivity();
        assertEquals(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL, effects.getAction());
        MediaPlayer player = ReflectionHelpers.getField(Host.service, "player");
        // The effects panel is opened with the audio session of the service's own MediaPlayer.
        assertEquals(player.getAudioSessionId(), effects.getIntExtra(AudioEffect.EXTRA_AUDIO_SESSION, -1));
        // With activity checking on, startActivity throws when no activity handles the intent,
        // which makes the second press show the not-supported toast.
        shadowOf(Host.app()).checkActivities(true);
        click(R.id.btn_equalizer);
        assertEquals(main.getString(R.string.msg_not_support_default_equalizer), ShadowToast.getTextOfLatestToast());
        // Switched back so later started activities are recorded again.
        shadowOf(Host.app()).checkActivities(false);

        click(R.id.btn_share);
        // The share is wrapped in a chooser; the real ACTION_SEND intent sits in its EXTRA_INTENT.
        Intent share = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getParcelableExtra(Intent.EXTRA_STREAM).toString()
                .startsWith("content://com.fenrafen.vidoz.player.xuye.provider/"));

        click(R.id.btn_add_to_playlist);
        Host.dialogView(main, PlaylistPickerDialog.class).findViewById(R.id.create_new).performClick();
        Host.idle();
        AlertDialog name = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) name.findViewById(R.id.edit_text)).setText("Road");
        name.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        Playlist road = MediaLibrary.loadPlaylists(Host.app()).get(0);
        assertEquals("Road", road.getName());
        // The new playlist "Road" holds the song that was playing, id 3.
        assertEquals(3, MediaLibrary.loadPlaylistSongs(Host.app(), road.getId()).get(0).getId());
    }

    @Test
    public void sleepTimerPausesPlaybackWhenItRunsOutAndCanBeCancelled() {
        start();
        tapSong(1);
        click(R.id.btn_timer);
        Dialog timer = ShadowDialog.getLatestDialog();
        ((SeekBar) timer.findViewById(R.id.seek_bar_timer)).setProgress(1);
        timer.findViewById(R.id.btn_enable_timer).performClick();
        Host.advance(59_000);
        assertTrue(PlaybackQueue.isPlaying);
        Host.advance(1_500);
        // Still playing at 59 s and paused by 60.5 s; firing also turns pref_enable_timer off.
        assertTrue(PlaybackQueue.isPaused);
        assertFalse(prefs.getBoolean("pref_enable_timer", true));

        click(R.id.btn_play_pause);
        click(R.id.btn_timer);
        timer = ShadowDialog.getLatestDialog();
        ((SeekBar) timer.findViewById(R.id.seek_bar_timer)).setProgress(1);
        timer.findViewById(R.id.btn_enable_timer).performClick();
        // Pressing the same button a second time cancels the timer, so playback is still running
        // after 61 s.
        timer.findViewById(R.id.btn_enable_timer).performClick();
        Host.advance(61_000);
        assertTrue(PlaybackQueue.isPlaying);
    }

    @Test
    public void savedSongIsRestoredAtStartWithoutPlaying() throws Exception {
        // Seeds a saved place: Old Radio (id 5) at position 2 of the All songs list.
        prefs.edit().putLong("song_list_id", -1).putInt("song_type", 7)
                .putLong("song_id", 5).putInt("song_pos", 2).apply();
        start();
        assertEquals(5, PlaybackQueue.queue.size());
        assertEquals(2, PlaybackQueue.currentIndex);
        assertEquals(5, PlaybackQueue.currentSongId);
        // The saved song is loaded into the queue and panel but starts paused.
        assertTrue(PlaybackQueue.isPaused);
        assertFalse(PlaybackQueue.isPlaying);
        assertEquals("Old Radio", text(R.id.playback_song_title));
        assertEquals("03:00", text(R.id.text_duration));
        click(R.id.btn_play_pause_playback);
        assertTrue(PlaybackQueue.isPlaying);

        // An album shuffled from its own screen is the list that the next start restores.
        RecyclerView albums = showPage(content(), 1).getView().findViewById(R.id.recycler_view);
        albums.findViewHolderForAdapterPosition(1).itemView.performClick();
        Host.idle();
        content().getView().findViewById(R.id.btn_shuffle).performClick();
        Host.idle();
        long shuffled = PlaybackQueue.currentSongId;
        // A second setUp and start read back what the album shuffle saved.
        Host.setUp(true);
        start();
        assertEquals(2, PlaybackQueue.queue.size());
        // The restored queue keeps list order (ids 4 then 5), while the current song is the one
        // the shuffle picked.
        assertEquals(4, PlaybackQueue.queue.get(0).getId());
        assertEquals(5, PlaybackQueue.queue.get(1).getId());
        assertEquals(shuffled, PlaybackQueue.currentSongId);
    }

    @Test
    public void widgetShowsTheSongAndDrivesTheService() {
        start();
        tapSong(1);
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(Host.app()));
        // The widget is created after a song plays, so its first drawing already shows Morning
        // Light.
        int id = widgets.createWidget(MusicWidgetProvider.class, R.layout.widget_music);
        View widget = widgets.getViewFor(id);
        assertEquals("Morning Light", ((TextView) widget.findViewById(R.id.widget_title)).getText().toString());
        widget.findViewById(R.id.widget_play_pause).performClick();
        Host.idle();
        assertTrue(PlaybackQueue.isPaused);
        widget = widgets.getViewFor(id);
        // After the pause the widget is drawn again, and its button now reads play.
        assertEquals(main.getString(R.string.play), ((TextView) widget.findViewById(R.id.widget_play_pause)).getText().toString());
        widget.findViewById(R.id.widget_next).performClick();
        Host.idle();
        // Next from the widget moves from index 1 to Old Radio at index 2.
        assertEquals(2, PlaybackQueue.currentIndex);
        assertEquals("Old Radio", ((TextView) widgets.getViewFor(id).findViewById(R.id.widget_title)).getText().toString());

        click(R.id.btn_shuffle);
        // Toggling shuffle in the panel broadcasts a widget update addressed to this widget's id.
        Intent redraw = shadowOf(Host.app()).getBroadcastIntents().get(shadowOf(Host.app()).getBroadcastIntents().size() - 1);
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_UPDATE, redraw.getAction());
        assertEquals(id, redraw.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)[0]);

        widgets.getViewFor(id).findViewById(R.id.widget_song).performClick();
        Intent open = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), open.getComponent().getClassName());
        // Starting the main screen with the widget's intent opens it with the panel expanded on
        // the current song.
        main = Host.start(open);
        assertEquals(PanelState.EXPANDED, panelState());
        assertEquals("Old Radio", text(R.id.playback_song_title));
    }

    @Test
    public void visualizerDrawsTheAudioOnceRecordingIsGranted() {
        start();
        tapSong(1);
        View page = showPage(player(), PlaySongFragment.PAGE_VISUALIZER).getView();
        // The prompt to enable the visualizer stays visible until the recording permission is
        // granted.
        assertEquals(View.VISIBLE, page.findViewById(R.id.layout_enable_visualizer).getVisibility());
        page.findViewById(R.id.btn_enable_visualizer).performClick();
        Host.idle();
        // The permission request runs in the Dexter activity that the button started, so it is
        // built from that intent and answered there.
        DexterActivity dexter = Robolectric.buildActivity(DexterActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(dexter).getLastRequestedPermission();
        shadowOf(Host.app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        dexter.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        Host.idle();
        // The grant hides the prompt on the visualizer page.
        assertEquals(View.GONE, page.findViewById(R.id.layout_enable_visualizer).getVisibility());

        Visualizer visualizer = ReflectionHelpers.getField(Host.service, "visualizer");
        // Every captured sample gets the same byte, so the capture hands the view data to draw.
        shadowOf(visualizer).setSource(new ShadowVisualizer.VisualizerSource() {
            @Override
            public int getWaveForm(byte[] waveform) {
                java.util.Arrays.fill(waveform, (byte) 255);
                return Visualizer.SUCCESS;
            }
        });
        shadowOf(visualizer).triggerDataCapture();
        Host.idle();
        View view = page.findViewById(R.id.visualizer_full_view);
        Canvas canvas = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        // A 1x1 canvas is enough, because only the fact that a path was drawn is checked.
        assertTrue(shadowOf(canvas).hasDrawnPath());
    }
}
