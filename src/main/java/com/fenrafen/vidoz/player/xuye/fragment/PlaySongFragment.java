/*
 * Drives the sliding player panel: a collapsed bar of playback controls and an expanded player
 * whose three-page ViewPager holds a visualizer, the now-playing page and the queue. Playback
 * state is not kept here but read from the static fields of PlaybackQueue and PlaybackService.
 * Callers push changes in through the public update methods and onPanelSlide, which redraw views
 * from those shared fields. Clicks become PlaybackCommands calls or handler messages to
 * PlaybackService; shuffle and repeat also write preferences and broadcast a widget update.
 * initViews must run before any update method, since they all use the views it looks up.
 */
package com.fenrafen.vidoz.player.xuye.fragment;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.fenrafen.vidoz.player.xuye.R;
import com.fenrafen.vidoz.player.xuye.activity.MainActivity;
import com.fenrafen.vidoz.player.xuye.playback.PlaybackCommands;
import com.fenrafen.vidoz.player.xuye.model.Song;
import com.fenrafen.vidoz.player.xuye.f.DialogHelper;
import com.fenrafen.vidoz.player.xuye.f.MediaLibrary;
import com.fenrafen.vidoz.player.xuye.f.PlaybackQueue;
import com.fenrafen.vidoz.player.xuye.f.PrefsUtils;
import com.fenrafen.vidoz.player.xuye.receiver.MusicWidgetProvider;
import com.fenrafen.vidoz.player.xuye.service.PlaybackService;
import com.fenrafen.vidoz.player.xuye.view.CircleImageView;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.viewpagerindicator.CirclePageIndicator;

public class PlaySongFragment extends Fragment implements View.OnClickListener,
        SeekBar.OnSeekBarChangeListener {

    /**
     * Argument key read in onCreate; true makes the full player show at once instead of starting
     * transparent.
     */
    public static final String KEY_PANEL_EXPANDED = "panelExpanded";
    /**
     * Pager positions; getItem and the three page lookups must agree on them, since pages are
     * found by position-based tags.
     */
    public static final int PAGE_COUNT = 3;
    public static final int PAGE_VISUALIZER = 0;
    public static final int PAGE_NOW_PLAYING = 1;
    public static final int PAGE_QUEUE = 2;

    private SharedPreferences prefs;
    private Animation rotateAnimation;
    private boolean panelExpanded = false;
    /**
     * Last duration passed to updateProgress, used to turn seek bar progress into a time label; it
     * stays 0 until the first updateProgress call.
     */
    private long duration = 0;
    private TextView durationText;
    private TextView currentDurationText;
    private TextView songArtist;
    private TextView songTitle;
    private ImageView playPauseButton;
    private SeekBar seekBar;
    private ProgressBar progressBar;
    private ImageView repeatButton;
    private ImageView shuffleButton;
    private View songBackground;
    private View playSongLayout;
    private View playbackControlsLayout;
    private CircleImageView playbackThumbnail;
    private TextView playbackSongArtist;
    private TextView playbackSongTitle;
    private ImageView playbackPlayPauseButton;

    public static PlaySongFragment newInstance() {
        return new PlaySongFragment();
    }

    /**
     * The flag travels in the arguments Bundle rather than a field, so it is read back in
     * onCreate.
     */
    public static PlaySongFragment newInstance(boolean panelExpanded) {
        Bundle args = new Bundle();
        args.putBoolean(KEY_PANEL_EXPANDED, panelExpanded);
        PlaySongFragment fragment = new PlaySongFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            panelExpanded = getArguments().getBoolean(KEY_PANEL_EXPANDED);
        }
        // Kept for the shuffle and repeat toggles, which persist their flags here.
        prefs = PrefsUtils.getPreferences(getActivity());
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_play_song, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
    }

    private void initViews(View rootView) {
        ViewPager viewPager = rootView.findViewById(R.id.view_pager);
        viewPager.setAdapter(new PlayerPagerAdapter(getChildFragmentManager()));

        CirclePageIndicator circlePageIndicator = rootView.findViewById(R.id.circle_page_indicator);
        circlePageIndicator.setViewPager(viewPager);
        // Starts on the middle page, so the visualizer is one swipe left and the queue one swipe
        // right.
        viewPager.setCurrentItem(PAGE_NOW_PLAYING);

        playPauseButton = rootView.findViewById(R.id.iv_play_pause);
        playbackPlayPauseButton = rootView.findViewById(R.id.iv_play_pause_playback);
        songTitle = rootView.findViewById(R.id.song_title);
        playbackSongTitle = rootView.findViewById(R.id.playback_song_title);
        songArtist = rootView.findViewById(R.id.song_artist);
        playbackSongArtist = rootView.findViewById(R.id.playback_song_artist);
        playbackThumbnail = rootView.findViewById(R.id.playback_song_thumbnail);
        playbackControlsLayout = rootView.findViewById(R.id.playback_controls_layout);
        playSongLayout = rootView.findViewById(R.id.play_song_layout);
        songBackground = rootView.findViewById(R.id.song_background);
        progressBar = rootView.findViewById(R.id.song_progress_normal);

        shuffleButton = rootView.findViewById(R.id.iv_shuffle);
        repeatButton = rootView.findViewById(R.id.iv_repeat);
        seekBar = rootView.findViewById(R.id.seek_bar_duration);
        currentDurationText = rootView.findViewById(R.id.text_current_duration);
        durationText = rootView.findViewById(R.id.text_duration);
        // A TextView must be selected before marquee ellipsizing will scroll it.
        playbackSongTitle.setSelected(true);
        seekBar.setOnSeekBarChangeListener(this);

        rootView.findViewById(R.id.btn_play_pause).setOnClickListener(this);
        rootView.findViewById(R.id.btn_play_pause_playback).setOnClickListener(this);
        rootView.findViewById(R.id.btn_back).setOnClickListener(this);
        rootView.findViewById(R.id.btn_timer).setOnClickListener(this);
        rootView.findViewById(R.id.btn_next_song).setOnClickListener(this);
        rootView.findViewById(R.id.btn_pre_song).setOnClickListener(this);
        rootView.findViewById(R.id.btn_next_song_playback).setOnClickListener(this);
        rootView.findViewById(R.id.btn_pre_song_playback).setOnClickListener(this);
        rootView.findViewById(R.id.btn_shuffle).setOnClickListener(this);
        rootView.findViewById(R.id.btn_repeat).setOnClickListener(this);
        rootView.findViewById(R.id.ll_playback_control).setOnClickListener(this);

        // Loaded before updateSongInfo runs below, because updatePlayPauseIcons starts this
        // animation when a song is playing.
        rotateAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.rotate1);

        onPlayerReady();
        updateSongInfo();

        // When not expanded, the full player is made transparent so only the control bar shows
        // until onPanelSlide fades it in.
        if (panelExpanded) {
            setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
        } else {
            playSongLayout.setAlpha(0);
        }
        updateNowPlayingFragment();
    }

    /**
     * Refreshes all song views from the queue. An out-of-range index leaves the views unchanged,
     * but the page at PAGE_QUEUE is still notified.
     */
    public void updateSongInfo() {
        // Both checks are needed: an empty queue has no song to show, and an index at or past the
        // size would make queue.get throw.
        if (!PlaybackQueue.queue.isEmpty() &&
                PlaybackQueue.currentIndex < PlaybackQueue.queue.size()) {
            // A negative index means no song is chosen yet; the first song is picked and the
            // service is asked to set up its player for it.
            if (PlaybackQueue.currentIndex < 0) {
                PlaybackQueue.currentIndex = 0;
                PlaybackQueue.currentSongId = PlaybackQueue.queue.get(0).getId();
                Intent startIntent = new Intent(getActivity(), PlaybackService.class);
                startIntent.setAction("action_init_player");
                requireActivity().startService(startIntent);
            }
            Song song = PlaybackQueue.queue.get(PlaybackQueue.currentIndex);
            songTitle.setText(song.getTitle());
            playbackSongTitle.setText(song.getTitle());
            songArtist.setText(song.getArtist());
            playbackSongArtist.setText(song.getArtist());
            PlaybackFragment nowPlayingFragment = getNowPlayingFragment();
            // loadImageSync blocks the calling thread until the album art is decoded; a null
            // result hides the thumbnail rather than showing an empty circle.
            Bitmap bitmap = ImageLoader.getInstance().loadImageSync(MediaLibrary.albumArtUri(song.getAlbumId()).toString());
            if (bitmap != null) {
                playbackThumbnail.setVisibility(View.VISIBLE);
                playbackThumbnail.setImageBitmap(bitmap);
            } else {
                playbackThumbnail.setVisibility(View.GONE);
            }
            if (nowPlayingFragment != null) {
                nowPlayingFragment.showThumbnail(bitmap, song.getTitle());
            }
            updatePlayPauseIcons();
            updateNowPlayingFragment();
            updateShuffleIcon();
        }
        // Runs even when the song views were left unchanged, so the queue page still redraws its
        // list.
        QueueFragment queueFragment = getQueueFragment();
        if (queueFragment != null) {
            queueFragment.notifySongsChanged();
        }
    }

    /**
     * Same as updateSongInfo, except the page at PAGE_QUEUE gets notifyCurrentSongChanged instead
     * of notifySongsChanged.
     */
    public void refreshSongInfo() {
        if (!PlaybackQueue.queue.isEmpty() &&
                PlaybackQueue.currentIndex < PlaybackQueue.queue.size()) {
            // Same negative-index reset as in updateSongInfo.
            if (PlaybackQueue.currentIndex < 0) {
                PlaybackQueue.currentIndex = 0;
                PlaybackQueue.currentSongId = PlaybackQueue.queue.get(0).getId();
                Intent startIntent = new Intent(getActivity(), PlaybackService.class);
                startIntent.setAction("action_init_player");
                requireActivity().startService(startIntent);
            }
            Song song = PlaybackQueue.queue.get(PlaybackQueue.currentIndex);
            songTitle.setText(song.getTitle());
            playbackSongTitle.setText(song.getTitle());
            songArtist.setText(song.getArtist());
            playbackSongArtist.setText(song.getArtist());
            PlaybackFragment nowPlayingFragment = getNowPlayingFragment();
            Bitmap bitmap = ImageLoader.getInstance().loadImageSync(MediaLibrary.albumArtUri(song.getAlbumId()).toString());
            if (bitmap != null) {
                playbackThumbnail.setVisibility(View.VISIBLE);
                playbackThumbnail.setImageBitmap(bitmap);
            } else {
                playbackThumbnail.setVisibility(View.GONE);
            }
            if (nowPlayingFragment != null) {
                nowPlayingFragment.showThumbnail(bitmap, song.getTitle());
            }
            updatePlayPauseIcons();
            updateNowPlayingFragment();
            updateShuffleIcon();
        }
        // Only the current-song marker changes here, so the queue page is not asked to reload its
        // whole list.
        QueueFragment queueFragment = getQueueFragment();
        if (queueFragment != null) {
            queueFragment.notifyCurrentSongChanged();
        }
    }

    private void updateNowPlayingFragment() {
        PlaybackFragment nowPlayingFragment = getNowPlayingFragment();
        if (nowPlayingFragment != null) {
            nowPlayingFragment.updateLikeIcon();
        }
    }

    /**
     * Redraws the controls after a play state, shuffle or repeat change without touching title,
     * artist or artwork.
     */
    public void updatePlaybackState() {
        QueueFragment queueFragment = getQueueFragment();
        if (queueFragment != null) {
            queueFragment.highlightPlayingSong();
        }
        updatePlayPauseIcons();
        updateShuffleIcon();
        updateRepeatIcon();
    }

    private void updatePlayPauseIcons() {
        // Both play/pause buttons mirror PlaybackQueue.isPlaying, and the background rotates only
        // while playing.
        if (PlaybackQueue.isPlaying) {
            playPauseButton.setImageResource(R.drawable.ic_pause);
            playbackPlayPauseButton.setImageResource(R.drawable.ic_pause);
            songBackground.startAnimation(rotateAnimation);
        } else {
            playPauseButton.setImageResource(R.drawable.ic_play);
            playbackPlayPauseButton.setImageResource(R.drawable.ic_play);
            songBackground.clearAnimation();
        }
        PlaybackFragment nowPlayingFragment = getNowPlayingFragment();
        if (nowPlayingFragment != null) {
            nowPlayingFragment.setSpinning(PlaybackQueue.isPlaying);
        }
    }

    // FragmentPagerAdapter tags its pages as "android:switcher:<pager id>:<position>"
    private VisualizerFragment getVisualizerFragment() {
        // Returns null while the fragment is not added, so callers skip the page instead of using
        // the child fragment manager.
        if (!isAdded()) return null;
        Fragment fragment = getChildFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + PAGE_VISUALIZER);
        if (fragment instanceof VisualizerFragment) {
            return (VisualizerFragment) fragment;
        }
        return null;
    }

    /**
     * Returns null until the pager has created the now-playing page, so each caller checks for
     * null.
     */
    private PlaybackFragment getNowPlayingFragment() {
        if (!isAdded()) return null;
        Fragment fragment = getChildFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + PAGE_NOW_PLAYING);
        if (fragment instanceof PlaybackFragment) {
            return (PlaybackFragment) fragment;
        }
        return null;
    }

    /**
     * Same tag lookup as above, for the queue page.
     */
    private QueueFragment getQueueFragment() {
        if (!isAdded()) return null;
        Fragment fragment = getChildFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + PAGE_QUEUE);
        if (fragment instanceof QueueFragment) {
            return (QueueFragment) fragment;
        }
        return null;
    }

    /**
     * Only EXPANDED and COLLAPSED are handled; other states leave the alphas as they are.
     */
    public void setPanelState(SlidingUpPanelLayout.PanelState state) {
        if (state == SlidingUpPanelLayout.PanelState.EXPANDED) {
            playbackControlsLayout.setAlpha(0);
            // Hidden when expanded so the bar does not take clicks over the full player;
            // onPanelSlide makes it visible again.
            playbackControlsLayout.setVisibility(View.GONE);
            playSongLayout.setAlpha(1);
        } else if (state == SlidingUpPanelLayout.PanelState.COLLAPSED) {
            playbackControlsLayout.setAlpha(1);
            playSongLayout.setAlpha(0);
        }
    }

    /**
     * Cross-fades the two layouts by the slide offset, for example 0.25 gives the bar alpha 0.75
     * and the full player 0.25.
     */
    public void onPanelSlide(float slideOffset) {
        if (playbackControlsLayout.getVisibility() == View.GONE) {
            playbackControlsLayout.setVisibility(View.VISIBLE);
        }
        playbackControlsLayout.setAlpha(1 - slideOffset);
        playSongLayout.setAlpha(slideOffset);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_back:
                ((MainActivity) requireActivity()).setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                // The full ad shows only when the current millisecond count is divisible by 5,
                // about one click in five.
                if(System.currentTimeMillis()%5==0)
                {
                    ((MainActivity) requireActivity()).showFullAd();
                }
                break;
            case R.id.btn_play_pause:
            case R.id.btn_play_pause_playback:
                // The button's action follows the shared isPlaying flag, not the icon shown.
                if (PlaybackQueue.isPlaying) {
                    PlaybackCommands.pause(getActivity());
                } else {
                    PlaybackCommands.play(getActivity());
                }
                break;
            case R.id.btn_pre_song:
            case R.id.btn_pre_song_playback:
                PlaybackCommands.playPrevious(getActivity());
                break;
            case R.id.btn_next_song:
            case R.id.btn_next_song_playback:
                PlaybackCommands.playNext(getActivity());
                break;
            case R.id.btn_shuffle:
                toggleShuffle();
                break;
            case R.id.btn_repeat:
                toggleRepeat();
                break;
            case R.id.btn_timer:
                DialogHelper.showTimerDialog(getActivity());
                // Shows the full ad when the millisecond count is even, about half the time.
                if(System.currentTimeMillis()%2==0)
                {
                    ((MainActivity) requireActivity()).showFullAd();
                }
                break;
            case R.id.ll_playback_control:
                // Unlike the back button, this checks the host type, and it refuses to expand over
                // an empty queue.
                if (getActivity() instanceof MainActivity && !PlaybackQueue.queue.isEmpty()) {
                    ((MainActivity) getActivity()).setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
                }
                break;
            default:
                break;
        }
    }

    // Cycles through no repeat -> repeat all -> repeat one -> no repeat
    private void toggleRepeat() {
        // On the repeat-all to repeat-one step and the repeat-one to none step, the service gets
        // message 10 with the new repeat-one flag.
        if (PlaybackQueue.repeatAll) {
            if (PlaybackQueue.repeatOne) {
                PlaybackQueue.repeatAll = false;
                PlaybackQueue.repeatOne = false;
                repeatButton.setImageResource(R.drawable.ic_non_repeat);
                PlaybackService.handler.sendMessage(PlaybackService.handler.obtainMessage(10, false));
            } else {
                PlaybackQueue.repeatAll = true;
                PlaybackQueue.repeatOne = true;
                repeatButton.setImageResource(R.drawable.ic_repeat_one);
                PlaybackService.handler.sendMessage(PlaybackService.handler.obtainMessage(10, true));
            }
        } else {
            // No handler message is posted on this step; only the two steps that change repeatOne
            // post one.
            PlaybackQueue.repeatAll = true;
            repeatButton.setImageResource(R.drawable.ic_repeat_all);
        }

        // Both flags are saved on every step so they can be restored from preferences.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("pref_repeat_one", PlaybackQueue.repeatOne);
        editor.putBoolean("pref_repeat_all", PlaybackQueue.repeatAll);
        editor.apply();
        notifyWidgetUpdate();
    }

    private void toggleShuffle() {
        // The flag is flipped and saved before applyShuffle runs, so PlaybackQueue acts on the new
        // value.
        PlaybackQueue.shuffle = !PlaybackQueue.shuffle;
        prefs.edit().putBoolean("pref_shuffle", PlaybackQueue.shuffle).apply();
        PlaybackQueue.applyShuffle();
        updateShuffleIcon();
        notifyWidgetUpdate();
    }

    /**
     * Public so callers can resync the icon with PlaybackQueue.shuffle after changing it
     * elsewhere.
     */
    public void updateShuffleIcon() {
        if (PlaybackQueue.shuffle) {
            shuffleButton.setImageResource(R.drawable.ic_shuffle);
        } else {
            shuffleButton.setImageResource(R.drawable.ic_non_shuffle);
        }
    }

    private void updateRepeatIcon() {
        // Repeat-one is shown only when both flags are set, matching the states toggleRepeat
        // writes.
        if (PlaybackQueue.repeatOne && PlaybackQueue.repeatAll) {
            repeatButton.setImageResource(R.drawable.ic_repeat_one);
        } else if (PlaybackQueue.repeatAll) {
            repeatButton.setImageResource(R.drawable.ic_repeat_all);
        } else {
            repeatButton.setImageResource(R.drawable.ic_non_repeat);
        }
    }

    private void notifyWidgetUpdate() {
        // Skipped while detached, since building the component name and looking up widget ids
        // needs a context.
        if (getContext() != null) {
            ComponentName componentName = new ComponentName(getContext(), MusicWidgetProvider.class);
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getContext());
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(componentName);
            Intent intent = new Intent(getContext(), MusicWidgetProvider.class);
            intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            // Sends every MusicWidgetProvider instance's id, so all placed widgets redraw their
            // shuffle and repeat state.
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
            requireActivity().sendBroadcast(intent);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The shared flags may have changed while paused, so the icons are redrawn from them on
        // each resume.
        updateShuffleIcon();
        updateRepeatIcon();
        VisualizerFragment visualizerFragment = getVisualizerFragment();
        if (visualizerFragment != null) {
            // The visualizer is attached again on each resume, if its page exists.
            visualizerFragment.attachVisualizer();
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Reads the bar's own progress, and the int cast of the stored duration, to label the
        // position being dragged to.
        currentDurationText.setText(PrefsUtils.formatDuration(PrefsUtils.progressToTimer(seekBar.getProgress(), (int) duration)));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Message 8 carries the progress as its first argument and is posted only once the service
        // is prepared and not preparing.
        if (!PlaybackService.isPreparing && PlaybackService.isPrepared) {
            PlaybackService.handler.sendMessage(PlaybackService.handler.obtainMessage(8, this.seekBar.getProgress(), 0));
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // While the service is preparing nothing happens; otherwise the label is updated even if
        // no seek message can be sent.
        if (!PlaybackService.isPreparing) {
            if (PlaybackService.isPrepared) {
                // Message 7 carries the progress where the finger was lifted.
                PlaybackService.handler.sendMessage(PlaybackService.handler.obtainMessage(7, this.seekBar.getProgress(), 0));
            }
            currentDurationText.setText(PrefsUtils.formatDuration(PrefsUtils.progressToTimer(this.seekBar.getProgress(), (int) duration)));
        }
    }

    /**
     * Index 0 is the current position and index 1 the duration; the duration is stored first
     * because the progress value below is derived from both.
     */
    public void updateProgress(long[] positionAndDuration) {
        this.duration = positionAndDuration[1];
        currentDurationText.setText(PrefsUtils.formatDuration(positionAndDuration[0]));
        durationText.setText(PrefsUtils.formatDuration(positionAndDuration[1]));
        int progress = PrefsUtils.getProgressPercentage(positionAndDuration[0], duration);
        // The expanded seek bar and the collapsed bar's progress bar always get the same value.
        this.seekBar.setProgress(progress);
        this.progressBar.setProgress(progress);
    }

    public void onPlayerReady() {

    }

    /**
     * Builds pages on demand by position; FragmentPagerAdapter tags each with the pager id and
     * position, which the page lookups rely on.
     */
    private class PlayerPagerAdapter extends FragmentPagerAdapter {

        PlayerPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case PAGE_VISUALIZER:
                    return new VisualizerFragment();
                case PAGE_NOW_PLAYING:
                    return PlaybackFragment.newInstance();
                case PAGE_QUEUE:
                    return QueueFragment.newInstance();
                default:
                    // Not reached for positions 0 to 2, the only ones getCount allows.
                    return null;
            }
        }

        @Override
        public int getCount() {
            return PAGE_COUNT;
        }
    }
}
