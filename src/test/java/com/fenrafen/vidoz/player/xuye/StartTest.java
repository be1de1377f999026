package com.fenrafen.vidoz.player.xuye;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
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

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void grantedStorageEndsInTheVideoTabs() throws Exception {
        Host.setUp(true);
        MainActivity main = Host.start();

        Fragment content = main.getSupportFragmentManager().findFragmentById(R.id.content_layout);
        assertTrue(content instanceof VideoTabsFragment);
        RecyclerView videos = ((VideoTabsFragment) content).getPageFragment(VideoTabsFragment.TAB_VIDEO)
                .getView().findViewById(R.id.rv_videos);
        assertEquals(4, videos.getAdapter().getItemCount());
    }

    @Test
    public void refusedStorageFinishesTheSplashFromItsDialog() throws Exception {
        Host.setUp(false);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent permissionScreen = shadowOf(splash).getNextStartedActivity();
        DexterActivity dexter = Robolectric.buildActivity(DexterActivity.class, permissionScreen).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(dexter).getLastRequestedPermission();
        dexter.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        Host.idle();

        AlertDialog refusal = (AlertDialog) ShadowDialog.getLatestDialog();
        refusal.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertTrue(splash.isFinishing());
    }
}
