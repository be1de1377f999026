// Stand-in for the cross-promotion SDK's static helpers: pro-version check, store links, the
// storage-permission dialog and the cross-promotion dialog.
package com.bsoft.core;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;

/**
 * Static helpers used across the app's screens.
 */
public final class g {

    private g() {
    }

    /**
     * Whether the package is installed on this device.
     */
    public static boolean a(String packageName, Context context) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Pro reminder: sends the user to the store page of the package.
     *
     * @param count how many times the reminder may come; the caller keeps its own count, so it
     *              is not used here
     */
    public static void a(Activity activity, String packageName, int count) {
        openStorePage(activity, packageName);
    }

    /**
     * Remove-ads / buy-pro link: sends the user to the store page of the package.
     */
    public static void b(Activity activity, String packageName) {
        openStorePage(activity, packageName);
    }

    /**
     * Tells the user that storage access was refused. The dialog cannot be cancelled; its Close
     * button calls the listener, and its Settings button opens this app's system settings screen
     * for a result with the request code.
     */
    public static void a(Activity activity, int requestCode,
                         DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(activity)
                .setTitle("Storage permission needed")
                .setMessage("The app needs storage access to list your videos and music.")
                .setCancelable(false)
                .setPositiveButton("Close", listener)
                .setNegativeButton("Settings", (dialog, which) -> activity.startActivityForResult(
                        new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", activity.getPackageName(), null)),
                        requestCode))
                .show();
    }

    /**
     * Shows the cross-promotion dialog.
     */
    public static void a(FragmentManager fragmentManager) {
        new i().show(fragmentManager, "i");
    }

    private static void openStorePage(Activity activity, String packageName) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }
}
