/*
 * On Android N and later this returns a content URI from FileProvider under the fixed authority,
 * which must match the provider declared in the manifest. Earlier versions get a plain file URI.
 */
package com.fenrafen.vidoz.player.xuye.f;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;

import java.io.File;

public class FileUriUtils {
    public static Uri getFileUri(Context context, File file) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return FileProvider.getUriForFile(context,
                    "com.fenrafen.vidoz.player.xuye.provider", file);
        } else {
            return Uri.fromFile(file);
        }
    }
}
