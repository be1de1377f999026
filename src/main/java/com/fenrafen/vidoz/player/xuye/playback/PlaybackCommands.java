/*
 * Turns playback actions into Intents sent to PlaybackService with startService. Each method sets
 * one action string and, where needed, extras, and the service decides what to do. Nothing is
 * returned, and no result reaches the caller.
 */
package com.fenrafen.vidoz.player.xuye.playback;

import android.content.Context;
import android.content.Intent;

import com.fenrafen.vidoz.player.xuye.service.PlaybackService;

public class PlaybackCommands {

    /**
     * Sends action_play with no extras.
     */
    public static void play(Context c) {
        Intent intent = new Intent(c, PlaybackService.class);
        intent.setAction("action_play");
        c.startService(intent);
    }

    /**
     * Uses the same shuffle action as playFolderShuffle but without a folder path.
     */
    public static void playSongList(Context c, long listId) {
        Intent intent = new Intent(c, PlaybackService.class);
        intent.setAction("action_play_shuffle");
        intent.putExtra("song_list_id", listId);
        c.startService(intent);
    }

    /**
     * Same as playSongList plus a folder path extra under path_folder.
     */
    public static void playFolderShuffle(Context context, long listId, String folderPath) {
        Intent intent = new Intent(context, PlaybackService.class);
        intent.setAction("action_play_shuffle");
        intent.putExtra("song_list_id", listId);
        intent.putExtra("path_folder", folderPath);
        context.startService(intent);
    }

    /**
     * Sends action_pause with no extras.
     */
    public static void pause(Context c) {
        Intent intent = new Intent(c, PlaybackService.class);
        intent.setAction("action_pause");
        c.startService(intent);
    }

    /**
     * Sends action_next with no extras.
     */
    public static void playNext(Context c) {
        Intent intent = new Intent(c, PlaybackService.class);
        intent.setAction("action_next");
        c.startService(intent);
    }

    /**
     * Sends action_previous with no extras.
     */
    public static void playPrevious(Context c) {
        Intent intent = new Intent(c, PlaybackService.class);
        intent.setAction("action_previous");
        c.startService(intent);
    }

    /**
     * Carries no minutes; the countdown itself is stored separately, as TimerDialogFragment does
     * in preferences.
     */
    public static void startTimeCountdown(Context c) {
        Intent intent = new Intent(c, PlaybackService.class);
        intent.setAction("action_time_countdown");
        c.startService(intent);
    }
}
