/*
 * Plays one video file, whose path and name come in the launching intent, through a MediaPlayer
 * drawn on a SurfaceView. Preparation runs asynchronously. onPrepared then seeks to the intent's
 * start time, applies the stored speed and pitch, and starts playback, and the prepared flag
 * guards every call that needs a prepared player. The speed, pitch and sleep-timer dialogs store
 * their values in preferences and call back here, where the values are read again and applied. On
 * pause, the path, title and position are saved for the play-last feature, and on destroy the
 * pending timer is removed and the player released.
 */
package com.fenrafen.vidoz.player.xuye.exoplayer;

import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.fenrafen.vidoz.player.xuye.R;
import com.fenrafen.vidoz.player.xuye.f.PlaybackSpeedUtils;
import com.fenrafen.vidoz.player.xuye.f.PrefKeys;
import com.fenrafen.vidoz.player.xuye.f.PrefsUtils;
import com.fenrafen.vidoz.player.xuye.f.ToastUtils;
import com.fenrafen.vidoz.player.xuye.fragment.PitchSpeedDialog;
import com.fenrafen.vidoz.player.xuye.fragment.PlaybackSpeedDialog;
import com.fenrafen.vidoz.player.xuye.fragment.TimerDialogFragment;

import java.io.IOException;

/**
 * The video player. It plays video_path with Android's MediaPlayer on a SurfaceView from
 * last_video_time on, at the saved speed and pitch, and hosts the speed, pitch and sleep-timer
 * dialogs. Leaving it records the video and its position for the play-last button.
 */
public class VPlayerActivity extends AppCompatActivity implements View.OnClickListener,
        SurfaceHolder.Callback, MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        TimerDialogFragment.OnTimerChangedListener, PlaybackSpeedDialog.OnSpeedChangedListener,
        PitchSpeedDialog.OnPitchSpeedChangedListener {

    /**
     * The handler is created on the main thread, so the timer callback runs there and can call
     * finish directly.
     */
    private final Handler handler = new Handler();
    /**
     * A single Runnable instance is kept so that removeCallbacks cancels exactly the one that was
     * posted.
     */
    private final Runnable timerTask = this::onTimerFinished;
    private MediaPlayer player;
    /**
     * This stays false until onPrepared runs. The play button, the playback params and the saved
     * position all check it, because MediaPlayer rejects start, pause and playback params before
     * preparation.
     */
    private boolean prepared;
    private String videoName;
    private String videoPath;
    private TextView playPauseButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vplayer);
        videoName = getIntent().getStringExtra(PrefKeys.VIDEO_NAME);
        videoPath = getIntent().getStringExtra(PrefKeys.VIDEO_PATH);
        ((TextView) findViewById(R.id.video_title)).setText(videoName);
        playPauseButton = findViewById(R.id.btn_play_pause);
        playPauseButton.setOnClickListener(this);
        findViewById(R.id.btn_speed).setOnClickListener(this);
        findViewById(R.id.btn_pitch).setOnClickListener(this);
        findViewById(R.id.btn_timer).setOnClickListener(this);
        ((SurfaceView) findViewById(R.id.surface_view)).getHolder().addCallback(this);

        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        try {
            // Both calls are inside the try, because a bad path can throw an IOException or a
            // runtime exception. Either case shows a toast and closes the screen.
            player.setDataSource(videoPath);
            // Preparation is asynchronous so the UI thread is not blocked. The surface may be
            // attached before or after it completes.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            ToastUtils.showToast(this, R.string.cannot_play_video, Toast.LENGTH_SHORT);
            finish();
        }
        // Arms the sleep timer from the saved preferences at start, so a timer set before this
        // screen opened still applies here.
        onTimerChanged();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // The start time defaults to 0 when the intent carries none, so playback starts from the
        // beginning. The millisecond value is narrowed to the int that seekTo takes.
        mp.seekTo((int) getIntent().getLongExtra(PrefKeys.LAST_VIDEO_TIME, 0));
        // The params are applied before start, so playback begins at the saved speed and pitch.
        applyPlaybackParams();
        mp.start();
        playPauseButton.setText(R.string.pause);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // The player rewinds before the screen closes, so the position that onPause records is the
        // start rather than the end.
        mp.seekTo(0);
        finish();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_play_pause:
                // Taps that arrive before preparation fail both conditions and are ignored.
                if (prepared && player.isPlaying()) {
                    player.pause();
                    playPauseButton.setText(R.string.play);
                } else if (prepared) {
                    player.start();
                    playPauseButton.setText(R.string.pause);
                }
                break;
            case R.id.btn_speed:
                PlaybackSpeedDialog.newInstance().show(getSupportFragmentManager(), null);
                break;
            case R.id.btn_pitch:
                PitchSpeedDialog.newInstance().show(getSupportFragmentManager(), null);
                break;
            case R.id.btn_timer:
                new TimerDialogFragment().show(getSupportFragmentManager(), null);
                break;
        }
    }

    /**
     * Plays at the speed and pitch that the dialogs saved.
     */
    private void applyPlaybackParams() {
        // PlaybackParams exists only from API 23 (M), so on older devices speed and pitch stay
        // normal. The prepared check keeps the call away from a player that is still preparing.
        if (prepared && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            player.setPlaybackParams(new PlaybackParams()
                    .setSpeed(PlaybackSpeedUtils.getSpeed(this))
                    .setPitch(PlaybackSpeedUtils.getPitch(this)));
        }
    }

    @Override
    public void onSpeedChanged(float speed) {
        // The dialog has already saved the new value, so the argument is unused. Speed and pitch
        // are read again together, which keeps the one not changed.
        applyPlaybackParams();
    }

    @Override
    public void onPitchSpeedChanged(float speed) {
        applyPlaybackParams();
    }

    /**
     * Arms the video sleep timer: the player closes once its minutes have run out from its
     * start time. With the timer off, a pending one is cancelled.
     */
    @Override
    public void onTimerChanged() {
        // Any earlier posting is removed first, so repeated changes leave at most one pending
        // timer.
        handler.removeCallbacks(timerTask);
        SharedPreferences prefs = PrefsUtils.getPreferences(this);
        if (prefs.getBoolean(PrefKeys.PREF_ENABLE_VIDEO_TIMER, false)) {
            // The end time is the saved start plus the countdown in minutes. For example, start T
            // with 15 minutes gives T + 900000 ms. A timer already past its end is clamped to a
            // delay of 0 and fires at once.
            long end = prefs.getLong(PrefKeys.PREF_VIDEO_START_TIMER, 0)
                    + prefs.getInt(PrefKeys.PREF_VIDEO_TIME_COUNTDOWN, 0) * 60000L;
            handler.postDelayed(timerTask, Math.max(0, end - System.currentTimeMillis()));
        }
    }

    private void onTimerFinished() {
        // The timer preferences are reset before the screen closes, so the next player screen does
        // not arm a timer that has already fired.
        PrefsUtils.getPreferences(this).edit()
                .putBoolean(PrefKeys.PREF_ENABLE_VIDEO_TIMER, false)
                .putLong(PrefKeys.PREF_VIDEO_START_TIMER, 0)
                .putInt(PrefKeys.PREF_VIDEO_TIME_COUNTDOWN, 0)
                .apply();
        finish();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The display is attached each time the surface is created, including when the screen
        // comes back from the background.
        player.setDisplay(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // The player scales to the surface by itself.
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The display is detached while the surface is being torn down, so the player holds no
        // reference to a destroyed surface.
        player.setDisplay(null);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Because playback is paused here, returning to the screen shows Play and needs a tap to
        // resume.
        if (prepared && player.isPlaying()) {
            player.pause();
            playPauseButton.setText(R.string.play);
        }
        // These values are written on every pause, not only when the screen is left, so the
        // play-last data always has the latest video and position. A player that never prepared
        // records 0.
        PrefsUtils.getPreferences(this).edit()
                .putBoolean(PrefKeys.PLAY_LAST_VIDEO, true)
                .putString(PrefKeys.LAST_VIDEO_PATH, videoPath)
                .putString(PrefKeys.LAST_VIDEO_TITLE, videoName)
                .putLong(PrefKeys.LAST_VIDEO_TIME, prepared ? player.getCurrentPosition() : 0)
                .apply();
    }

    @Override
    protected void onDestroy() {
        // The pending timer is removed so it cannot call finish after the activity is destroyed.
        handler.removeCallbacks(timerTask);
        // Frees the MediaPlayer's resources. The player must not be used after this call.
        player.release();
        super.onDestroy();
    }
}
