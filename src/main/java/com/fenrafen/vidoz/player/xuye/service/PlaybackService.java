/*
 * Plays the music queue through one MediaPlayer that is created on the first load and reset for
 * every later song. Commands arrive as start intents in onStartCommand and as messages to the
 * static handler, and both act on the static PlaybackQueue, whose currentIndex picks the song and
 * whose playing, paused and stopped flags the service keeps up to date. A load resets the player,
 * sets the source and prepares it asynchronously; onPrepared then starts it or only reports
 * progress, and onCompletion picks the next index through nextIndex. Results go back as messages
 * to MainActivity.handler and as widget updates, and the loaded song and its queue position are
 * saved in shared preferences so a later start can restore them.
 */
package com.fenrafen.vidoz.player.xuye.service;

import android.Manifest;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.media.audiofx.Visualizer;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.content.ContextCompat;

import com.fenrafen.vidoz.player.xuye.activity.MainActivity;
import com.fenrafen.vidoz.player.xuye.f.PlaybackQueue;
import com.fenrafen.vidoz.player.xuye.f.PrefKeys;
import com.fenrafen.vidoz.player.xuye.f.PrefsUtils;
import com.fenrafen.vidoz.player.xuye.model.Song;
import com.fenrafen.vidoz.player.xuye.receiver.MusicWidgetProvider;
import com.fenrafen.vidoz.player.xuye.visualizer.VisualizerManager;

import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * The music player. It plays PlaybackQueue's current song and takes the actions that
 * PlaybackCommands sends, and messages through the static handler: 7 seek to the percent in arg1,
 * 8 the seek bar is held, 9 report a paused player's progress, 10 the repeat-one flag in obj.
 * It reports to MainActivity.handler: 11 the song changed (obj a song taken out of the queue
 * because it can't be played, or null), 12 playing, 13 paused or stopped, 14 the progress as
 * long[]{position, duration}, every second while playing.
 */
public class PlaybackService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnSeekCompleteListener {

    /**
     * Set in onCreate, so it is null until the service exists; besides taking messages, it runs
     * progressTask and timerTask.
     */
    public static PlaybackHandler handler;
    /**
     * True from onCreate until onDestroy.
     */
    public static boolean isRunning;
    /**
     * True from prepareAsync until onPrepared or onError, or cleared at once when opening the
     * source throws.
     */
    public static boolean isPreparing;
    /**
     * True only between onPrepared and the next load or error; start, seeks and handler messages
     * rely on it.
     */
    public static boolean isPrepared;

    private final IBinder binder = new PlaybackBinder();
    /**
     * Both tasks are created once so that removeCallbacks can find and cancel the same instance
     * that was posted.
     */
    private final Runnable progressTask = this::sendProgress;
    private final Runnable timerTask = this::onTimerFinished;
    private SharedPreferences prefs;
    private MediaPlayer player;
    private Visualizer visualizer;
    /**
     * Id of the song in the player, or -1 when no song is loaded or the last load or playback
     * failed; play() compares it with the queue's current id to choose between resuming and
     * reloading.
     */
    private long loadedSongId = -1;
    /**
     * Read by onPrepared to decide between starting and waiting paused; pause() clears it, so a
     * pause during preparation wins.
     */
    private boolean playWhenPrepared;
    /**
     * Set by message 8 and cleared by message 7; while it is set, sendProgress stops scheduling
     * its one-second loop.
     */
    private boolean seekBarHeld;

    /**
     * Hands bound clients the running service itself, so they can call its public methods such as
     * getAudioSessionId.
     */
    public class PlaybackBinder extends Binder {
        public PlaybackService getService() {
            return PlaybackService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        prefs = PrefsUtils.getPreferences(this);
        // The static handler is replaced on every create, so messages always reach the newest
        // instance.
        handler = new PlaybackHandler(this);
        isRunning = true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // An intent without an action is ignored.
        String action = intent != null ? intent.getAction() : null;
        if (action != null) {
            switch (action) {
                case "action_play":
                    play();
                    break;
                case "action_pause":
                    pause();
                    break;
                case "action_next":
                    // Skipping does not stop at the end of the queue because songEnded is false;
                    // it returns -1 only for an empty queue, and playAt ignores that.
                    playAt(nextIndex(false));
                    break;
                case "action_previous":
                    // Going back ignores shuffle and wraps from the first song to the last.
                    playAt(previousIndex());
                    break;
                case "action_play_shuffle":
                    playList(intent);
                    break;
                case "action_time_countdown":
                    scheduleTimer();
                    break;
                case "action_init_player":
                    // Loads the current song without playing it, so a restored song waits paused
                    // and shows its position.
                    load(false);
                    break;
                case "action_enable_visualizer":
                    enableVisualizer();
                    break;
            }
        }
        // The system does not restart the service on its own after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        isRunning = false;
        // Drops pending progress and timer tasks so that they cannot run against the released
        // player.
        handler.removeCallbacksAndMessages(null);
        if (visualizer != null) {
            visualizer.release();
        }
        if (player != null) {
            player.release();
        }
        isPrepared = false;
        PlaybackQueue.isPlaying = false;
        super.onDestroy();
    }

    public int getAudioSessionId() {
        // Returns 0 before the first load has created a player.
        return player != null ? player.getAudioSessionId() : 0;
    }

    /**
     * Resumes the loaded song when it is the current one, else loads the current song and plays
     * it.
     */
    private void play() {
        // The same song is resumed, or marked to start once its preparation ends; a different
        // current song, or a failed one whose loadedSongId is -1, is loaded again from the start.
        if (player != null && loadedSongId == PlaybackQueue.currentSongId) {
            if (isPrepared) {
                start();
            } else {
                playWhenPrepared = true;
            }
        } else {
            load(true);
        }
    }

    private void playAt(int index) {
        // A negative index, which nextIndex and previousIndex return for an empty queue, leaves
        // everything unchanged.
        if (index >= 0) {
            PlaybackQueue.currentIndex = index;
            load(true);
        }
    }

    /**
     * The queue was filled by the caller: play it from the first song of its shuffle order.
     */
    private void playList(Intent intent) {
        PlaybackQueue.songListId = intent.getLongExtra(PrefKeys.SONG_LIST_ID, 0);
        PlaybackQueue.folderPath = intent.getStringExtra(PrefKeys.PATH_FOLDER);
        PlaybackQueue.isPlaylistMode = true;
        // An existing shuffle order is kept; a new one is built only when none is present.
        if (PlaybackQueue.shuffleOrder.isEmpty()) {
            PlaybackQueue.rebuildShuffle();
        }
        // With -1 as the current index, nextIndex gives 0 in order mode (-1 + 1) and the first
        // shuffle entry in shuffle mode, because no entry can equal -1.
        PlaybackQueue.currentIndex = -1;
        playAt(nextIndex(false));
    }

    /**
     * Prepares the song at PlaybackQueue.currentIndex; it starts once prepared when
     * playWhenReady, else it waits paused. A song that can't be opened is taken out of the
     * queue and the next one is tried.
     */
    private void load(boolean playWhenReady) {
        int index = PlaybackQueue.currentIndex;
        // An index outside the queue, including any index into an empty queue, returns without
        // touching the player or the flags.
        if (index < 0 || index >= PlaybackQueue.queue.size()) {
            return;
        }
        Song song = PlaybackQueue.queue.get(index);
        // Setting the current id before opening the source lets play() compare against it even
        // while preparation is still running.
        PlaybackQueue.currentSongId = song.getId();
        if (player == null) {
            player = new MediaPlayer();
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
            player.setOnSeekCompleteListener(this);
        } else {
            // reset returns the player to its idle state, which setDataSource requires for the
            // next song.
            player.reset();
        }
        // Stops the one-second progress reports of the previous song.
        handler.removeCallbacks(progressTask);
        loadedSongId = song.getId();
        playWhenPrepared = playWhenReady;
        isPrepared = false;
        PlaybackQueue.isPlaying = false;
        PlaybackQueue.isPaused = !playWhenReady;
        try {
            player.setDataSource(song.getPath());
            isPreparing = true;
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            isPreparing = false;
            loadedSongId = -1;
            removeFromQueue(index);
            notifyActivity(11, song);
            if (!PlaybackQueue.queue.isEmpty()) {
                // The song that moved into the removed slot is tried next, or index 0 when the
                // last song failed: a failing index 2 in a queue of 3 leaves 2 songs and retries
                // at 0. Each failure shrinks the queue by one, so the recursion ends at the latest
                // when the queue is empty.
                PlaybackQueue.currentIndex = index < PlaybackQueue.queue.size() ? index : 0;
                load(playWhenReady);
            }
            return;
        }
        // Saved only after preparation has begun, so a song that could not be opened is never
        // restored.
        prefs.edit()
                .putLong(PrefKeys.SONG_ID, song.getId())
                .putInt(PrefKeys.SONG_POS, index)
                .putLong(PrefKeys.SONG_LIST_ID, PlaybackQueue.songListId)
                .putInt(PrefKeys.SONG_TYPE, PlaybackQueue.songType)
                .putString(PrefKeys.PATH_FOLDER, PlaybackQueue.folderPath)
                .apply();
        // The history records only songs that are played, not songs that are loaded paused.
        if (playWhenReady) {
            addToHistory(song.getId());
            // Music was played last, so the next start opens the music screens.
            prefs.edit().putInt(PrefKeys.PREF_PLAYING_TYPE, 1).apply();
        }
        // A null payload marks a normal song change, unlike the failure report that carries the
        // removed song.
        notifyActivity(11, null);
        MusicWidgetProvider.update(this);
    }

    /**
     * Keeps shuffleOrder pointing at the same songs after a removal: the removed index is dropped
     * by value and every higher entry moves down by one. Removing index 1 from the order [2,1,0]
     * gives [2,0] and then [1,0].
     */
    private void removeFromQueue(int index) {
        PlaybackQueue.queue.remove(index);
        PlaybackQueue.shuffleOrder.remove(Integer.valueOf(index));
        for (int i = 0; i < PlaybackQueue.shuffleOrder.size(); i++) {
            int entry = PlaybackQueue.shuffleOrder.get(i);
            if (entry > index) {
                PlaybackQueue.shuffleOrder.set(i, entry - 1);
            }
        }
    }

    /**
     * Puts the id first in the history ("12,7,3,"), taking out its earlier entry.
     */
    private void addToHistory(long songId) {
        String entry = songId + ",";
        // The leading comma lets the id match at the very start and only as a whole id, so "2,"
        // never matches inside "12,". Adding 3 to "3,12,5," gives ",3,12,5,", then ",12,5," after
        // the replace, then "12,5," after substring(1), and finally "3,12,5,". An empty history
        // ends up as just "3,". The history is not trimmed here.
        String history = "," + prefs.getString(PrefKeys.PREF_LIST_HISTORY, "");
        history = entry + history.replace("," + entry, ",").substring(1);
        prefs.edit().putString(PrefKeys.PREF_LIST_HISTORY, history).apply();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        isPreparing = false;
        isPrepared = true;
        // Looping follows repeatOne for each newly prepared song; message 10 changes it for the
        // song that is already loaded.
        mp.setLooping(PlaybackQueue.repeatOne);
        // Without RECORD_AUDIO the visualizer is left off; action_enable_visualizer can turn it on
        // later.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED) {
            enableVisualizer();
        }
        if (playWhenPrepared) {
            start();
        } else {
            // A song loaded paused still sends one progress report, so the screen shows its
            // position and duration.
            sendProgress();
        }
    }

    private void start() {
        // Callers reach this only with a prepared player: play() checks isPrepared, and onPrepared
        // and onCompletion run after preparation.
        player.start();
        PlaybackQueue.isPlaying = true;
        PlaybackQueue.isPaused = false;
        PlaybackQueue.playbackStopped = false;
        notifyActivity(12, null);
        MusicWidgetProvider.update(this);
        sendProgress();
    }

    private void pause() {
        if (player == null) {
            return;
        }
        playWhenPrepared = false;
        // The player is paused only when it is actually playing, but the flags, the message and
        // the widget update happen in every case, which covers a song that is still preparing.
        if (isPrepared && player.isPlaying()) {
            player.pause();
        }
        PlaybackQueue.isPlaying = false;
        PlaybackQueue.isPaused = true;
        handler.removeCallbacks(progressTask);
        notifyActivity(13, null);
        MusicWidgetProvider.update(this);
    }

    /**
     * At the end of a song: the same song again under repeat one, else the next one, which
     * stops playback after the last song unless repeat all is on.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // Under repeat one the song also restarts from 0 here, without going through the queue.
        if (PlaybackQueue.repeatOne) {
            mp.seekTo(0);
            start();
            return;
        }
        int next = nextIndex(true);
        if (next < 0) {
            // playbackStopped tells this end-of-queue stop apart from a user pause; the player
            // stays prepared at the end of the song.
            PlaybackQueue.isPlaying = false;
            PlaybackQueue.isPaused = true;
            PlaybackQueue.playbackStopped = true;
            handler.removeCallbacks(progressTask);
            notifyActivity(13, null);
            MusicWidgetProvider.update(this);
        } else {
            playAt(next);
        }
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        sendProgress();
    }

    /**
     * The song stays in the queue, unlike the load failure case; clearing loadedSongId makes the
     * next play() load it again, and returning true tells MediaPlayer the error is handled, so
     * onCompletion does not follow.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        isPreparing = false;
        isPrepared = false;
        loadedSongId = -1;
        PlaybackQueue.isPlaying = false;
        PlaybackQueue.isPaused = true;
        notifyActivity(13, null);
        return true;
    }

    /**
     * The queue index to play after the current one: the shuffle order's next entry while
     * shuffle is on, else the following index. A new round starts from the beginning; at the end
     * of a song it does so only under repeat all, and -1 means stop.
     */
    private int nextIndex(boolean songEnded) {
        int size = PlaybackQueue.queue.size();
        if (size == 0) {
            return -1;
        }
        if (PlaybackQueue.shuffle) {
            // Entries are consumed from the front of the order; an entry that is stale (at or past
            // the queue size) or equal to the current index is dropped and skipped.
            while (!PlaybackQueue.shuffleOrder.isEmpty()) {
                int index = PlaybackQueue.shuffleOrder.remove(0);
                if (index < size && index != PlaybackQueue.currentIndex) {
                    return index;
                }
            }
            // An exhausted order ends playback after a song only when repeat all is off;
            // otherwise, and always for a skip, a new order is made and its first entry is taken,
            // falling back to the current index (or 0) when the new order is empty.
            if (songEnded && !PlaybackQueue.repeatAll) {
                return -1;
            }
            PlaybackQueue.applyShuffle();
            return PlaybackQueue.shuffleOrder.isEmpty() ? Math.max(PlaybackQueue.currentIndex, 0)
                    : PlaybackQueue.shuffleOrder.remove(0);
        }
        // Order mode example with a queue of 5 and current index 4: next is 5, which is not below
        // 5, so the result is -1 at the end of a song without repeat all and 0 in every other
        // case.
        int next = PlaybackQueue.currentIndex + 1;
        if (next < size) {
            return next;
        }
        return songEnded && !PlaybackQueue.repeatAll ? -1 : 0;
    }

    private int previousIndex() {
        int size = PlaybackQueue.queue.size();
        if (size == 0) {
            return -1;
        }
        // Index 0 wraps to the last song, size - 1.
        return PlaybackQueue.currentIndex > 0 ? PlaybackQueue.currentIndex - 1 : size - 1;
    }

    private void sendProgress() {
        // Cancelling first keeps calls from start, seeks and message 9 from stacking a second
        // one-second loop.
        handler.removeCallbacks(progressTask);
        if (player == null || !isPrepared) {
            return;
        }
        notifyActivity(14, new long[]{player.getCurrentPosition(), player.getDuration()});
        // The loop reschedules itself only while the player is playing and the bar is not held;
        // after a seek (message 7), onSeekComplete calls this again and restarts it.
        if (player.isPlaying() && !seekBarHeld) {
            handler.postDelayed(progressTask, 1000);
        }
    }

    /**
     * Arms the sleep timer of the timer dialog: playback pauses once its minutes have run out
     * from its start time. With the timer off, a pending one is cancelled.
     */
    private void scheduleTimer() {
        // Rescheduling always cancels the earlier timer first, so at most one timer is ever
        // pending.
        handler.removeCallbacks(timerTask);
        if (prefs.getBoolean(PrefKeys.PREF_ENABLE_TIMER, false)) {
            // The end time is the start time plus the minutes times 60000; the long literal keeps
            // the product from overflowing an int. A 30-minute timer ends 1,800,000 ms after its
            // start, and an end that has already passed gives a delay of 0, which pauses at once.
            long end = prefs.getLong(PrefKeys.PREF_START_TIME, 0)
                    + prefs.getInt(PrefKeys.PREF_TIME_COUNTDOWN, 0) * 60000L;
            handler.postDelayed(timerTask, Math.max(0, end - System.currentTimeMillis()));
        }
    }

    private void onTimerFinished() {
        pause();
        // Clearing the three values leaves the timer reading as off for the timer dialog.
        prefs.edit()
                .putBoolean(PrefKeys.PREF_ENABLE_TIMER, false)
                .putLong(PrefKeys.PREF_START_TIME, 0)
                .putInt(PrefKeys.PREF_TIME_COUNTDOWN, 0)
                .apply();
    }

    /**
     * Captures the player's waveform for VisualizerManager. Needs RECORD_AUDIO.
     */
    private void enableVisualizer() {
        // Works only once a player exists, because it needs the player's audio session, and it
        // creates the visualizer only once.
        if (player == null || visualizer != null) {
            return;
        }
        visualizer = new Visualizer(player.getAudioSessionId());
        // Each callback delivers 512 waveform bytes.
        visualizer.setCaptureSize(512);
        visualizer.setDataCaptureListener(new Visualizer.OnDataCaptureListener() {
            @Override
            public void onWaveFormDataCapture(Visualizer v, byte[] waveform, int samplingRate) {
                VisualizerManager.getInstance().update(waveform);
            }

            @Override
            public void onFftDataCapture(Visualizer v, byte[] fft, int samplingRate) {
                // Only the waveform is captured.
            }
        }, Visualizer.getMaxCaptureRate() / 2, true, false);
        visualizer.setEnabled(true);
    }

    /**
     * Messages are dropped while no MainActivity handler is set.
     */
    private static void notifyActivity(int what, Object obj) {
        if (MainActivity.handler != null) {
            MainActivity.handler.obtainMessage(what, obj).sendToTarget();
        }
    }

    /**
     * Holds the service only weakly, so the static handler field does not keep a destroyed service
     * alive.
     */
    public static class PlaybackHandler extends Handler {
        private final WeakReference<PlaybackService> serviceRef;

        PlaybackHandler(PlaybackService service) {
            serviceRef = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            PlaybackService service = serviceRef.get();
            // Every message, including the seek-bar hold and the loop flag, is ignored while no
            // prepared song is loaded.
            if (service == null || service.player == null || !isPrepared) {
                return;
            }
            switch (msg.what) {
                case 7:
                    // The hold is cleared before seeking, so the sendProgress from onSeekComplete
                    // starts the one-second loop again; progressToTimer turns the percent in arg1
                    // into a position within the song's duration.
                    service.seekBarHeld = false;
                    service.player.seekTo((int) PrefsUtils.progressToTimer(msg.arg1,
                            service.player.getDuration()));
                    break;
                case 8:
                    service.seekBarHeld = true;
                    break;
                case 9:
                    service.sendProgress();
                    break;
                case 10:
                    // obj must be a Boolean; this changes only the loaded song, while later loads
                    // read PlaybackQueue.repeatOne.
                    service.player.setLooping((Boolean) msg.obj);
                    break;
            }
        }
    }
}
