package com.fenrafen.vidoz.player.xuye.f;

import android.content.Context;

/**
 * The video player's saved playback values: get/setBrightness hold the speed of the speed
 * dialog, get/setPlaybackSpeed the pitch of the pitch dialog. Both default to 1.0.
 */
public class BrightnessUtils {

    public static float getBrightness(Context context) {
        return PrefsUtils.getPreferences(context).getFloat(PrefKeys.PLAYBACK_SPEED, 1.0f);
    }

    public static void setBrightness(Context context, float speed) {
        PrefsUtils.getPreferences(context).edit().putFloat(PrefKeys.PLAYBACK_SPEED, speed).apply();
    }

    public static float getPlaybackSpeed(Context context) {
        return PrefsUtils.getPreferences(context).getFloat(PrefKeys.PITCH_SPEED, 1.0f);
    }

    public static void setPlaybackSpeed(Context context, float pitch) {
        PrefsUtils.getPreferences(context).edit().putFloat(PrefKeys.PITCH_SPEED, pitch).apply();
    }
}
