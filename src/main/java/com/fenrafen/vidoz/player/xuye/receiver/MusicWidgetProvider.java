/*
 * Draws the widget entirely from the shared PlaybackQueue state, so the provider keeps no state of
 * its own. Both the system's onUpdate and the static update go through buildViews. That method
 * reads the index, the queue and the playing flag, then attaches a PendingIntent to each tap
 * target.
 */
package com.fenrafen.vidoz.player.xuye.receiver;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.fenrafen.vidoz.player.xuye.R;
import com.fenrafen.vidoz.player.xuye.activity.MainActivity;
import com.fenrafen.vidoz.player.xuye.activity.SplashActivity;
import com.fenrafen.vidoz.player.xuye.f.PlaybackQueue;
import com.fenrafen.vidoz.player.xuye.model.Song;
import com.fenrafen.vidoz.player.xuye.service.PlaybackService;

/**
 * Home-screen widget: the current song, which opens the app with the player expanded, and
 * play/pause, next and previous buttons that send their actions to PlaybackService.
 */
public class MusicWidgetProvider extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        appWidgetManager.updateAppWidget(appWidgetIds, buildViews(context));
    }

    /**
     * Redraws every placed widget; PlaybackService calls it when the song or its state changes.
     */
    public static void update(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        // Fetches every widget id of this provider, so each placed copy receives the same views.
        manager.updateAppWidget(manager.getAppWidgetIds(new ComponentName(context, MusicWidgetProvider.class)),
                buildViews(context));
    }

    private static RemoteViews buildViews(Context context) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_music);
        int index = PlaybackQueue.currentIndex;
        // Rejects a negative or stale index. A fresh RemoteViews is built each time, so in that
        // case the title and artist fields show the layout's defaults.
        if (index >= 0 && index < PlaybackQueue.queue.size()) {
            Song song = PlaybackQueue.queue.get(index);
            views.setTextViewText(R.id.widget_title, song.getTitle());
            views.setTextViewText(R.id.widget_artist, song.getArtist());
        }
        boolean playing = PlaybackQueue.isPlaying;
        views.setTextViewText(R.id.widget_play_pause, context.getString(playing ? R.string.pause : R.string.play));
        // The action follows the current state, so the widget must be redrawn after every play or
        // pause change, or a tap would send a stale command.
        views.setOnClickPendingIntent(R.id.widget_play_pause, command(context, playing ? "action_pause" : "action_play"));
        views.setOnClickPendingIntent(R.id.widget_next, command(context, "action_next"));
        views.setOnClickPendingIntent(R.id.widget_prev, command(context, "action_previous"));
        Intent open = new Intent(context, SplashActivity.class).setAction(MainActivity.ACTION_EXPANDED_PANEL);
        views.setOnClickPendingIntent(R.id.widget_song, PendingIntent.getActivity(context, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        return views;
    }

    private static PendingIntent command(Context context, String action) {
        Intent intent = new Intent(context, PlaybackService.class).setAction(action);
        // Every command uses request code 0, but their intents differ by action, so they stay
        // separate PendingIntents instead of replacing each other.
        return PendingIntent.getService(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
