/*
 * Drives the video player through Robolectric the way a user would: it taps drawer items, toolbar
 * buttons, settings rows and the back key, then checks the content fragment, the sliding panel,
 * dialogs, preferences and the intents the activity started. Every test first calls
 * Host.setUp(true), then reaches MainActivity either through Host.start or through startMain,
 * which runs SplashActivity and follows the intent it starts. The helpers act first and then call
 * Host.idle and Host.settle, so each assertion reads the state after the tap's queued work. sent
 * reads and consumes the next started intent, so each store or mail check sees only the intent
 * from the tap just made.
 */
package com.fenrafen.vidoz.player.xuye;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.bsoft.core.i;
import com.fenrafen.vidoz.player.xuye.activity.MainActivity;
import com.fenrafen.vidoz.player.xuye.activity.SplashActivity;
import com.fenrafen.vidoz.player.xuye.f.MediaLibrary;
import com.fenrafen.vidoz.player.xuye.f.PrefsUtils;
import com.fenrafen.vidoz.player.xuye.fragment.FolderVideosFragment;
import com.fenrafen.vidoz.player.xuye.fragment.MainFragment;
import com.fenrafen.vidoz.player.xuye.fragment.SettingsFragment;
import com.fenrafen.vidoz.player.xuye.fragment.VideoTabsFragment;
import com.fenrafen.vidoz.player.xuye.model.Song;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

    /**
     * Package id of the paid edition; the store links and the reminder point at it, and installPro
     * registers a package under this id so the app finds pro present.
     */
    private static final String PRO = "com.fenrafen.vidoz.player.xuye.pro";

    // --- 1. Drawer ---

    @Test
    public void drawerVideoAndMusicSwitchTheContentAndSettingsGoesOnTheBackStack() throws Exception {
        Host.setUp(true);
        MainActivity main = Host.start();
        // The first content fragment is kept so the test can show that picking Video while videos
        // are showing reuses the same instance instead of replacing it.
        Fragment videos = content(main);

        pick(main, R.id.nav_video);
        assertSame(videos, content(main));
        assertFalse(drawer(main).isDrawerOpen(GravityCompat.START));

        // Music swaps in a MainFragment and shows the fake playback control, and the panel gets a
        // height above zero.
        pick(main, R.id.nav_music);
        Fragment music = content(main);
        assertTrue(music instanceof MainFragment);
        assertEquals(View.VISIBLE, main.findViewById(R.id.fake_playback_control).getVisibility());
        assertTrue(panel(main).getPanelHeight() > 0);
        // Picking Music again must keep the same fragment, just as Video did above.
        pick(main, R.id.nav_music);
        assertSame(music, content(main));

        // Settings is the only item here that goes on the back stack, so the count becomes one and
        // back returns to music.
        pick(main, R.id.nav_setting);
        assertTrue(content(main) instanceof SettingsFragment);
        assertEquals(1, main.getSupportFragmentManager().getBackStackEntryCount());

        // After back pops settings, Video brings a VideoTabsFragment and the panel height drops
        // back to zero.
        back(main);
        pick(main, R.id.nav_video);
        assertTrue(content(main) instanceof VideoTabsFragment);
        assertEquals(0, panel(main).getPanelHeight());
    }

    @Test
    public void drawerLinksOpenTheStoreAndTheMail() throws Exception {
        Host.setUp(true);
        MainActivity main = Host.start();

        // Each pick is followed by one sent call, so every check reads exactly the intent of its
        // own tap.
        pick(main, R.id.nav_rate);
        assertEquals("market://details?id=com.fenrafen.vidoz.player.xuye", sent(main).getDataString());
        pick(main, R.id.nav_pro);
        assertEquals("market://details?id=" + PRO, sent(main).getDataString());
        pick(main, R.id.nav_more_app);
        assertEquals("market://search?q=pub:Fenrafen", sent(main).getDataString());
        pick(main, R.id.nav_feedback);
        // The started intent wraps the mail intent in EXTRA_INTENT, so the SENDTO action and
        // mailto data are read from that extra.
        Intent mail = sent(main).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:support@app.example", mail.getDataString());
    }

    @Test
    public void storeLinksFallBackToTheBrowserWithoutAStoreApp() throws Exception {
        Host.setUp(true);
        MainActivity main = Host.start();
        // A browser that handles https VIEW intents is registered and checkActivities is turned
        // on, so a start that no activity resolves fails instead of being recorded.
        ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Main");
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("https");
        shadowOf(Host.app().getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(Host.app().getPackageManager()).addIntentFilterForActivity(browser, web);
        shadowOf(Host.app()).checkActivities(true);

        // No activity handles the market search intent, so the web address of the same search is
        // the intent that gets started.
        pick(main, R.id.nav_more_app);
        assertEquals("https://play.google.com/store/apps/search?q=pub:Fenrafen", sent(main).getDataString());
    }

    @Test
    public void drawerAboutAndOurAppsShowTheirDialogs() throws Exception {
        Host.setUp(true);
        MainActivity main = Host.start();

        pick(main, R.id.nav_info);
        assertEquals("Version: 1.0", message(ShadowDialog.getLatestDialog()));

        pick(main, R.id.nav_our_apps);
        // Our apps shows a DialogFragment under this tag; the test checks its type and that its
        // dialog is on screen.
        Fragment ours = main.getSupportFragmentManager().findFragmentByTag("CrsDialogFragment");
        assertTrue(ours instanceof i);
        assertTrue(((DialogFragment) ours).getDialog().isShowing());
    }

    // --- 2. Back ---

    @Test
    public void backClosesDrawerPanelAndSearchesPopsThenFinishes() throws Exception {
        Host.setUp(true);
        // A saved current song is what lets ACTION_EXPANDED_PANEL open the player expanded, as the
        // start-up test below shows.
        savePlaybackState();
        MainActivity main = startMain(new Intent(MainActivity.ACTION_EXPANDED_PANEL)).get();
        assertEquals(SlidingUpPanelLayout.PanelState.EXPANDED, panel(main).getPanelState());
        back(main);
        assertEquals(SlidingUpPanelLayout.PanelState.COLLAPSED, panel(main).getPanelState());

        pick(main, R.id.nav_video);
        // Search is opened first and the drawer second, so back must undo them in reverse: the
        // drawer closes while search stays open, and only the next back collapses search.
        SearchView search = openSearch(content(main));
        openDrawer(main);
        back(main);
        assertFalse(drawer(main).isDrawerOpen(GravityCompat.START));
        assertFalse(search.isIconified());
        back(main);
        assertTrue(search.isIconified());

        VideoTabsFragment tabs = (VideoTabsFragment) content(main);
        // Tapping the first folder row opens FolderVideosFragment, which gives back a fragment to
        // pop later.
        RecyclerView folders = tabs.getPageFragment(VideoTabsFragment.TAB_FOLDERS).getView().findViewById(R.id.rv_folders);
        folders.findViewHolderForAdapterPosition(0).itemView.performClick();
        Host.idle();
        assertTrue(content(main) instanceof FolderVideosFragment);
        search = openSearch(content(main));
        // Inside the folder screen, back collapses an open search before it pops anything, so the
        // folder fragment is still shown.
        back(main);
        assertTrue(search.isIconified());
        assertTrue(content(main) instanceof FolderVideosFragment);
        back(main);
        assertTrue(content(main) instanceof VideoTabsFragment);
        assertFalse(main.isFinishing());
        // With the tabs as the bottom content and nothing left to undo, back finishes the
        // activity.
        back(main);
        assertTrue(main.isFinishing());
    }

    // --- 3. Settings ---

    @Test
    public void settingsLanguageIsKeptAndAppliedAtTheNextStart() throws Exception {
        Host.setUp(true);
        View settings = openSettings(Host.start());

        settings.findViewById(R.id.language).performClick();
        // The language dialog has ten entries; choosing entry 1 stores "fr" and shows the restart
        // hint as a toast.
        assertEquals(10, choose(1));
        assertEquals("fr", PrefsUtils.getPreferences(Host.app()).getString("pref_language", null));
        assertEquals(Host.app().getString(R.string.restart_to_apply_change), ShadowToast.getTextOfLatestToast());

        // A new SplashActivity applies the stored language to the default Locale, so the choice
        // takes effect only at the next start.
        Robolectric.buildActivity(SplashActivity.class).setup();
        assertEquals("fr", Locale.getDefault().getLanguage());
    }

    @Test
    public void settingsHistorySizeTrimsTheHistory() throws Exception {
        Host.setUp(true);
        View settings = openSettings(Host.start());
        // Twelve ids are stored, each followed by a comma, to give the limit something to trim.
        PrefsUtils.getPreferences(Host.app()).edit()
                .putString("pref_list_history", "1,2,3,4,5,6,7,8,9,10,11,12,").apply();

        settings.findViewById(R.id.num_of_song_history).performClick();
        // Entry 0 sets the limit to 10, which shows in num_of_song and is saved as an int.
        choose(0);
        assertEquals("10", ((TextView) settings.findViewById(R.id.num_of_song)).getText().toString());
        assertEquals(10, PrefsUtils.getPreferences(Host.app()).getInt("pref_num_of_song_history", 0));

        // After loadHistory the stored string keeps only the first ten of the twelve ids, while
        // the returned list holds five songs.
        List<Song> history = MediaLibrary.loadHistory(Host.app());
        assertEquals("1,2,3,4,5,6,7,8,9,10,", PrefsUtils.getPreferences(Host.app()).getString("pref_list_history", null));
        assertEquals(5, history.size());
    }

    @Test
    public void settingsFeedbackAboutAndBuyProWhileProIsMissing() throws Exception {
        Host.setUp(true);
        MainActivity main = Host.start();
        View settings = openSettings(main);

        settings.findViewById(R.id.feedback).performClick();
        Intent mail = sent(main).getParcelableExtra(Intent.EXTRA_INTENT);
        // Feedback in settings sends to a different address than feedback in the drawer.
        assertEquals("mailto:feedback@mail.example", mail.getDataString());
        settings.findViewById(R.id.about).performClick();
        Host.idle();
        assertEquals("Version: 1.0", message(ShadowDialog.getLatestDialog()));
        assertEquals(View.VISIBLE, settings.findViewById(R.id.buy_pro).getVisibility());
        settings.findViewById(R.id.buy_pro).performClick();
        assertEquals("market://details?id=" + PRO, sent(main).getDataString());

        // Once pro is installed, settings is left with back and reopened so its rows are built
        // again, and buy_pro is then hidden.
        installPro();
        back(main);
        settings = openSettings(main);
        assertEquals(View.GONE, settings.findViewById(R.id.buy_pro).getVisibility());
    }

    // --- 4. Start-up rules ---

    @Test
    public void firstLaunchSkipsTheAdAndLaterLaunchesWaitForIt() throws Exception {
        Host.setUp(true);
        // On the first launch, after 300 ms of clock time no interstitial exists, the splash has
        // finished and pref_first_launch has been set to false.
        SplashActivity first = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Host.advance(300);
        assertNull(ReflectionHelpers.getField(first, "interstitialAd"));
        assertTrue(first.isFinishing());
        assertFalse(PrefsUtils.getPreferences(Host.app()).getBoolean("pref_first_launch", true));
        // The MainActivity intent from the first splash is dropped, so the check below reads only
        // what the second splash starts.
        shadowOf(Host.app()).clearNextStartedActivities();

        // A later launch creates interstitialAd during setup, and after the same 300 ms it still
        // starts MainActivity and finishes.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertNotNull(ReflectionHelpers.getField(splash, "interstitialAd"));
        Host.advance(300);
        Intent next = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void expandedPanelActionIsCarriedAndExpandsThePlayerOnlyWithAQueuedSong() throws Exception {
        Host.setUp(true);
        // Without saved playback state the action still reaches MainActivity's intent, but the
        // panel stays collapsed.
        MainActivity empty = startMain(new Intent(MainActivity.ACTION_EXPANDED_PANEL)).get();
        assertEquals(MainActivity.ACTION_EXPANDED_PANEL, empty.getIntent().getAction());
        assertEquals(SlidingUpPanelLayout.PanelState.COLLAPSED, panel(empty).getPanelState());

        savePlaybackState();
        MainActivity queued = startMain(new Intent(MainActivity.ACTION_EXPANDED_PANEL)).get();
        assertEquals(SlidingUpPanelLayout.PanelState.EXPANDED, panel(queued).getPanelState());
    }

    @Test
    public void proReminderComesOnEveryFifthResumeWhileProIsMissing() throws Exception {
        Host.setUp(true);
        // The setup in startMain is the first resume, so the loop counts from 2; only resumes 5
        // and 10 start the store intent, and every other resume starts nothing.
        ActivityController<MainActivity> main = startMain(null);
        for (int resume = 2; resume <= 10; resume++) {
            main.pause().resume();
            Intent store = shadowOf(main.get()).getNextStartedActivity();
            if (resume % 5 == 0) {
                assertEquals("market://details?id=" + PRO, store.getDataString());
            } else {
                assertNull(store);
            }
        }

        // With pro installed, resumes 11 to 15 start nothing, even at 15, which is a multiple of
        // five.
        installPro();
        for (int resume = 11; resume <= 15; resume++) {
            main.pause().resume();
            assertNull(shadowOf(main.get()).getNextStartedActivity());
        }
    }

    // --- helpers ---

    /** Follows SplashActivity, started with the given intent, to MainActivity. */
    private static ActivityController<MainActivity> startMain(Intent launch) {
        Robolectric.buildActivity(SplashActivity.class, launch).setup();
        // After 300 ms of clock time the next started intent is expected to be MainActivity's,
        // still carrying the launch action, and MainActivity is built from it to repeat that
        // handoff.
        Host.advance(300);
        Intent main = shadowOf(Host.app()).getNextStartedActivity();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, main).setup();
        Host.idle();
        return controller;
    }

    /** The playback state the service saves: all songs (type 7), the second one current. */
    private static void savePlaybackState() {
        // At least two songs must load, because index 1 is read; list id -1, the type, the song id
        // and position 1 together mark the second song as current.
        List<Song> songs = MediaLibrary.loadSongs(Host.app(), null);
        PrefsUtils.getPreferences(Host.app()).edit().putLong("song_list_id", -1).putInt("song_type", 7)
                .putLong("song_id", songs.get(1).getId()).putInt("song_pos", 1).apply();
    }

    private static void installPro() {
        // Only the package name is set; registering it with the shadow package manager is enough
        // for the app's pro checks to find it.
        PackageInfo pro = new PackageInfo();
        pro.packageName = PRO;
        shadowOf(Host.app().getPackageManager()).installPackage(pro);
    }

    private static Fragment content(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.content_layout);
    }

    private static DrawerLayout drawer(MainActivity main) {
        return main.findViewById(R.id.drawer_layout);
    }

    private static SlidingUpPanelLayout panel(MainActivity main) {
        return main.findViewById(R.id.sliding_layout);
    }

    /** Taps the navigation icon of the content's toolbar, as the user opens the drawer. */
    private static void openDrawer(MainActivity main) {
        // The first ImageButton child of the toolbar is tapped as the navigation icon; if there is
        // none, nothing is clicked and the assertion below fails.
        Toolbar toolbar = content(main).getView().findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
                break;
            }
        }
        Host.settle(main);
        assertTrue(drawer(main).isDrawerOpen(GravityCompat.START));
    }

    /** Opens the drawer and taps the item. */
    private static void pick(MainActivity main, int item) {
        // The items sit inside the drawer, so the drawer is opened before the tap and the tap's
        // work is run before returning.
        openDrawer(main);
        main.findViewById(item).performClick();
        Host.idle();
        Host.settle(main);
    }

    private static void back(MainActivity main) {
        // onBackPressed is called directly, and idle and settle follow so that a pop or a drawer
        // close has finished before the caller asserts.
        main.onBackPressed();
        Host.idle();
        Host.settle(main);
    }

    private static View openSettings(MainActivity main) {
        // Settings is reached from the music screen, so Music is picked first unless a
        // MainFragment is already the content.
        if (!(content(main) instanceof MainFragment)) {
            pick(main, R.id.nav_music);
        }
        pick(main, R.id.nav_setting);
        return content(main).getView();
    }

    private static SearchView openSearch(Fragment content) {
        Toolbar toolbar = content.getView().findViewById(R.id.toolbar);
        // The search view is the action view of action_search in the toolbar menu; tapping its
        // search button expands it, so isIconified becomes false.
        SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView();
        search.findViewById(android.support.v7.appcompat.R.id.search_button).performClick();
        Host.idle();
        return search;
    }

    private static Intent sent(MainActivity main) {
        // getNextStartedActivity removes the intent it returns, so the next call yields a later
        // intent or null.
        return shadowOf(main).getNextStartedActivity();
    }

    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Picks an entry of the single-choice dialog last shown; gives the number of entries. */
    private static int choose(int index) {
        Host.idle();
        // The latest dialog must be an AlertDialog with a list; the row at index and its adapter
        // id are passed to performItemClick as a tap would pass them.
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        list.performItemClick(list.getChildAt(index), index, list.getItemIdAtPosition(index));
        Host.idle();
        return list.getCount();
    }
}
