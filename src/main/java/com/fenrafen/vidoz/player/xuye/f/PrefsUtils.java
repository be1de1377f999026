/*
 * Helpers used across screens: access to the default and folder preference files, formatting of
 * playback times and seek bar values, hiding the keyboard, detecting a companion package, and
 * actions that open the store, a mail app, the share chooser, or set the ringtone. The media store
 * helpers at the end change or remove one song row by its id through the content resolver. None of
 * them keeps state of its own; each call works on the context it is given.
 */
package com.fenrafen.vidoz.player.xuye.f;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.fenrafen.vidoz.player.xuye.R;
import com.fenrafen.vidoz.player.xuye.model.Song;

import java.io.File;
import java.util.Locale;

/**
 * Preferences, time formatting and the small actions that hand over to other apps.
 */
public class PrefsUtils {

    public static SharedPreferences getPreferences(Context context) {
        // This is the one preference file that the player's timer and speed keys, the play-last
        // data and the video history list all use.
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Song count per music folder, rebuilt by MediaLibrary.loadSongs.
     */
    public static SharedPreferences getFolderPreferences(Context context) {
        // A separate private file, so rebuilding the folder counts never touches other settings.
        return context.getSharedPreferences("pref_folders", Context.MODE_PRIVATE);
    }

    /**
     * "mm:ss", or "h:mm:ss" from one hour on.
     */
    public static String formatDuration(long millis) {
        // Worked example: 3725000 ms is 3725 s, the minutes are 3725/60 % 60 = 2, the seconds 5
        // and the hours 1, giving "1:02:05". 65000 ms gives "01:05". Hours are not zero-padded.
        long seconds = millis / 1000;
        String time = String.format(Locale.US, "%02d:%02d", seconds / 60 % 60, seconds % 60);
        return seconds >= 3600 ? seconds / 3600 + ":" + time : time;
    }

    /**
     * Position in milliseconds of a seek bar progress out of 100.
     */
    public static long progressToTimer(int progress, int totalDuration) {
        // The long cast keeps the product from overflowing int. For example, 100 times 30000000 is
        // 3000000000, past the int range. Progress 50 of 7200000 gives 3600000.
        return (long) progress * totalDuration / 100;
    }

    public static int getProgressPercentage(long currentDuration, long totalDuration) {
        // A total of 0 or less gives 0 instead of dividing by zero. For example, 30000 of 120000
        // gives 25.
        return totalDuration > 0 ? (int) (currentDuration * 100 / totalDuration) : 0;
    }

    public static void hideKeyboard(Context context) {
        // Only an Activity has a focused view to take a window token from. Any other context, or
        // no focused view, does nothing.
        if (context instanceof Activity) {
            View focus = ((Activity) context).getCurrentFocus();
            if (focus != null) {
                InputMethodManager manager =
                        (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                manager.hideSoftInputFromWindow(focus.getWindowToken(), 0);
            }
        }
    }

    /**
     * Ads are shown while the pro version of the app is not installed.
     */
    public static boolean isAdEnabled(Context context) {
        // The companion package name is this app's package name followed by ".pro".
        return !isPackageInstalled(context.getPackageName() + ".pro", context.getPackageManager());
    }

    public static boolean isPackageInstalled(String packageName, PackageManager packageManager) {
        try {
            // Flags 0 asks for basic info only. The method only uses whether the lookup throws.
            packageManager.getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Opens the store page of a package, in the store app or else in the browser.
     */
    public static void openAppPage(Context context, String packageName) {
        openStore(context, "details?id=" + packageName);
    }

    /**
     * Opens the store's list of the maker's apps.
     */
    public static void openMoreApps(Context context) {
        // The store's "pub:" search, followed by the developer_name string, lists that publisher's
        // apps.
        openStore(context, "search?q=pub:" + context.getString(R.string.developer_name));
    }

    private static void openStore(Context context, String query) {
        try {
            // The market scheme needs an installed store app. Without one,
            // ActivityNotFoundException leads to the store's web page with the same query.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://" + query)));
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/" + query)));
        }
    }

    public static void sendFeedback(Context context, String subject, String email) {
        // ACTION_SENDTO with a mailto URI limits the choices to mail apps, and the chooser is
        // titled with the send_feedback string.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        context.startActivity(Intent.createChooser(intent, context.getString(R.string.send_feedback)));
    }

    /**
     * Makes the song the phone's ringtone. Needs the write-settings grant.
     */
    public static void setAsRingtone(Context context, Song song) {
        // The ringtone URI is the song's media store content URI, built from its id.
        Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, song.getId());
        try {
            RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE, uri);
            ToastUtils.showToast(context, R.string.msg_set_ringtone_success, Toast.LENGTH_SHORT);
        } catch (RuntimeException e) {
            ToastUtils.showToast(context, R.string.msg_set_ringtone_failed, Toast.LENGTH_SHORT);
        }
    }

    /**
     * Shares an audio file through the app's file provider.
     */
    public static void shareFile(Context context, String path) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("audio/*");
        // Lets the receiving app read the shared URI for this intent.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra(Intent.EXTRA_STREAM, FileUriUtils.getFileUri(context, new File(path)));
        context.startActivity(Intent.createChooser(intent, context.getString(R.string.share_to)));
    }

    /**
     * Removes the song's row from the media store.
     */
    public static void removeSongRecord(Context context, long songId) {
        context.getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                MediaStore.Audio.Media._ID + "=?", new String[]{String.valueOf(songId)});
    }

    /**
     * Writes the song's title and path to its media store row; true when the row was changed.
     */
    public static boolean updateSongRecord(Context context, Song song) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.TITLE, song.getTitle());
        values.put(MediaStore.Audio.Media.DATA, song.getPath());
        // The display name follows the new path's file name, so /music/a/Song.mp3 gives Song.mp3
        // and a moved or renamed file shows its new name.
        values.put(MediaStore.Audio.Media.DISPLAY_NAME, new File(song.getPath()).getName());
        // The update is limited to the row whose id matches the song. The method returns true when
        // at least one row was changed and false for an unknown id.
        return context.getContentResolver().update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values,
                MediaStore.Audio.Media._ID + "=?", new String[]{String.valueOf(song.getId())}) > 0;
    }
}
