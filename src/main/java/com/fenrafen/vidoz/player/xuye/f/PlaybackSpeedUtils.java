/*
 * Reads and writes the two video playback rate preferences as floats in the default shared
 * preferences. The setters use apply, so the new value can be read at once and is written to disk
 * in the background. VPlayerActivity reads both each time it applies playback params.
 */
package com.fenrafen.vidoz.player.xuye.f;

import android.content.Context;

/**
 * The video player's saved speed (of the speed dialog) and pitch (of the pitch dialog). Both
 * default to 1.0.
 */
public class PlaybackSpeedUtils {

    public static float getSpeed(Context context) {
        // When nothing has been saved, the getters return 1.0, which is normal speed and pitch.
        return PrefsUtils.getPreferences(context).getFloat(PrefKeys.PLAYBACK_SPEED, 1.0f);
    }

    public static void setSpeed(Context context, float speed) {
        PrefsUtils.getPreferences(context).edit().putFloat(PrefKeys.PLAYBACK_SPEED, speed).apply();
    }

    public static float getPitch(Context context) {
        return PrefsUtils.getPreferences(context).getFloat(PrefKeys.PITCH_SPEED, 1.0f);
    }

    public static void setPitch(Context context, float pitch) {
        PrefsUtils.getPreferences(context).edit().putFloat(PrefKeys.PITCH_SPEED, pitch).apply();
    }
}
