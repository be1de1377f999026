/*
 * Gives every Robolectric run the same starting world: setUp puts the app's static state back,
 * registers and seeds the MediaStoreStandIn provider, gives each media file a fixed duration, and
 * creates the playback service and wires it to bindService. Tests then call start to go from
 * SplashActivity to MainActivity, and idle or advance to run queued work. The service is not
 * started by the framework, so idle hands every started-service intent to the service, and this
 * keeps working only while tests go through these methods.
 */
package com.fenrafen.vidoz.player.xuye;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.FileProvider;
import android.view.View;

import com.fenrafen.vidoz.player.xuye.activity.MainActivity;
import com.fenrafen.vidoz.player.xuye.activity.SplashActivity;
import com.fenrafen.vidoz.player.xuye.f.MediaLibrary;
import com.fenrafen.vidoz.player.xuye.f.PlaybackQueue;
import com.fenrafen.vidoz.player.xuye.model.Song;
import com.fenrafen.vidoz.player.xuye.service.PlaybackService;
import com.karumi.dexter.Dexter;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import media.MediaStoreStandIn;

import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric's host part, shared by the start command (Launch) and the tests: the media-store
 * stand-in with the sample media, storage access, a duration for every media file, the music
 * service run as the system runs it, and the program's start from SplashActivity.
 */
public final class Host {
    public static PlaybackService service;

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Fresh state for one run: the app's static state back to its start values, the sample
     * media seeded, and storage granted when asked.
     */
    public static void setUp(boolean grantStorage) throws Exception {
        // Static fields keep their values from one test to the next, so each one the app uses is
        // set back to its starting value here.
        PlaybackQueue.queue.clear();
        PlaybackQueue.shuffleOrder.clear();
        PlaybackQueue.currentIndex = -1;
        PlaybackQueue.currentSongId = -1;
        PlaybackQueue.songType = 0;
        PlaybackQueue.songListId = 0;
        PlaybackQueue.folderPath = null;
        PlaybackQueue.shuffle = PlaybackQueue.repeatAll = PlaybackQueue.repeatOne = false;
        PlaybackQueue.isPlaying = PlaybackQueue.isPaused = false;
        PlaybackQueue.playbackStopped = true;
        PlaybackQueue.isPlaylistMode = PlaybackQueue.restored = false;
        MainActivity.handler = null;
        MainActivity.isActive = false;
        PlaybackService.handler = null;
        PlaybackService.isRunning = PlaybackService.isPreparing = PlaybackService.isPrepared = false;
        MediaLibrary.albumIdByArtist.clear();
        Song.sortBy = Song.sortOrder = 0;
        // Clearing Dexter's single instance makes it be built again against the new application.
        Field dexter = Dexter.class.getDeclaredField("instance");
        dexter.setAccessible(true);
        dexter.set(null, null);
        // Each test gets new storage folders: FileProvider must not keep the old ones.
        ((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        // The image loader is torn down and set up again against this run's application.
        ImageLoader.getInstance().destroy();
        ImageLoader.getInstance().init(com.nostra13.universalimageloader.core.ImageLoaderConfiguration
                .createDefault(app()));

        Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
        MediaStoreStandIn.seed(app().getContentResolver(), Environment.getExternalStorageDirectory());
        // Every source reports 180,000 ms and no preparation delay, so prepareAsync completes when
        // the looper is idled.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180_000, 0));
        // AsyncTasks run their background step at once, so idle() leaves no work behind.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        if (grantStorage) {
            shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        // The service is only created, never started, so onStartCommand runs only through idle.
        service = Robolectric.buildService(PlaybackService.class).create().get();
        // bindService calls for PlaybackService get this instance's binder, so the activity talks
        // to the same service that idle feeds.
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), PlaybackService.class), service.onBind(null));
    }

    /**
     * Starts the program from its launcher screen and follows SplashActivity to MainActivity.
     */
    public static MainActivity start() {
        return start(null);
    }

    /**
     * Starts the program from its launcher screen with that launch intent.
     */
    public static MainActivity start(Intent launch) {
        Robolectric.buildActivity(SplashActivity.class, launch).setup();
        // Running the clock 300 ms lets the splash screen start its next activity, and
        // MainActivity is then built from the intent it started.
        advance(300);
        Intent main = shadowOf(app()).getNextStartedActivity();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        idle();
        return activity;
    }

    /**
     * Runs what is due on the main thread, handing every intent sent to PlaybackService to it.
     */
    public static void idle() {
        // Each round first delivers every queued service intent in order, using the round number
        // as the start id, and then runs the main looper; it ends once a round leaves no new
        // intent, and gives up after 50 rounds.
        for (int round = 0; round < 50; round++) {
            Intent intent;
            while ((intent = shadowOf(app()).getNextStartedService()) != null) {
                service.onStartCommand(intent, 0, round);
            }
            shadowOf(Looper.getMainLooper()).idle();
            if (shadowOf(app()).peekNextStartedService() == null) {
                return;
            }
        }
    }

    /**
     * Lets the clock run on by the given milliseconds.
     */
    public static void advance(long millis) {
        idle();
        // Moves the clock forward so that delayed tasks falling due in that time run, with service
        // intents delivered before and after.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        idle();
    }

    /**
     * Lets slides and scrolls that move while being drawn (the sliding panel) run to their end.
     */
    public static void settle(Activity activity) {
        // A 1 by 1 pixel canvas is enough to drive animations that advance while the view tree
        // draws; ten steps of 100 ms give one second in total.
        Canvas canvas = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 10; i++) {
            advance(100);
            activity.getWindow().getDecorView().draw(canvas);
        }
    }

    /**
     * The views of the newest shown dialog fragment of that type.
     */
    public static View dialogView(FragmentActivity activity, Class<? extends DialogFragment> type) {
        List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
        // Searches from the newest fragment backwards and throws AssertionError when no dialog of
        // that type is shown.
        for (int i = fragments.size() - 1; i >= 0; i--) {
            if (type.isInstance(fragments.get(i))) {
                return ((DialogFragment) fragments.get(i)).getDialog().getWindow().getDecorView();
            }
        }
        throw new AssertionError(type.getSimpleName() + " is not shown");
    }

    /**
     * Waits for work on other threads (image loading) that ends on the main thread.
     */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls up to 200 times with 10 ms sleeps, about two seconds in all, and returns even if
        // done never became true, so callers assert afterwards.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
    }
}
