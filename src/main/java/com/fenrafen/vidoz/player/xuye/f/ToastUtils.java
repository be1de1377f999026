/*
 * Thin wrappers that build an Android Toast from either a string resource id or a literal text and
 * show it at once.
 */
package com.fenrafen.vidoz.player.xuye.f;

import android.content.Context;
import android.widget.Toast;

public class ToastUtils {

    public static void showToast(Context context, int resId, int duration) {
        Toast.makeText(context, resId, duration).show();
    }

    public static void showToast(Context context, String text, int duration) {
        Toast.makeText(context, text, duration).show();
    }
}
