/*
 * Runs the app's start-up path under Robolectric. With storage allowed, the splash hands over to
 * the main screen, whose content is the video tabs listing four videos. With storage refused, the
 * splash's dialog does one of two things. One button opens the app's settings page, and the main
 * screen starts once the permissions are granted. The other button finishes the splash.
 * refuseStorage walks the permission screen to its denial, and refusal returns the dialog shown
 * afterwards.
 */
package com.fenrafen.vidoz.player.xuye;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;

import com.fenrafen.vidoz.player.xuye.activity.MainActivity;
import com.fenrafen.vidoz.player.xuye.activity.SplashActivity;
import com.fenrafen.vidoz.player.xuye.fragment.VideoTabsFragment;
import com.karumi.dexter.DexterActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * Both storage permissions. refuseStorage reports one denial for each of them, and the test
     * grants or denies them together to change what the splash sees next.
     */
    private static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

    @Test
    public void grantedStorageEndsInTheVideoTabs() throws Exception {
        Host.setUp(true);
        MainActivity main = Host.start();

        Fragment content = main.getSupportFragmentManager().findFragmentById(R.id.content_layout);
        assertTrue(content instanceof VideoTabsFragment);
        RecyclerView videos = ((VideoTabsFragment) content).getPageFragment(VideoTabsFragment.TAB_VIDEO)
                .getView().findViewById(R.id.rv_videos);
        // Four rows: every video the store holds at start.
        assertEquals(4, videos.getAdapter().getItemCount());

        // A main screen that stops before its service connection arrives still gives it back.
        MainActivity early = Robolectric.buildActivity(MainActivity.class).create().start().stop().get();
        // The connection object is read by reflection. After stop it must no longer be among the
        // connections the application holds bound.
        assertFalse(shadowOf(Host.app()).getBoundServiceConnections()
                .contains(ReflectionHelpers.getField(early, "serviceConnection")));
    }

    @Test
    public void refusedStorageOffersTheSettingsOrFinishesTheSplash() throws Exception {
        Host.setUp(false);
        SplashActivity splash = refuseStorage();
        // The negative button is the one that leads to the settings page.
        refusal().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.idle();
        ShadowActivity.IntentForResult settings = shadowOf(splash).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
        assertEquals("package:" + Host.app().getPackageName(), settings.intent.getDataString());
        shadowOf(Host.app()).grantPermissions(STORAGE);
        // The result code is RESULT_CANCELED, so what lets the splash go on is the grant just
        // above. The main screen is started only after the 300 ms advanced next.
        shadowOf(splash).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        Host.advance(300);
        assertEquals(MainActivity.class.getName(),
                shadowOf(splash).getNextStartedActivity().getComponent().getClassName());

        // Refused again, to walk the finishing branch from a fresh splash.
        shadowOf(Host.app()).denyPermissions(STORAGE);
        splash = refuseStorage();
        refusal().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertTrue(splash.isFinishing());
    }

    private static SplashActivity refuseStorage() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent permissionScreen = shadowOf(splash).getNextStartedActivity();
        DexterActivity dexter = Robolectric.buildActivity(DexterActivity.class, permissionScreen).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(dexter).getLastRequestedPermission();
        dexter.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        // Clears the intents recorded as started so far, so later getNextStartedActivity calls see
        // only what follows the refusal.
        shadowOf(dexter).clearNextStartedActivities();
        Host.idle();
        return splash;
    }

    /**
     * The most recent dialog, which after refuseStorage is the refusal the splash shows.
     */
    private static AlertDialog refusal() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }
}
