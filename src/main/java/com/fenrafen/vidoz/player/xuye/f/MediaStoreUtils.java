/*
 * Reads and edits the media store's video rows. Every listing goes through queryVideos, which asks
 * the external video table for id, name, path, duration and resolution, sorted by date added with
 * the newest first, and turns each row that has a path into a VideoItem. Folder listings and the
 * history list are built from these queries, while update and delete change a single row chosen by
 * id.
 */
package com.fenrafen.vidoz.player.xuye.f;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.fenrafen.vidoz.player.xuye.model.VideoFolder;
import com.fenrafen.vidoz.player.xuye.model.VideoItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Videos of the media store, newest first.
 */
public class MediaStoreUtils {

    public static List<VideoItem> getAllVideos(Context context) {
        // Null selection and arguments mean every video row, still newest first.
        return queryVideos(context, null, null);
    }

    /**
     * Videos whose path lies under the folder, subfolders included.
     */
    public static List<VideoItem> getVideos(Context context, String folder) {
        // This is a LIKE pattern on the stored path. Folder /a/b gives /a/b/%, which matches
        // /a/b/x.mp4 and /a/b/c/y.mp4 but not /a/bc/z.mp4. A % or _ inside the folder name also
        // acts as a wildcard.
        return queryVideos(context, MediaStore.Video.Media.DATA + " LIKE ?",
                new String[]{folder + "/%"});
    }

    /**
     * The videos of pref_list_history_video ("12,7,"), in that order, newest first.
     */
    public static List<VideoItem> getHistoryVideos(Context context) {
        List<VideoItem> history = new ArrayList<>();
        if (context == null) {
            return history;
        }
        String listIdStr = PrefsUtils.getPreferences(context)
                .getString(PrefKeys.PREF_LIST_HISTORY_VIDEO, "");
        if ("".equals(listIdStr)) {
            return history;
        }
        // split drops trailing empty strings, so "12,7," gives ["12", "7"], one entry per id.
        String[] ids = listIdStr.split(",");
        // For two ids this builds "_id IN (?,?)", so the ids are passed as bound arguments and not
        // pasted into the SQL.
        List<VideoItem> videos = queryVideos(context, MediaStore.Video.Media._ID + " IN ("
                + TextUtils.join(",", Collections.nCopies(ids.length, "?")) + ")", ids);
        // The query returns rows by date added, so this loop puts them back into the stored id
        // order. Ids that match no row are left out, and a duplicate id adds the same video twice.
        for (String id : ids) {
            for (VideoItem video : videos) {
                if (video.getId() == Long.parseLong(id)) {
                    history.add(video);
                    break;
                }
            }
        }
        return history;
    }

    /**
     * The folders that directly hold at least one video, named after their last path segment.
     */
    public static List<VideoFolder> getVideoFolders(Context context) {
        // LinkedHashMap keeps the folders in the order they are first seen, which follows the
        // newest-first video order, and removes duplicates by full path.
        Map<String, VideoFolder> folders = new LinkedHashMap<>();
        for (VideoItem video : getAllVideos(context)) {
            // getParentFile is null for a path without a directory part, and that video is
            // skipped.
            File parent = new File(video.getPath()).getParentFile();
            if (parent != null && !folders.containsKey(parent.getPath())) {
                folders.put(parent.getPath(), new VideoFolder(parent.getName(), parent.getPath()));
            }
        }
        return new ArrayList<>(folders.values());
    }

    /**
     * Returns the number of rows changed, which is 0 when no video has that id.
     */
    public static int updateVideo(Context context, String name, String path, long id) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Video.Media.DISPLAY_NAME, name);
        values.put(MediaStore.Video.Media.DATA, path);
        return context.getContentResolver().update(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                values, MediaStore.Video.Media._ID + "=?", new String[]{String.valueOf(id)});
    }

    /**
     * Returns the number of rows deleted, which is 0 for an unknown id.
     */
    public static int deleteVideo(Context context, long id) {
        return context.getContentResolver().delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                MediaStore.Video.Media._ID + "=?", new String[]{String.valueOf(id)});
    }

    private static List<VideoItem> queryVideos(Context context, String where, String[] args) {
        List<VideoItem> videos = new ArrayList<>();
        if (context == null) {
            return videos;
        }
        // Rows are read by position, so this order (0 id, 1 name, 2 path, 3 duration, 4
        // resolution) must match the indexes used in the loop below.
        String[] projection = {MediaStore.Video.Media._ID,
                MediaStore.Video.Media.DISPLAY_NAME,
                MediaStore.Video.Media.DATA,
                MediaStore.Video.Media.DURATION,
                MediaStore.Video.Media.RESOLUTION};
        Cursor cursor = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                projection, where, args, MediaStore.Video.Media.DATE_ADDED + " DESC");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String path = cursor.getString(2);
                // Rows without a file path are skipped, as the music lists do.
                if (!TextUtils.isEmpty(path)) {
                    String name = cursor.getString(1);
                    videos.add(new VideoItem(cursor.getLong(0),
                            TextUtils.isEmpty(name) ? new File(path).getName() : name,
                            path, cursor.getLong(3), cursor.getString(4)));
                }
            }
            // The cursor is closed only when the query returned one. A null cursor leaves the list
            // empty.
            cursor.close();
        }
        return videos;
    }
}
