/*
 * Stores a bitmap as the art of one album. It compresses the bitmap to a JPEG in the app's
 * external albumthumbs folder, then replaces the album's row in the media store's album art table
 * with one that points at the new file. It returns false when the context or bitmap is null, when
 * the file cannot be written, or when the insert returns no URI.
 */
package com.fenrafen.vidoz.player.xuye.f;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Saves a picture as an album's art: a JPEG file in the app's files, recorded in the media
 * store's album art table in place of the old one.
 */
public class AlbumArtWriter {

    public static boolean write(Context context, Bitmap bitmap, long albumId) {
        if (context == null || bitmap == null) {
            return false;
        }
        File file = new File(context.getExternalFilesDir("albumthumbs"),
                albumId + "_" + System.currentTimeMillis() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Quality 90 of 100. try-with-resources closes the stream before the media store is
            // updated.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            return false;
        }
        ContentResolver resolver = context.getContentResolver();
        Uri artUri = Uri.parse("content://media/external/audio/albumart");
        // The old row is deleted first, so after the insert the album has a single art row
        // pointing at the new file.
        resolver.delete(artUri, MediaStore.Audio.Media.ALBUM_ID + "=?",
                new String[]{String.valueOf(albumId)});
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.ALBUM_ID, albumId);
        values.put(MediaStore.MediaColumns.DATA, file.getPath());
        return resolver.insert(artUri, values) != null;
    }
}
