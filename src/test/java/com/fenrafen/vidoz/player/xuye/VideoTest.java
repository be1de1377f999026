/*
 * Drives the main screen's video, folder and history tabs, the folder screen and the player under
 * Robolectric, against the four videos present at start. start() brings up the splash and the main
 * screen before each test, keeping the controller so tests can pause, resume or recreate it. The
 * helpers find rows, action sheets, dialogs and search views, and read list texts row by row.
 * Results are checked through the app's preferences (history ids, play-last and timer keys), the
 * store rows read back with storedPath, the files under root and the intents the screens start.
 */
package com.fenrafen.vidoz.player.xuye;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bumptech.glide.request.Request;
import com.fenrafen.vidoz.player.xuye.activity.MainActivity;
import com.fenrafen.vidoz.player.xuye.activity.SplashActivity;
import com.fenrafen.vidoz.player.xuye.exoplayer.VPlayerActivity;
import com.fenrafen.vidoz.player.xuye.f.PlaybackSpeedUtils;
import com.fenrafen.vidoz.player.xuye.f.MediaLibrary;
import com.fenrafen.vidoz.player.xuye.f.PlaybackQueue;
import com.fenrafen.vidoz.player.xuye.f.PrefsUtils;
import com.fenrafen.vidoz.player.xuye.fragment.FolderVideosFragment;
import com.fenrafen.vidoz.player.xuye.fragment.VideoActionDialog;
import com.fenrafen.vidoz.player.xuye.fragment.VideoTabsFragment;
import com.fenrafen.vidoz.player.xuye.view.MySwitch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = VideoTest.RecordingMediaPlayer.class)
public class VideoTest {

    /** Keeps the speed and pitch the player was given (a no-op under Robolectric otherwise). */
    @Implements(MediaPlayer.class)
    public static class RecordingMediaPlayer extends ShadowMediaPlayer {
        /**
         * Last PlaybackParams handed to any MediaPlayer. It is static so tests can read it without
         * reaching the player, and start() resets it to null so one test's value cannot satisfy
         * another's assertion.
         */
        static PlaybackParams params;

        @Implementation
        protected void setPlaybackParams(PlaybackParams params) {
            RecordingMediaPlayer.params = params;
        }
    }

    /**
     * Kept beyond setup so tests can pause, resume and recreate the main screen. After recreate
     * the activity instance changes, so main must be read again.
     */
    private ActivityController<MainActivity> mainScreen;
    private MainActivity main;
    private SharedPreferences prefs;
    /**
     * Expected paths are built from this directory, e.g. root plus Movies/Trips/harbour.mp4.
     */
    private final File root = Environment.getExternalStorageDirectory();

    @Before
    public void start() throws Exception {
        Host.setUp(true);
        RecordingMediaPlayer.params = null;
        // As Host.start(), keeping the controller to pause and resume the main screen.
        Robolectric.buildActivity(SplashActivity.class).setup();
        // The splash starts the main screen only after 300 ms of clock, as StartTest also
        // advances. The intent it started is then taken from the application's queue.
        Host.advance(300);
        mainScreen = Robolectric.buildActivity(MainActivity.class,
                shadowOf(Host.app()).getNextStartedActivity()).setup();
        // Lets posted work such as list loads finish before tests read the lists.
        Host.idle();
        main = mainScreen.get();
        prefs = PrefsUtils.getPreferences(main);
    }

    @Test
    public void videosTabListsSearchesAndRefreshes() throws Exception {
        RecyclerView list = list(VideoTabsFragment.TAB_VIDEO);
        // The ids run 4, 3, 2, 1 down this list (birthday 4, ski 3, harbour 2, beach 1), as the
        // history preference shows in other tests. Rows inserted later come first, as addVideo's
        // later date also shows.
        assertEquals(Arrays.asList("birthday.mp4", "ski.mp4", "harbour.mp4", "beach.mp4"), titles(list));
        View row = row(list, 0);
        assertEquals("00:31", text(row, R.id.duration));
        assertEquals("640x480", text(row, R.id.resolution));
        // The thumbnail's tag holds a Glide Request, showing that a load was started for it.
        assertTrue(row.findViewById(R.id.thumbnail).getTag() instanceof Request);

        SearchView search = searchView(tabs().getView());
        // Matching ignores case: AR finds harbour.
        search.setQuery("AR", false);
        assertEquals(Arrays.asList("harbour.mp4"), titles(list));
        // A blank query keeps the previous filter instead of listing all videos.
        search.setQuery(" ", false);
        assertEquals(Arrays.asList("harbour.mp4"), titles(list));
        // With no match, the list is hidden and the empty text is shown instead.
        search.setQuery("zzz", false);
        View page = tabs().getPageFragment(VideoTabsFragment.TAB_VIDEO).getView();
        assertEquals(View.VISIBLE, page.findViewById(R.id.text_no_item).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.swipe_refresh_layout).getVisibility());
        search.setQuery("", false);
        assertEquals(4, list.getAdapter().getItemCount());

        addVideo("Movies/new.mp4");
        startRefresh(page);
        // The shown list changes on the main thread only, together with the adapter's notice.
        assertEquals(4, list.getAdapter().getItemCount());
        // titles() idles first, so the posted result lands. The new file, dated ten seconds ahead,
        // is then on top.
        assertEquals("new.mp4", titles(list).get(0));
        // The spinner stops when the result arrives.
        assertFalse(((SwipeRefreshLayout) page.findViewById(R.id.swipe_refresh_layout)).isRefreshing());
    }

    @Test
    public void foldersTabOpensAFolderWithItsOwnSearch() throws Exception {
        RecyclerView folders = list(VideoTabsFragment.TAB_FOLDERS);
        // Each folder is named by the directory that directly holds its videos.
        assertEquals(Arrays.asList("Camera", "Winter", "Trips"), texts(folders, R.id.folder_name));

        // Row 2 is Trips. Opening it replaces the content with a FolderVideosFragment.
        row(folders, 2).performClick();
        Host.idle();
        FolderVideosFragment folder = (FolderVideosFragment) content();
        RecyclerView list = folder.getView().findViewById(R.id.rv_videos);
        // Only direct children of Trips are listed. ski lies in Trips/Winter and does not appear.
        assertEquals(Arrays.asList("harbour.mp4", "beach.mp4"), titles(list));
        row(list, 1).performClick();
        Host.idle();
        assertEquals(new File(root, "Movies/Trips/beach.mp4").getPath(),
                shadowOf(main).getNextStartedActivity().getStringExtra("video_path"));
        // History stores video ids, newest first, each followed by a comma. beach has id 1.
        assertEquals("1,", prefs.getString("pref_list_history_video", ""));

        addVideo("Movies/Trips/pier.mp4");
        startRefresh(folder.getView());
        // Still two rows: the refreshed list arrives only once the main looper runs, on the next
        // line.
        assertEquals(2, list.getAdapter().getItemCount());
        Host.idle();
        SearchView search = searchView(folder.getView());
        search.setIconified(false);
        search.setQuery("bea", false);
        assertEquals(Arrays.asList("beach.mp4"), titles(list));
        // The first back press only collapses the open search and drops its filter, so pier shows
        // too. The second press leaves the folder.
        main.onBackPressed();
        Host.idle();
        assertTrue(search.isIconified());
        assertEquals(Arrays.asList("pier.mp4", "harbour.mp4", "beach.mp4"), titles(list));
        main.onBackPressed();
        Host.idle();
        assertTrue(content() instanceof VideoTabsFragment);

        addVideo("Music/Oren Black/clip.mp4");
        startRefresh(tabs().getPageFragment(VideoTabsFragment.TAB_FOLDERS).getView());
        folders = list(VideoTabsFragment.TAB_FOLDERS);
        // Three until the posted load runs. texts() idles first and then sees four folders.
        assertEquals(3, folders.getAdapter().getItemCount());
        assertEquals(4, texts(folders, R.id.folder_name).size());
    }

    @Test
    public void historyTabShowsTheTappedVideosNewestFirstAtMostTwenty() {
        RecyclerView videos = list(VideoTabsFragment.TAB_VIDEO);
        // beach (id 1) and then ski (id 3) are tapped, so the history reads 3,1, and lists ski
        // first.
        row(videos, 3).performClick();  // beach
        row(videos, 1).performClick();  // ski
        Host.idle();
        assertEquals(Arrays.asList("ski.mp4", "beach.mp4"), titles(list(VideoTabsFragment.TAB_HISTORY)));

        // Twenty ids, 101 to 120, that match no stored video fill the history to its limit.
        StringBuilder old = new StringBuilder();
        for (int id = 101; id <= 120; id++) {
            old.append(id).append(',');
        }
        prefs.edit().putString("pref_list_history_video", old.toString()).apply();
        // Tapping birthday (id 4) puts 4 in front and drops the oldest id, 120. The list stays at
        // twenty: 4, 101, ..., 119.
        row(videos, 0).performClick();
        String[] ids = prefs.getString("pref_list_history_video", "").split(",");
        assertEquals(20, ids.length);
        assertEquals("4", ids[0]);
        assertEquals("119", ids[19]);

        // Rebuilt by the framework while a folder is open, the tabs that back returns to keep
        // their kinds of list.
        row(list(VideoTabsFragment.TAB_FOLDERS), 2).performClick();
        Host.idle();
        // Rebuilds the activity and its fragments from saved state.
        mainScreen.recreate();
        main = mainScreen.get();
        Host.idle();
        main.onBackPressed();
        Host.idle();
        // Ids 101 to 119 name no video and are left out, so only birthday is shown.
        assertEquals(Arrays.asList("birthday.mp4"), titles(list(VideoTabsFragment.TAB_HISTORY)));
    }

    @Test
    public void tappedVideoPlaysAndPlayLastReopensIt() {
        // Starts music playback so that the video tap below can be seen pausing it.
        MediaLibrary.playShuffled(main, MediaLibrary.loadSongs(main, null), 0, 0);
        Host.advance(100);
        assertTrue(PlaybackQueue.isPlaying);

        row(list(VideoTabsFragment.TAB_VIDEO), 2).performClick();
        Host.idle();
        // Opening a video pauses the music queue rather than stopping it.
        assertTrue(PlaybackQueue.isPaused);
        assertEquals("2,", prefs.getString("pref_list_history_video", ""));
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(VPlayerActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("harbour.mp4", intent.getStringExtra("video_name"));
        String harbour = new File(root, "Movies/Trips/harbour.mp4").getPath();
        assertEquals(harbour, intent.getStringExtra("video_path"));

        // Paused as it would be under the player, then resumed below so the tabs check play-last
        // again.
        mainScreen.pause();
        ActivityController<VPlayerActivity> player = Robolectric.buildActivity(VPlayerActivity.class, intent).setup();
        // Ten seconds of clock let the shadow player prepare, start and move its position on.
        Host.advance(10_000);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(mediaPlayer(player.get())).getState());
        // Leaving the player saves the video and its position as play-last. The saved time is at
        // least the ten seconds just played.
        player.pause().stop().destroy();
        assertTrue(prefs.getBoolean("play_last_video", false));
        assertEquals(harbour, prefs.getString("last_video_path", null));
        assertEquals("harbour.mp4", prefs.getString("last_video_title", null));
        long time = prefs.getLong("last_video_time", 0);
        assertTrue(time >= 10_000);

        mainScreen.resume();
        // On resume the tabs read the play-last preferences and show the button.
        Host.advance(1000);
        FloatingActionButton playLast = tabs().getView().findViewById(R.id.btn_play_last_video);
        assertEquals(View.VISIBLE, playLast.getVisibility());
        playLast.performClick();
        Intent again = shadowOf(main).getNextStartedActivity();
        assertEquals(harbour, again.getStringExtra("video_path"));
        // The saved position travels in the intent as last_video_time.
        assertEquals(time, again.getLongExtra("last_video_time", 0));
        player = Robolectric.buildActivity(VPlayerActivity.class, again).setup();
        Host.advance(100);
        assertFalse(player.get().isFinishing());
        // The new player seeks to at least the saved position.
        assertTrue(shadowOf(mediaPlayer(player.get())).getCurrentPositionRaw() >= time);

        // With the file gone, the next resume hides the button and clears play_last_video.
        assertTrue(new File(harbour).delete());
        mainScreen.pause().resume();
        Host.advance(1000);
        assertEquals(View.GONE, playLast.getVisibility());
        assertFalse(prefs.getBoolean("play_last_video", true));
    }

    @Test
    public void aVideoThatCannotBeOpenedClosesThePlayer() {
        String ski = new File(root, "Movies/Trips/Winter/ski.mp4").getPath();
        // Makes the shadow player's data source throw for ski's path. Row 1 of the video tab is
        // ski.
        ShadowMediaPlayer.addException(DataSource.toDataSource(ski), new IOException());
        VPlayerActivity player = openPlayer(1);
        assertTrue(player.isFinishing());
        // The player reports the failure with a toast and finishes.
        assertEquals(main.getString(R.string.cannot_play_video), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void speedPitchAndSleepTimerOfThePlayer() {
        VPlayerActivity player = openPlayer(0);
        player.findViewById(R.id.btn_speed).performClick();
        Host.idle();
        Host.dialogView(player, DialogFragment.class).findViewById(R.id.btn_increase_speed).performClick();
        // One press of increase gives 1.05. The value is both saved for the app and handed to the
        // MediaPlayer.
        assertEquals(1.05f, PlaybackSpeedUtils.getSpeed(player), 0.001f);
        assertEquals(1.05f, RecordingMediaPlayer.params.getSpeed(), 0.001f);
        dismissDialogs(player);

        player.findViewById(R.id.btn_pitch).performClick();
        Host.idle();
        SeekBar pitch = Host.dialogView(player, DialogFragment.class).findViewById(R.id.seek_bar_speed);
        pitch.setProgress(15);
        // setProgress does not end a drag, so the listener is fetched by reflection and told the
        // drag stopped. The assertions below depend on that call: progress 15 gives pitch 1.5.
        SeekBar.OnSeekBarChangeListener drag = ReflectionHelpers.getField(pitch, "mOnSeekBarChangeListener");
        drag.onStopTrackingTouch(pitch);
        assertEquals(1.5f, PlaybackSpeedUtils.getPitch(player), 0.001f);
        assertEquals(1.5f, RecordingMediaPlayer.params.getPitch(), 0.001f);
        // The earlier speed is sent again with the new pitch, as one PlaybackParams carries both.
        assertEquals(1.05f, RecordingMediaPlayer.params.getSpeed(), 0.001f);
        dismissDialogs(player);

        // Kept for the next video.
        RecordingMediaPlayer.params = null;
        // With params cleared first, any values recorded now must come from the new player
        // applying the saved speed and pitch on opening.
        VPlayerActivity next = openPlayer(0);
        assertEquals(1.05f, RecordingMediaPlayer.params.getSpeed(), 0.001f);
        assertEquals(1.5f, RecordingMediaPlayer.params.getPitch(), 0.001f);

        next.findViewById(R.id.btn_timer).performClick();
        Host.idle();
        View timer = Host.dialogView(next, DialogFragment.class);
        // Four presses of remove bring the countdown to the 1 minute checked below.
        for (int i = 0; i < 4; i++) {
            timer.findViewById(R.id.btn_remove_one).performClick();
        }
        ((MySwitch) timer.findViewById(R.id.btn_enable_timer)).setChecked(true);
        assertTrue(prefs.getBoolean("pref_enable_video_timer", false));
        assertEquals(1, prefs.getInt("pref_video_time_countdown", 0));
        // The timer counts from when it was enabled: at 59 s the player is still open, and at 60 s
        // it closes.
        Host.advance(59_000);
        assertFalse(next.isFinishing());
        Host.advance(1_000);
        assertTrue(next.isFinishing());
        // Once it fires, the timer switches itself off and zeroes its start time.
        assertFalse(prefs.getBoolean("pref_enable_video_timer", true));
        assertEquals(0, prefs.getLong("pref_video_start_timer", -1));
    }

    @Test
    public void detailsShareAndCutOfAVideo() {
        RecyclerView list = list(VideoTabsFragment.TAB_VIDEO);
        String birthday = new File(root, "DCIM/Camera/birthday.mp4").getPath();
        // The detail dialog lists the name, the duration and the full path.
        videoAction(list, 0, R.id.action_detail);
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertTrue(message.getText().toString().contains("birthday.mp4"));
        assertTrue(message.getText().toString().contains("00:31"));
        assertTrue(message.getText().toString().contains(birthday));

        videoAction(list, 0, R.id.action_share);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        // Share goes through a chooser that wraps an ACTION_SEND with the video as EXTRA_STREAM.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The video is passed as a content URI under the app's provider authority, not as a file
        // path.
        assertEquals("content", stream.getScheme());
        assertEquals("com.fenrafen.vidoz.player.xuye.provider", stream.getAuthority());
        assertTrue(stream.getPath().endsWith("/DCIM/Camera/birthday.mp4"));

        // Cut starts an activity for a market details URI.
        videoAction(list, 0, R.id.action_cut);
        assertEquals(Uri.parse("market://details?id=com.editor.mp3.cutter.ringtone.video.maker.trimmer"),
                shadowOf(main).getNextStartedActivity().getData());

        // Rebuilt by the framework (the device turned), the sheet has lost its list: a tap only
        // closes it.
        row(list, 0).findViewById(R.id.btn_more).performClick();
        Host.idle();
        mainScreen.recreate();
        main = mainScreen.get();
        Host.idle();
        tapAction(R.id.action_rename);
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            assertFalse(f instanceof VideoActionDialog);
        }
    }

    @Test
    public void renameChangesFileAndStoreButRefusesAClashOrNoName() throws Exception {
        RecyclerView list = list(VideoTabsFragment.TAB_VIDEO);
        // Row 2 is harbour. BEACH would become BEACH.mp4 beside beach.mp4, which is refused
        // because names are compared without regard to case.
        rename(list, 2, "BEACH");
        assertEquals(main.getString(R.string.msg_file_path_exist), ShadowToast.getTextOfLatestToast());
        // A name made only of blanks counts as empty, and harbour stays in place.
        rename(list, 2, "  ");
        assertEquals(main.getString(R.string.msg_video_title_empty), ShadowToast.getTextOfLatestToast());
        assertTrue(new File(root, "Movies/Trips/harbour.mp4").exists());

        // The extension is carried over: port becomes port.mp4, and the store row of harbour (id
        // 2) gets the new path.
        rename(list, 2, "port");
        assertEquals(main.getString(R.string.rename_video_success), ShadowToast.getTextOfLatestToast());
        assertFalse(new File(root, "Movies/Trips/harbour.mp4").exists());
        assertTrue(new File(root, "Movies/Trips/port.mp4").exists());
        assertEquals("port.mp4", titles(list).get(2));
        assertEquals(new File(root, "Movies/Trips/port.mp4").getPath(), storedPath(2));

        // A file name with no extension keeps none.
        addVideo("Movies/Trips/clip");
        pullToRefresh(tabs().getPageFragment(VideoTabsFragment.TAB_VIDEO).getView());
        rename(list, 0, "reel");
        assertEquals("reel", titles(list).get(0));
        assertTrue(new File(root, "Movies/Trips/reel").exists());
    }

    @Test
    public void renameInAFolderScreen() {
        row(list(VideoTabsFragment.TAB_FOLDERS), 2).performClick();
        Host.idle();
        RecyclerView list = content().getView().findViewById(R.id.rv_videos);
        // Folder row 1 is beach. Harbour clashes with harbour.mp4 whatever the case.
        rename(list, 1, "Harbour");
        assertEquals(main.getString(R.string.msg_file_path_exist), ShadowToast.getTextOfLatestToast());
        rename(list, 1, "sand");
        assertEquals(Arrays.asList("harbour.mp4", "sand.mp4"), titles(list));
        assertTrue(new File(root, "Movies/Trips/sand.mp4").exists());
        // beach has id 1.
        assertEquals(new File(root, "Movies/Trips/sand.mp4").getPath(), storedPath(1));
    }

    @Test
    public void deleteRemovesFileAndStoreRowAndSwitchesPlayLastOff() {
        String birthday = new File(root, "DCIM/Camera/birthday.mp4").getPath();
        // History holds birthday (4) and beach (1), and play-last points at birthday, so deleting
        // birthday must update both.
        prefs.edit().putString("pref_list_history_video", "4,1,")
                .putBoolean("play_last_video", true).putString("last_video_path", birthday).apply();
        // A pause and resume makes the tabs read the new preferences.
        mainScreen.pause().resume();
        Host.idle();
        View playLast = tabs().getView().findViewById(R.id.btn_play_last_video);
        assertEquals(View.VISIBLE, playLast.getVisibility());

        videoAction(list(VideoTabsFragment.TAB_VIDEO), 0, R.id.action_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button confirms. A second of clock lets the deletion and the list reloads
        // finish.
        Host.advance(1000);
        assertFalse(new File(birthday).exists());
        assertNull(storedPath(4));
        assertEquals(Arrays.asList("ski.mp4", "harbour.mp4", "beach.mp4"), titles(list(VideoTabsFragment.TAB_VIDEO)));
        assertEquals(Arrays.asList("beach.mp4"), titles(list(VideoTabsFragment.TAB_HISTORY)));
        // Camera held only birthday, so two folders remain.
        assertEquals(2, list(VideoTabsFragment.TAB_FOLDERS).getAdapter().getItemCount());
        assertFalse(prefs.getBoolean("play_last_video", true));
        assertEquals(View.GONE, playLast.getVisibility());
    }

    /**
     * btn_more opens the VideoActionDialog sheet. After idling, the sheet is attached and
     * tapAction can click in it.
     */
    private void videoAction(RecyclerView list, int position, int action) {
        row(list, position).findViewById(R.id.btn_more).performClick();
        Host.idle();
        tapAction(action);
    }

    private void tapAction(int action) {
        // Clicks the action in every attached sheet. With none attached, nothing is clicked and no
        // error is raised.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof VideoActionDialog) {
                ((VideoActionDialog) f).getDialog().findViewById(action).performClick();
            }
        }
        Host.idle();
    }

    private void rename(RecyclerView list, int position, String name) {
        videoAction(list, position, R.id.action_rename);
        // The rename action opens an AlertDialog with an edit_text field, and its positive button
        // applies the name.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edit_text)).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
    }

    /**
     * Reads the _data of one video row by id. It returns null when no row has that id, as after a
     * delete.
     */
    private String storedPath(long id) {
        try (Cursor c = main.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Video.Media.DATA}, MediaStore.Video.Media._ID + "=?",
                new String[]{String.valueOf(id)}, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    private VPlayerActivity openPlayer(int position) {
        row(list(VideoTabsFragment.TAB_VIDEO), position).performClick();
        Host.idle();
        VPlayerActivity player = Robolectric.buildActivity(VPlayerActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        // 100 ms lets the player open its data source and start.
        Host.advance(100);
        return player;
    }

    /**
     * Dismisses every fragment of the activity, so it expects only dialog fragments there, as on
     * the player screen.
     */
    private static void dismissDialogs(android.support.v4.app.FragmentActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            ((DialogFragment) f).dismiss();
        }
        Host.idle();
    }

    private static MediaPlayer mediaPlayer(VPlayerActivity player) {
        // The player's MediaPlayer, read by reflection from its field named player.
        return ReflectionHelpers.getField(player, "player");
    }

    private void addVideo(String path) throws Exception {
        File file = new File(root, path);
        // createNewFile returns false, failing the test, if the file already exists.
        assertTrue(file.createNewFile());
        ContentValues values = new ContentValues();
        values.put(MediaStore.Video.Media.DATA, file.getPath());
        values.put(MediaStore.Video.Media.DISPLAY_NAME, file.getName());
        values.put(MediaStore.Video.Media.DURATION, 1000);
        // Dated ten seconds past now, which is later than every seeded row, so the new video sorts
        // first. The duration is 1000 ms.
        values.put(MediaStore.Video.Media.DATE_ADDED, System.currentTimeMillis() / 1000 + 10);
        main.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
    }

    private static void pullToRefresh(View page) {
        // Starts the refresh, then lets the result reach the list.
        startRefresh(page);
        Host.idle();
    }

    /** A pull-to-refresh whose load has not come back to the main thread yet. */
    private static void startRefresh(View page) {
        SwipeRefreshLayout layout = page.findViewById(R.id.swipe_refresh_layout);
        // setRefreshing(true) shows the spinner but does not call the listener, so onRefresh is
        // called directly through the mListener field.
        layout.setRefreshing(true);
        SwipeRefreshLayout.OnRefreshListener listener = ReflectionHelpers.getField(layout, "mListener");
        listener.onRefresh();
    }

    /** The row at the position, scrolled into the small test window. */
    private static View row(RecyclerView list, int position) {
        // findViewHolderForAdapterPosition gives null for rows that are not laid out, so the list
        // is scrolled there and laid out first.
        list.scrollToPosition(position);
        Host.idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private Fragment content() {
        return main.getSupportFragmentManager().findFragmentById(R.id.content_layout);
    }

    private VideoTabsFragment tabs() {
        return (VideoTabsFragment) content();
    }

    private RecyclerView list(int tab) {
        // The folders tab has its own list id. The video and history tabs both use rv_videos.
        return tabs().getPageFragment(tab).getView().findViewById(tab == VideoTabsFragment.TAB_FOLDERS
                ? R.id.rv_folders : R.id.rv_videos);
    }

    private static SearchView searchView(View screen) {
        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        // The search view is the action view of the toolbar's search item.
        return (SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView();
    }

    private static List<String> titles(RecyclerView list) {
        return texts(list, R.id.title);
    }

    /** One text of every row, bound one by one (the small test window lays out only a few). */
    private static List<String> texts(RecyclerView list, int id) {
        // Idles first, so any posted list update is applied before counting.
        Host.idle();
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Binding a fresh holder for each position reads every row, not only those laid out.
            // View type 0 is assumed for all rows.
            RecyclerView.ViewHolder holder = list.getAdapter().createViewHolder(list, 0);
            list.getAdapter().bindViewHolder(holder, i);
            texts.add(text(holder.itemView, id));
        }
        return texts;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
