/*
 * Hosts the app's single screen: a navigation drawer, a content area holding either the video tabs
 * or the music list, and a sliding panel whose PlaySongFragment shows the current song. onCreate
 * builds the drawer, copies the shuffle and repeat flags into PlaybackQueue, sets up the panel and
 * then picks the content from the stored playing type or the launch action. onStart binds to and
 * starts PlaybackService, and onStop unbinds. The public static handler relays message codes 11 to
 * 14 to the update methods at the bottom, which update the panel fragment and, except for
 * progress, whichever content fragment is showing. The handler and isActive are set in onCreate
 * and cleared in onDestroy.
 */
package com.fenrafen.vidoz.player.xuye.activity;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.bsoft.core.c;
import com.bsoft.core.f;
import com.bsoft.core.g;
import com.bsoft.core.i;
import com.bsoft.core.n;
import com.fenrafen.vidoz.player.xuye.R;
import com.fenrafen.vidoz.player.xuye.model.Song;
import com.fenrafen.vidoz.player.xuye.f.DialogHelper;
import com.fenrafen.vidoz.player.xuye.f.PlaybackQueue;
import com.fenrafen.vidoz.player.xuye.f.PrefsUtils;
import com.fenrafen.vidoz.player.xuye.fragment.BaseDetailFragment;
import com.fenrafen.vidoz.player.xuye.fragment.FolderVideosFragment;
import com.fenrafen.vidoz.player.xuye.fragment.MainFragment;
import com.fenrafen.vidoz.player.xuye.fragment.PlaySongFragment;
import com.fenrafen.vidoz.player.xuye.fragment.PlaylistDetailFragment;
import com.fenrafen.vidoz.player.xuye.fragment.SettingsFragment;
import com.fenrafen.vidoz.player.xuye.fragment.VideoTabsFragment;
import com.fenrafen.vidoz.player.xuye.service.PlaybackService;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.lang.ref.WeakReference;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Launch action checked in both setupPanel and setupSlidingPanel: it forces the music list
     * and, when the queue has a current entry, opens the panel expanded.
     */
    public static final String ACTION_EXPANDED_PANEL = "action_expanded_panel";

    /**
     * Public and static so code outside the activity can reach it; it is null before onCreate and
     * after onDestroy, so a caller has to check it before posting.
     */
    public static MainHandler handler;
    /**
     * True from onCreate until onDestroy.
     */
    public static boolean isActive;

    private DrawerLayout drawerLayout;
    private SlidingUpPanelLayout slidingPanel;
    /**
     * Created in setupSlidingPanel; every update the handler relays reaches this fragment.
     */
    private PlaySongFragment dragFragment;
    private PlaybackService playbackService;
    /**
     * Set from bindService's return in onStart, so onStop only unbinds a binding that was actually
     * made.
     */
    private boolean isBound = false;
    private SharedPreferences preferences;
    private c interstitialAd;
    private f nativeAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The listener passed here finishes the activity when its callback runs.
        nativeAd = new f.a(this, getString(R.string.native_ad_id), new n() {
            @Override
            public void a() {
                MainActivity.this.finish();
            }
        }).a(false).a();
        // Preferences have to be loaded before setupPanel, which reads the playing type and the
        // shuffle and repeat flags from them.
        preferences = PrefsUtils.getPreferences(this);
        setupPanel();
        // Created after setupPanel, so dragFragment is already assigned when a relayed message
        // reaches it.
        handler = new MainHandler(this);
        isActive = true;
        initFullAd();
    }

    private void initFullAd() {
        interstitialAd = c.a(this)
                .a(getResources().getString(R.string.full_ad_id)).b(false);
        interstitialAd.a();
    }

    private void setupPanel() {
        setupDrawer();
        loadPreferences();
        // Must run before showMusicList or showVideoList, because both set slidingPanel's height.
        setupSlidingPanel();
        // A stored type of 1 or the expanded-panel action selects the music list; any other value,
        // including the default 0, selects video.
        if (preferences.getInt("pref_playing_type", 0) == 1 ||
                (getIntent() != null && ACTION_EXPANDED_PANEL.equals(getIntent().getAction()))) {
            showMusicList();
        } else {
            showVideoList();
        }
    }

    private void showMusicList() {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_layout, MainFragment.newInstance())
                .commit();
        slidingPanel.setPanelHeight(getResources().getDimensionPixelSize(R.dimen.playback_control_height));
        findViewById(R.id.fake_playback_control).setVisibility(View.VISIBLE);
        findViewById(R.id.nav_setting).setVisibility(View.VISIBLE);
    }

    private void showVideoList() {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_layout, VideoTabsFragment.newInstance())
                .commit();
        // A height of 0 hides the collapsed panel in video mode; showMusicList restores it from a
        // dimension.
        slidingPanel.setPanelHeight(0);
        findViewById(R.id.fake_playback_control).setVisibility(View.GONE);
        findViewById(R.id.nav_setting).setVisibility(View.GONE);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Intent intent = new Intent(this, PlaybackService.class);
        // Binds on every start and unbinds in onStop, whether or not the connection has come yet.
        // startService is also called so the service keeps running after the unbind.
        isBound = bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        startService(intent);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (isBound) {
            unbindService(serviceConnection);
            isBound = false;
        }
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast expects the binder that PlaybackService returns when this activity binds to
            // it.
            PlaybackService.PlaybackBinder binder = (PlaybackService.PlaybackBinder) service;
            // getAudioSessionId depends on this; playbackService is null until the first
            // connection.
            playbackService = binder.getService();
            isBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The binding stays until onStop unbinds it; the system reconnects it meanwhile.
        }
    };

    private void loadPreferences() {
        // Copies the stored flags into PlaybackQueue's static fields; each defaults to false when
        // it was never saved.
        PlaybackQueue.shuffle = preferences.getBoolean("pref_shuffle", false);
        PlaybackQueue.repeatOne = preferences.getBoolean("pref_repeat_one", false);
        PlaybackQueue.repeatAll = preferences.getBoolean("pref_repeat_all", false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Sends code 9 only when a song is selected (id not -1), playback is paused and the
        // service is running.
        if (PlaybackQueue.currentSongId != -1 && PlaybackQueue.isPaused && PlaybackService.isRunning) {
            PlaybackService.handler.sendEmptyMessage(9);
        }
        checkProVersion();
    }

    private void checkProVersion() {
        // When the pro package is installed, the method returns before touching the counter, so
        // the counter stays unchanged.
        if (PrefsUtils.isPackageInstalled("com.fenrafen.vidoz.player.xuye.pro", getPackageManager())) {
            return;
        }
        SharedPreferences preferences = PrefsUtils.getPreferences(this);
        // The counter starts at 1 and grows by one per check: the first check reads 1 and stores
        // 2, the fifth reads 5 and passes the test, the sixth reads 6 and does not.
        int remindCount = preferences.getInt("pref_buy_pro_version", 1);
        // offer the pro version on every fifth check
        if (remindCount % 5 == 0) {
            g.a(this, "com.fenrafen.vidoz.player.xuye.pro", 3);
        }
        preferences.edit().putInt("pref_buy_pro_version", remindCount + 1).apply();
    }

    private void setupDrawer() {
        drawerLayout = findViewById(R.id.drawer_layout);

        // The toggle's overrides only call super; here it is only registered as a drawer listener.
        ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(this, drawerLayout,
                R.string.drawer_open, R.string.drawer_close) {

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }
        };
        drawerLayout.addDrawerListener(drawerToggle);
        // The nine drawer entries all route to onClick below.
        findViewById(R.id.nav_setting).setOnClickListener(this);
        findViewById(R.id.nav_rate).setOnClickListener(this);
        findViewById(R.id.nav_feedback).setOnClickListener(this);
        findViewById(R.id.nav_info).setOnClickListener(this);
        findViewById(R.id.nav_more_app).setOnClickListener(this);
        findViewById(R.id.nav_our_apps).setOnClickListener(this);
        findViewById(R.id.nav_video).setOnClickListener(this);
        findViewById(R.id.nav_music).setOnClickListener(this);
        findViewById(R.id.nav_pro).setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        // After this, other code that reads the static handler finds null instead of reaching this
        // destroyed activity.
        isActive = false;
        handler = null;
        super.onDestroy();
    }

    public void setDrawerLockMode(int lockMode) {
        drawerLayout.setDrawerLockMode(lockMode);
    }

    public void openDrawer() {
        drawerLayout.openDrawer(GravityCompat.START);
    }

    @Override
    public void onBackPressed() {
        // Back is handled in order: close the open drawer, else collapse the expanded panel, else
        // close a search in the current fragment, else pop a back-stack entry. Only when none of
        // these apply does it call nativeAd, and super.onBackPressed is never called.
        if (drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawers();
        } else if (slidingPanel.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
            slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            // show the full screen ad only now and then
            if (System.currentTimeMillis() % 5 == 0) {
                // The test passes when the millisecond clock ends in 0 or 5, so roughly one
                // collapse in five.
                showFullAd();
            }
        } else {
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_layout);
            // A true result from closeSearch or collapseSearch ends the handling, so the back
            // stack is left alone.
            if (fragment instanceof FolderVideosFragment &&
                    ((FolderVideosFragment) fragment).closeSearch()) {
                return;
            }
            if (fragment instanceof VideoTabsFragment &&
                    ((VideoTabsFragment) fragment).collapseSearch()) {
                return;
            }
            if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                getSupportFragmentManager().popBackStack();
            } else {
                nativeAd.a();
            }
        }
    }

    public void setPanelState(SlidingUpPanelLayout.PanelState state) {
        slidingPanel.setPanelState(state);
    }

    public void collapsePanel() {
        slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
    }

    private void setupSlidingPanel() {
        slidingPanel = findViewById(R.id.sliding_layout);
        // An expanded launch only opens the panel when the queue is non-empty and currentIndex is
        // not -1; otherwise the fragment is made as for a normal launch.
        if (getIntent() != null && ACTION_EXPANDED_PANEL.equals(getIntent().getAction())) {
            if (!PlaybackQueue.queue.isEmpty() && PlaybackQueue.currentIndex != -1) {
                slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
                dragFragment = PlaySongFragment.newInstance(true);
            } else {
                dragFragment = PlaySongFragment.newInstance();
            }
        } else {
            dragFragment = PlaySongFragment.newInstance();
        }
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.dragView, dragFragment)
                .commit();

        // Forwards every slide offset and state change to dragFragment.
        slidingPanel.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {
                dragFragment.onPanelSlide(slideOffset);
            }

            @Override
            public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState,
                                            SlidingUpPanelLayout.PanelState newState) {
                // Locking the drawer closed while the panel is expanded keeps a swipe from opening
                // it over the player; any other panel state unlocks it.
                if (newState == SlidingUpPanelLayout.PanelState.EXPANDED) {
                    drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                } else {
                    drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                }
                dragFragment.setPanelState(newState);
            }
        });
    }

    /**
     * The music player's audio session id. Requires a completed service connection, because
     * playbackService is null before it.
     */
    public int getAudioSessionId() {
        return playbackService.getAudioSessionId();
    }

    @Override
    public void onClick(View v) {
        // Every case ends by closing the drawer after the switch, including the ones that open
        // another screen or dialog.
        switch (v.getId()) {
            case R.id.nav_setting:
                // Settings goes on the back stack, so onBackPressed pops back to the list that was
                // showing.
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.content_layout, SettingsFragment.newInstance())
                        .addToBackStack(null)
                        .commit();
                showFullAd();
                break;
            case R.id.nav_rate:
                PrefsUtils.openAppPage(this, getPackageName());
                break;
            case R.id.nav_feedback:
                PrefsUtils.sendFeedback(this, getString(R.string.app_name), "support@app.example");
                break;
            case R.id.nav_info:
                String version;
                // If the package lookup fails, no dialog is shown and the error is only printed.
                try {
                    PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                    version = getString(R.string.msg_about) + ": " + pInfo.versionName;
                    DialogHelper.showConfirmDialog(this, getString(R.string.menu_about), version, null);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                break;
            case R.id.nav_more_app:
                PrefsUtils.openMoreApps(this);
                break;
            case R.id.nav_our_apps:
                i dialogFragment = new i();
                dialogFragment.show(getSupportFragmentManager(), "CrsDialogFragment");
                break;
            case R.id.nav_pro:
                PrefsUtils.openAppPage(this, "com.fenrafen.vidoz.player.xuye.pro");
                break;
            case R.id.nav_video:
                Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_layout);
                // Choosing the list that is already shown does nothing, so no fragment is replaced
                // and no ad is shown.
                if (fragment instanceof VideoTabsFragment) {
                    break;
                }
                showVideoList();
                showFullAd();
                break;
            case R.id.nav_music:
                fragment = getSupportFragmentManager().findFragmentById(R.id.content_layout);
                if (fragment instanceof MainFragment) {
                    break;
                }
                showMusicList();
                showFullAd();
                break;
        }
        drawerLayout.closeDrawers();
    }

    /**
     * Shows the full-screen ad if one is loaded. Does nothing before initFullAd has set it up.
     */
    public void showFullAd() {
        if (interstitialAd != null) {
            interstitialAd.b();
        }
    }


    /**
     * Static class with a weak reference, so queued messages don't keep the activity alive. Code
     * 11 refreshes song info, 12 and 13 refresh playback state, and 14 carries the position and
     * duration.
     */
    public static class MainHandler extends Handler {

        WeakReference<MainActivity> activityRef;

        MainHandler(MainActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Each case reads the weak reference again and skips the call when the activity
                // has been collected.
                case 11:
                    if (activityRef.get() != null)
                        activityRef.get().handleServiceMessage(msg);
                    break;
                case 12:
                case 13:
                    if (activityRef.get() != null)
                        activityRef.get().updatePlaybackUi();
                    break;
                // Code 14 expects msg.obj to be a long array; any other type throws
                // ClassCastException.
                case 14:
                    if (activityRef.get() != null)
                        activityRef.get().updateProgress((long[]) msg.obj);
                    break;
            }
        }
    }

    private void updateProgress(long[] progress) {
        dragFragment.updateProgress(progress);
    }

    public void updateSongInfo() {
        dragFragment.updateSongInfo();
    }

    /**
     * Refreshes the panel, then passes the song to the content fragment when it is a detail page
     * or the music list; other content, such as the video tabs, is left alone.
     */
    public void updateSong(Song song, boolean playing) {
        dragFragment.updateSongInfo();
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_layout);
        if (fragment instanceof BaseDetailFragment) {
            ((BaseDetailFragment) fragment).updateSong(song, playing);
        } else if (fragment instanceof MainFragment) {
            ((MainFragment) fragment).updateSongInCurrentPage(song, playing);
        }
    }

    /**
     * Same dispatch as updateSong but reloads whole lists: the music list refreshes its current
     * page and detail pages reload their songs.
     */
    private void updatePlaybackUi() {
        dragFragment.updatePlaybackState();
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_layout);
        if (fragment instanceof MainFragment) {
            ((MainFragment) fragment).refreshCurrentPage();
        } else if (fragment instanceof BaseDetailFragment) {
            ((BaseDetailFragment) fragment).reloadSongs();
        }
    }

    private void handleServiceMessage(Message message) {
        dragFragment.refreshSongInfo();
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_layout);
        if (fragment instanceof MainFragment) {
            // A Song in obj removes that song from the current page; a null obj only signals that
            // the page's songs changed.
            if (message.obj != null) {
                ((MainFragment) fragment).removeSongInCurrentPage((Song) message.obj);
            } else {
                ((MainFragment) fragment).notifyCurrentPageSongChanged();
            }
        } else if (fragment instanceof BaseDetailFragment) {
            ((BaseDetailFragment) fragment).handleSongMessage(message);
        }
    }

    /**
     * Only the music list is refreshed; any other content fragment is ignored.
     */
    public void refreshFavorites() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_layout);
        if (fragment instanceof MainFragment) {
            ((MainFragment) fragment).refreshFavorites();
        }
    }

    /**
     * The music list refreshes its playlists, and a playlist detail page reloads its songs.
     */
    public void refreshPlaylists() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_layout);
        if (fragment instanceof MainFragment) {
            ((MainFragment) fragment).refreshPlaylists();
        } else if (fragment instanceof PlaylistDetailFragment) {
            ((PlaylistDetailFragment) fragment).reloadSongs();
        }
    }
}
