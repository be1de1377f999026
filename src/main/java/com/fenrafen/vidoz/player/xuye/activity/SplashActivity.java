/*
 * Shows a full-screen splash that applies the saved language, asks for storage permissions,
 * restores the last playback state in the background and then opens MainActivity. Two flags form a
 * handshake: adFinished turns true once no interstitial is needed or the ad has loaded or failed,
 * and launchRequested turns true once StartupTask has finished. Whichever side finishes second
 * calls launchMainActivity. If permissions are refused, the activity finishes instead, unless a
 * result for permissionRequestCode triggers another check.
 */
package com.fenrafen.vidoz.player.xuye.activity;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.WindowManager;

import com.bsoft.core.g;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.fenrafen.vidoz.player.xuye.R;
import com.fenrafen.vidoz.player.xuye.f.MediaLibrary;
import com.fenrafen.vidoz.player.xuye.f.PlaybackQueue;
import com.fenrafen.vidoz.player.xuye.f.PrefsUtils;
import com.fenrafen.vidoz.player.xuye.service.PlaybackService;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Locale;

public class SplashActivity extends AppCompatActivity {

    /**
     * Request code given to g.a; onActivityResult matches it to run the permission check again.
     */
    private static final int permissionRequestCode = 1111;
    private InterstitialAd interstitialAd;
    /**
     * True when no interstitial has to be waited for; requestLaunch opens MainActivity straight
     * away only when this is set.
     */
    private boolean adFinished = false;
    /**
     * Set by requestLaunch once startup work is done, so the ad listener knows it may launch as
     * soon as the ad settles.
     */
    private boolean launchRequested = false;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);


        // Falls back to the device language when no language was saved, so the locale below is
        // always built from a non-null string.
        String lang = PrefsUtils.getPreferences(this).getString("pref_language", Locale.getDefault().getLanguage());
        Locale locale = new Locale(lang.toLowerCase());
        Locale.setDefault(locale);
        Resources resources = getResources();
        Configuration configuration = resources.getConfiguration();
        configuration.locale = locale;
        // Updates the shared Resources configuration before any text is loaded from resources, so
        // strings use the chosen language.
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());

        if (PrefsUtils.isAdEnabled(this)) {
            SharedPreferences pref = PrefsUtils.getPreferences(this);
            // On the very first launch no interstitial is loaded; the flag is cleared so that from
            // the second launch on the ad path runs.
            boolean isFirstLaunch = pref.getBoolean("pref_first_launch", true);
            if (isFirstLaunch) {
                pref.edit()
                        .putBoolean("pref_first_launch", false)
                        .apply();
                adFinished = true;
            } else {
                loadInterstitialAd();
            }
        } else {
            adFinished = true;
        }
        // Runs in every branch; launching stays blocked until StartupTask completes, even when
        // adFinished is already true.
        requestPermissions();
    }

    /**
     * Loading and failing both end the wait: either callback sets adFinished and launches only if
     * startup has already asked for it, otherwise requestLaunch will launch later.
     */
    private void loadInterstitialAd() {
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.full_ad_id));
        interstitialAd.loadAd(new AdRequest.Builder().build());
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                adFinished = true;
                if (launchRequested) {
                    launchMainActivity();
                }
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                adFinished = true;
                if (launchRequested) {
                    launchMainActivity();
                }
            }
        });
    }

    private void requestPermissions() {
        // Asks for read and write external storage together; the report decides between starting
        // StartupTask and calling g.a with a cancel action that closes the splash.
        Dexter.withActivity(this)
                .withPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .withListener(new MultiplePermissionsListener() {

                    @Override
                    public void onPermissionsChecked(MultiplePermissionsReport report) {
                        if (report.areAllPermissionsGranted()) {
                            new StartupTask(SplashActivity.this)
                                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } else {
                            g.a(SplashActivity.this, permissionRequestCode,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                            finish();
                                        }
                                    });
                        }
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions,
                                                                   PermissionToken token) {
                        // Goes on to the system permission prompt without showing a rationale of
                        // its own.
                        token.continuePermissionRequest();
                    }
                })
                .check();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with any other request code are ignored.
        if (requestCode == permissionRequestCode) {
            requestPermissions();
        }
    }

    /**
     * Called by StartupTask on the main thread; it either launches now or leaves launchRequested
     * set for the ad listener to act on.
     */
    private void requestLaunch() {
        launchRequested = true;
        if (adFinished) {
            launchMainActivity();
        }
    }

    /**
     * MainActivity is started first and the loaded interstitial is shown over it, then the splash
     * finishes, so leaving the ad lands in MainActivity. The expanded-panel action is passed on so
     * that MainActivity receives the same request that reached the splash.
     */
    private void launchMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        if (getIntent() != null && "action_expanded_panel".equals(getIntent().getAction())) {
            intent.setAction("action_expanded_panel");
        }
        startActivity(intent);
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            interstitialAd.show();
        }
        finish();
    }

    /**
     * Restores playback off the main thread. It holds the activity only through a WeakReference,
     * so a running task does not keep a destroyed splash alive; each use checks for null.
     */
    private static class StartupTask extends AsyncTask<Void, Void, Boolean> {

        private WeakReference<SplashActivity> activityRef;

        StartupTask(SplashActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        protected Boolean doInBackground(Void... args) {
            return restorePlaybackState();
        }

        @Override
        protected void onPostExecute(Boolean restored) {
            onCheckComplete(restored);
        }

        /**
         * Restores only when the in-memory queue is empty, and the && short-circuit means
         * MediaLibrary.restorePlaybackState is not called otherwise. The result is false if the
         * activity has been collected.
         */
        protected Boolean restorePlaybackState(Void... args) {
            return PlaybackQueue.queue.isEmpty() && activityRef.get() != null
                    && MediaLibrary.restorePlaybackState(activityRef.get());
        }

        /**
         * When something was restored, PlaybackService is told to initialise its player. The
         * launch then follows after 200 ms whether or not anything was restored.
         */
        protected void onCheckComplete(Boolean restored) {
            if (activityRef.get() != null && restored) {
                Intent intent = new Intent(activityRef.get(), PlaybackService.class);
                intent.setAction("action_init_player");
                activityRef.get().startService(intent);
            }
            // The Handler is created in onPostExecute on the main thread, so launchActivity also
            // runs on that thread.
            new Handler().postDelayed(this::launchActivity, 200);
        }

        private void launchActivity() {
            if (activityRef.get() != null) {
                activityRef.get().requestLaunch();
            }
        }
    }
}
