/*
 * Reads songs, albums, artists and playlists from the Android MediaStore into model objects, edits
 * MediaStore playlists, and changes the static state held in PlaybackQueue. Song lists come from
 * four sources: a raw SQL where clause, a path substring, a playlist's members, or comma-separated
 * ID strings kept in preferences for history and favorites. restorePlaybackState uses the saved
 * list type to pick a source and rebuilds the queue from it. loadSongs with a null where also
 * rewrites the per-folder song counts in the folder preferences, and loadSongs and loadSongsByPath
 * both set Song's static sort fields before sorting. The queue methods keep shuffleOrder as a list
 * of queue indexes in step with queue, then cast the activity to MainActivity to refresh its UI.
 */
package com.fenrafen.vidoz.player.xuye.f;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.widget.Toast;

import com.fenrafen.vidoz.player.xuye.R;
import com.fenrafen.vidoz.player.xuye.activity.MainActivity;
import com.fenrafen.vidoz.player.xuye.playback.PlaybackCommands;
import com.fenrafen.vidoz.player.xuye.model.Album;
import com.fenrafen.vidoz.player.xuye.model.Artist;
import com.fenrafen.vidoz.player.xuye.model.Playlist;
import com.fenrafen.vidoz.player.xuye.model.Song;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.io.FileDescriptor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stateless apart from albumIdByArtist and the PlaybackQueue statics it writes, so every method is
 * static and takes the Context or Activity it needs for each call.
 */
public class MediaLibrary {
    /**
     * Filled only by loadAlbums and keyed by the artist name after the "Unknown" default is
     * applied. Nothing in this class removes entries, so names from earlier loads stay in the map.
     */
    public static HashMap<String, Long> albumIdByArtist = new HashMap<>();

    /**
     * Returns null when context is null, when songId is 0, when no row matches, or when the row
     * has an empty DATA path. Otherwise it returns one Song with the title and artist defaults
     * applied.
     */
    public static Song querySong(Context context, long songId) {
        if (context == null || songId == 0) {
            return null;
        }

        String[] projection = {MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.ALBUM,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.ALBUM_ID,
                MediaStore.Audio.Media.ARTIST_ID,
                MediaStore.Audio.Media.DURATION,
                MediaStore.Audio.Media.DATE_ADDED,};

        // songId is a long, so it is concatenated straight into the selection and no selection
        // arguments are passed.
        String where = MediaStore.Audio.Media._ID + "=" + songId;

        Cursor cursor
                = context
                .getContentResolver()
                .query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        projection,
                        where,
                        null,
                        null);

        // Only the first row is read, because the selection is on _ID.
        if (cursor != null && cursor.moveToFirst()) {
            long id = cursor.getLong
                    (cursor.getColumnIndex(MediaStore.Audio.Media._ID));
            String title = cursor.getString
                    (cursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
            String album = cursor.getString
                    (cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM));

            String artist = cursor.getString
                    (cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST));

            String path = cursor.getString
                    (cursor.getColumnIndex(MediaStore.Audio.Media.DATA));


            long idAlbum = cursor.getLong
                    (cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
            long idArtist = cursor.getLong
                    (cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST_ID));

            long duration = cursor.getLong
                    (cursor.getColumnIndex(MediaStore.Audio.Media.DURATION));

            long dateAdded = cursor.getLong
                    (cursor.getColumnIndex(MediaStore.Audio.Media.DATE_ADDED));

            // Rows without a file path are discarded, so a song with empty DATA returns null just
            // like a missing row.
            if (!TextUtils.isEmpty(path)) {
                if (TextUtils.isEmpty(title)) {
                    title = "Song Unknown";
                }

                if (TextUtils.isEmpty(artist)) {
                    artist = "Unknown";
                }

                // Closed here because this branch returns early; the close further down covers
                // every other path out of the method.
                cursor.close();
                return new Song(id, title, album, artist, path, idAlbum, idArtist, duration,
                        dateAdded);
            }
        }
        if (cursor != null) {
            cursor.close();
        }

        return null;
    }

    /**
     * Returns true only when a saved list id and list type are both non-zero and the matching list
     * loads non-empty. On success the songs are appended to PlaybackQueue.queue, which is not
     * cleared here, and restored, currentIndex and currentSongId are set.
     */
    public static boolean restorePlaybackState(Context context) {
        if (context == null) return false;

        SharedPreferences pref = PrefsUtils.getPreferences(context);
        long songListId = pref.getLong("song_list_id", 0);
        int currentSongListType = pref.getInt("song_type", 0);
        Logger.logError(songListId + " - " + currentSongListType);
        // A stored type of 0 never reaches the switch. Any non-zero type other than 1, 2, 3, 4, 5
        // or 8 falls through to the default and loads every song.
        if (songListId != 0 && currentSongListType != 0) {
            List<Song> songList =
                    null;
            // These are assigned before the list is loaded, so they keep the saved values even
            // when the list turns out empty and false is returned.
            PlaybackQueue.songListId = songListId;
            PlaybackQueue.songType = currentSongListType;
            long currentSongId = pref.getLong("song_id", 0L);
            // The default of -1 always fails the range check below, which forces index 0.
            int currentSongPosition = pref.getInt("song_pos", -1);
            // Type 5 selects by album id, 4 by artist id, 3 loads playlist members, 2 history, 1
            // favorites and 8 a folder path. Any other value loads all songs with loadSongs(null),
            // which also rewrites the folder counts.
            switch (currentSongListType) {
                case 5:
                    songList = loadSongs(context, MediaStore.Audio.Media.ALBUM_ID
                            + " = " + songListId);
                    break;

                case 4:
                    songList = loadSongs(context, MediaStore.Audio.Media.ARTIST_ID
                            + " = " + songListId);
                    break;

                case 3:
                    songList = loadPlaylistSongs(context, songListId);
                    break;

                case 2:
                    songList = loadHistory(context);
                    break;

                case 1:
                    songList = loadFavorites(context);
                    break;

                case 8:
                    // If "path_folder" was never saved this passes null, loadSongsByPath returns
                    // an empty list, and the restore fails.
                    songList = loadSongsByPath(context, pref.getString("path_folder", null));
                    break;

                default:
                    songList = loadSongs(context, null);
                    break;
            }

            // loadHistory and loadFavorites return null rather than an empty list when nothing is
            // stored, so both checks are needed.
            if (songList != null && !songList.isEmpty()) {
                PlaybackQueue.restored = true;
                PlaybackQueue.queue.addAll(songList);

                int indexSaved = -1;
                // Finds the first position whose id equals the saved song id, or leaves indexSaved
                // at -1 if the song is no longer in the list.
                for (int i = 0; i < songList.size(); i++) {
                    Song song = songList.get(i);
                    if (currentSongId == song.getId()) {
                        indexSaved = i;
                        break;
                    }
                }

                if (indexSaved != -1) {
                    PlaybackQueue.currentSongId = currentSongId;
                    // The saved position is trusted only when it equals the position just found.
                    // For example, saved id found at index 3 with song_pos 3 gives currentIndex 3.
                    // If song_pos is 5, because the list's order or contents changed, playback
                    // falls back to index 0 and the first song's id.
                    if (currentSongPosition >= 0 && currentSongPosition < songList.size
                            () && currentSongPosition == indexSaved) {
                        PlaybackQueue.currentIndex = currentSongPosition;
                    } else {
                        PlaybackQueue.currentIndex = 0;
                        PlaybackQueue.currentSongId = songList.get(0).getId();
                    }
                } else {
                    PlaybackQueue.currentIndex = 0;
                    PlaybackQueue.currentSongId = songList.get(0).getId();
                }
            } else {
                return false;
            }

            return true;
        }

        return false;
    }

    /**
     * The preference holds ids each followed by a comma, for example "12,7,30,". Returns an empty
     * list for a null context but null when nothing is stored. The stored list is trimmed to
     * "pref_num_of_song_history" entries (default 50), and the songs are returned in stored-id
     * order.
     */
    public static List<Song> loadHistory(Context context) {
        List<Song> songsHistory = new ArrayList<>();

        if (context == null) {
            return songsHistory;
        }

        SharedPreferences pref = PrefsUtils.getPreferences(context);
        String listIdStr = pref.getString("pref_list_history",
                "");

        // This empty case returns null, unlike the null-context case above, so callers must handle
        // both.
        if ("".equals(listIdStr)) {
            return null;
        }

        int maxNumOfSongs = pref.getInt("pref_num_of_song_history",
                50);

        // Drops the trailing comma so the string fits the IN clause: "12,7,30," becomes "12,7,30".
        listIdStr = listIdStr.substring(0, listIdStr.length() - 1);
        // The query covers every stored id, even those past the maximum. The truncation below only
        // limits which songs are kept.
        List<Song> songs = loadSongs(context, MediaStore.Audio.Media._ID + " IN (" + listIdStr + ")");

        String[] listId = listIdStr.split(",");
        // With a maximum of 2 and ids 12,7,30, the string is rebuilt as "12,7," and saved back.
        // Splitting it gives [12, 7], because split drops the trailing empty field.
        if (listId.length > maxNumOfSongs) {
            //Keep only the first entries up to the maximum
            listIdStr = "";
            for (int i = 0; i < maxNumOfSongs; i++) {
                listIdStr += listId[i] + ",";
            }

            listId = listIdStr.split(",");
            //Save new list in settings
            pref.edit().putString("pref_list_history",
                    listIdStr)
                    .apply();
        }

        // Rebuilds the stored order, since loadSongs returns its own sort order. Ids with no
        // matching song, such as deleted files or rows with an empty path, are skipped. A
        // non-numeric entry makes Long.parseLong throw NumberFormatException.
        for (String id : listId) {
            for (int i = 0; i < songs.size(); i++) {
                if (songs.get(i).getId() == Long.parseLong(id)) {
                    songsHistory.add(songs.get(i));
                    // Removing the match shortens later scans, and a repeated id in the stored
                    // string finds nothing the second time, so each song is added at most once.
                    songs.remove(i);
                    break;
                }
            }
        }

        return songsHistory;
    }

    /**
     * Uses the same comma-terminated id format as history. Returns an empty list for a null
     * context and null when nothing is stored. Unlike loadHistory, the result keeps loadSongs'
     * sort order, not the stored order, and no maximum is applied.
     */
    public static List<Song> loadFavorites(Context context) {
        if (context == null) {
            return new ArrayList<>();
        }

        SharedPreferences pref = PrefsUtils.getPreferences(context);
        String listIdStr =
                pref
                        .getString("pref_list_favorites", "");

        if ("".equals(listIdStr)) {
            return null;
        }

        // Strips the trailing comma before building the IN clause, for example "4,9," becomes
        // "4,9".
        listIdStr = listIdStr.substring(0, listIdStr.length() - 1);
        return loadSongs(context, MediaStore.Audio.Media._ID + " IN (" + listIdStr + ")");
    }

    /**
     * where is a raw SQL selection passed without arguments; null selects every song and also
     * triggers the folder-count rewrite. The query's DATE_ADDED DESC order is replaced by
     * Collections.sort at the end, which follows Song's natural ordering under the sort fields
     * read from preferences.
     */
    public static List<Song> loadSongs(Context context, String where) {
        List<Song> songs = new ArrayList<>();

        if (context == null) {
            return songs;
        }

        String[] projection = {MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.ALBUM,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.ALBUM_ID,
                MediaStore.Audio.Media.ARTIST_ID,
                MediaStore.Audio.Media.DURATION,
                MediaStore.Audio.Media.DATE_ADDED,};

        Cursor cursor
                = context
                .getContentResolver()
                .query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        projection,
                        where,
                        null,
                        MediaStore.Audio.Media.DATE_ADDED + " DESC");

        // Folder path mapped to the number of songs found under it in this scan.
        Map<String, Integer> mapFolders = new HashMap<>();
        SharedPreferences pref = PrefsUtils.getFolderPreferences(context);

        // Every saved folder is seeded with 0, so a folder that no longer holds any song keeps 0
        // and is dropped when the map is written back.
        if (where == null) {

            //Add all saved folders to folderMap
            Map<String, ?> allEntries = pref.getAll();

            for (Map.Entry<String, ?> entry : allEntries.entrySet()) {
                mapFolders.put(entry.getKey(), 0);
            }
        }

        if (cursor != null && cursor.moveToFirst()) {
            do {
                long id = cursor.getLong
                        (cursor.getColumnIndex(MediaStore.Audio.Media._ID));
                String title = cursor.getString
                        (cursor.getColumnIndex(MediaStore.Audio.Media.TITLE));

                String album = cursor.getString
                        (cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM));

                String artist = cursor.getString
                        (cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST));

                String path = cursor.getString
                        (cursor.getColumnIndex(MediaStore.Audio.Media.DATA));

                long idAlbum = cursor.getLong
                        (cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
                long idArtist = cursor.getLong
                        (cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST_ID));

                long duration = cursor.getLong
                        (cursor.getColumnIndex(MediaStore.Audio.Media.DURATION));

                long dateAdded = cursor.getLong
                        (cursor.getColumnIndex(MediaStore.Audio.Media.DATE_ADDED));

                // The empty-path check also protects the folder split below, which needs a path to
                // cut.
                if (!TextUtils.isEmpty(path)) {
                    if (TextUtils.isEmpty(title)) {
                        title = "Song Unknown";
                    }

                    if (TextUtils.isEmpty(artist)) {
                        artist = "Unknown";
                    }

                    songs.add(new Song(id, title, album, artist, path, idAlbum, idArtist,
                            duration, dateAdded));

                    if (where == null) {
                        //Count songs per folder
                        int lastIndexSeparator = path.lastIndexOf("/");
                        String folderPath = path.substring(0, lastIndexSeparator);

                        // For example, three songs under "/storage/music" leave the value 3 after
                        // the loop.
                        if (mapFolders.containsKey(folderPath)) {
                            int numOfSongs = mapFolders.get(folderPath);
                            numOfSongs++;
                            mapFolders.put(folderPath, numOfSongs);
                        } else {
                            mapFolders.put(folderPath, 1);
                        }
                    }
                }
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }


        if (where == null) {
            //Save new list folderMap
            SharedPreferences.Editor editor = pref.edit();
            // Clearing first and writing only positive counts makes the folder preferences hold
            // exactly the folders that have songs in this scan.
            editor.clear();

            for (Map.Entry<String, Integer> folder :
                    mapFolders.entrySet()) {
                if (folder.getValue() > 0) {
                    editor.putInt(folder.getKey(), folder.getValue());
                }
            }
            editor.apply();
        }

        //Sort songs
        pref = PrefsUtils.getPreferences(context);
        // Song.sortBy and Song.sortOrder are static, so setting them here before the sort also
        // changes the settings seen by any other code that sorts Song objects.
        Song.sortBy = pref.getInt("pref_sort_by", 0);
        Song.sortOrder = pref.getInt("pref_sort_order", 0);

        Collections.sort(songs);

        return songs;
    }

    /**
     * Matches any DATA value that contains pathParam anywhere, so subfolders are included, and a
     * value such as "/music" also matches "/sdcard/music2/x.mp3". Any % or _ in pathParam acts as
     * a LIKE wildcard. Returns an empty list for a null context or an empty path, and never
     * touches the folder preferences.
     */
    public static List<Song> loadSongsByPath(Context context, String pathParam) {
        List<Song> songs = new ArrayList<>();

        if (context == null || TextUtils.isEmpty(pathParam)) {
            return songs;
        }

        String[] projection = {MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.ALBUM,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.ALBUM_ID,
                MediaStore.Audio.Media.ARTIST_ID,
                MediaStore.Audio.Media.DURATION,
                MediaStore.Audio.Media.DATE_ADDED,};

        // Unlike loadSongs, the value is passed as a selection argument rather than concatenated
        // into the SQL.
        String where = MediaStore.Audio.Media.DATA + " LIKE ?";

        Cursor cursor = context
                .getContentResolver()
                .query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        projection,
                        where,
                        new String[]{"%" + pathParam + "%"},
                        MediaStore.Audio.Media.DATE_ADDED);

        if (cursor != null && cursor.moveToFirst()) {
            do {
                long id = cursor.getLong
                        (cursor.getColumnIndex(MediaStore.Audio.Media._ID));
                String title = cursor.getString
                        (cursor.getColumnIndex(MediaStore.Audio.Media.TITLE));

                String album = cursor.getString
                        (cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM));

                String artist = cursor.getString
                        (cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST));

                String path = cursor.getString
                        (cursor.getColumnIndex(MediaStore.Audio.Media.DATA));

                long idAlbum = cursor.getLong
                        (cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
                long idArtist = cursor.getLong
                        (cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST_ID));

                long duration = cursor.getLong
                        (cursor.getColumnIndex(MediaStore.Audio.Media.DURATION));

                long dateAdded = cursor.getLong
                        (cursor.getColumnIndex(MediaStore.Audio.Media.DATE_ADDED));

                if (!TextUtils.isEmpty(path)) {
                    if (TextUtils.isEmpty(title)) {
                        title = "Song Unknown";
                    }

                    if (TextUtils.isEmpty(artist)) {
                        artist = "Unknown";
                    }


                    songs.add(new Song(id, title, album, artist, path, idAlbum, idArtist, duration,
                            dateAdded));
                }

            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }

        //Sort songs
        SharedPreferences pref = PrefsUtils.getPreferences(context);
        Song.sortBy = pref.getInt("pref_sort_by", 0);
        Song.sortOrder = pref.getInt("pref_sort_order", 0);

        Collections.sort(songs);

        return songs;
    }

    /**
     * Returns the row count reported by the resolver, so 0 means no playlist had that id or the
     * context was null.
     */
    public static int deletePlaylist(Context context, long playlistId) {
        if (context == null) {
            return 0;
        }
        return context
                .getContentResolver()
                .delete
                        (MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                                MediaStore.Audio.Playlists._ID + "=?",
                                new String[]{
                                        String.valueOf(playlistId)
                                }
                        );
    }

    /**
     * Changes only the NAME column. Returns the number of rows updated, or 0 for a null context.
     */
    public static int renamePlaylist(Context context, long playlistId,String
            newName){
        if (context == null) {
            return 0;
        }

        ContentResolver resolver = context.getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Playlists.NAME, newName);
        return resolver.update(MediaStore.Audio.Playlists
                        .EXTERNAL_CONTENT_URI, values, MediaStore.Audio.Playlists._ID +
                        "=?",
                new String[]{
                        String.valueOf(playlistId)
                }
        );
    }

    /**
     * Returns playlists newest first with "Unknown" for blank names. Each playlist's size comes
     * from a separate count(*) query on its members URI, so there is one extra query per playlist.
     */
    public static List<Playlist> loadPlaylists(Context context) {
        List<Playlist> playlists = new ArrayList<>();

        if (context == null) {
            return playlists;
        }

        String[] projection = {MediaStore.Audio.Playlists._ID,
                MediaStore.Audio.Playlists.NAME,
                MediaStore.Audio.Playlists.DATE_ADDED,};

        ContentResolver resolver = context.getContentResolver();
        Cursor cursor
                = resolver
                .query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                        projection,
                        null,
                        null,
                        MediaStore.Audio.Playlists.DATE_ADDED + " DESC");

        if (cursor != null && cursor.moveToFirst()) {
            // Column indexes are looked up once here rather than on every row as in the other
            // loops.
            int idCol = cursor.getColumnIndex(MediaStore.Audio.Playlists._ID);
            int nameCol = cursor.getColumnIndex(MediaStore.Audio.Playlists.NAME);
            int dateCol = cursor.getColumnIndex(MediaStore.Audio.Playlists.DATE_ADDED);
            do {
                long id = cursor.getLong
                        (idCol);
                String name = cursor.getString
                        (nameCol);

                if (TextUtils.isEmpty(name)) {
                    name = "Unknown";
                }

                long dateAdded = cursor.getLong
                        (dateCol);

                int size = 0;

                String[] countProj = {"count(*)"};
                Cursor c = resolver
                        .query(MediaStore.Audio.Playlists.Members
                                        .getContentUri("external", id),
                                countProj,
                                null,
                                null,
                                null
                        );

                // If the count query returns no cursor or no row, the playlist is reported with
                // size 0.
                if (c != null && c.moveToFirst()) {
                    size = c.getInt(0);
                    c.close();
                }

                playlists.add(new Playlist(id, name, size, dateAdded));
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }

        return playlists;
    }

    /**
     * Returns an empty list for a null context or a non-positive id. Songs come out in member
     * DATE_ADDED DESC order, and Song's sort fields are not applied, so the sort preferences do
     * not affect playlists.
     */
    public static List<Song> loadPlaylistSongs(Context context, long playListId) {
        if (context == null
                || playListId <= 0) {
            return new ArrayList<>();
        }

        List<Song> songs = new ArrayList<>();

        final String SORT_ORDER =
                MediaStore.Audio.Playlists.Members.DATE_ADDED + " DESC";

        // AUDIO_ID is used as the song id rather than the member row's own id, so these Songs
        // compare equal by id with those from loadSongs. restorePlaybackState and the queue
        // methods depend on that when they match ids.
        String[] projection = {MediaStore.Audio.Playlists.Members.AUDIO_ID,
                MediaStore.Audio.Playlists.Members.TITLE,
                MediaStore.Audio.Playlists.Members.ALBUM,
                MediaStore.Audio.Playlists.Members.ARTIST,
                MediaStore.Audio.Playlists.Members.DATA,
                MediaStore.Audio.Playlists.Members.ALBUM_ID,
                MediaStore.Audio.Playlists.Members.ARTIST_ID,
                MediaStore.Audio.Playlists.Members.DURATION,
                MediaStore.Audio.Playlists.Members.DATE_ADDED,};

        ContentResolver resolver = context.getContentResolver();
        Cursor cursor
                = resolver
                .query(MediaStore.Audio.Playlists.Members
                                .getContentUri("external", playListId),
                        projection,
                        null,
                        null,
                        SORT_ORDER
                );

        if (cursor != null && cursor.moveToFirst()) {
            do {
                long id = cursor.getLong
                        (cursor.getColumnIndex(MediaStore.Audio.Playlists.Members.AUDIO_ID));
                String title = cursor.getString
                        (cursor.getColumnIndex(MediaStore.Audio.Playlists.Members.TITLE));

                String album = cursor.getString
                        (cursor.getColumnIndex(MediaStore.Audio.Playlists.Members.ALBUM));

                String artist = cursor.getString
                        (cursor.getColumnIndex(MediaStore.Audio.Playlists.Members.ARTIST));

                String path = cursor.getString
                        (cursor.getColumnIndex(MediaStore.Audio.Playlists.Members.DATA));

                long idAlbum = cursor.getLong
                        (cursor.getColumnIndex(MediaStore.Audio.Playlists.Members
                                .ALBUM_ID));
                long idArtist = cursor.getLong
                        (cursor.getColumnIndex(MediaStore.Audio.Playlists.Members
                                .ARTIST_ID));

                long duration = cursor.getLong
                        (cursor.getColumnIndex(MediaStore.Audio.Playlists.Members
                                .DURATION));

                long dateAdded = cursor.getLong
                        (cursor.getColumnIndex(MediaStore.Audio.Playlists.Members
                                .DATE_ADDED));

                if (!TextUtils.isEmpty(path)) {
                    if (TextUtils.isEmpty(title)) {
                        title = "Song Unknown";
                    }

                    if (TextUtils.isEmpty(artist)) {
                        artist = "Unknown";
                    }

                    songs.add(new Song(id, title, album, artist, path, idAlbum, idArtist, duration,
                            dateAdded));
                }

            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }

        return songs;
    }

    /**
     * Returns albums in ascending name order with "Unknown" for blank album or artist names. As a
     * side effect it records an album id per artist in albumIdByArtist.
     */
    public static List<Album> loadAlbums(Context context) {
        List<Album> albums = new ArrayList<>();
        if (context == null) {
            return albums;
        }

        String[] projection = {MediaStore.Audio.Albums._ID,
                MediaStore.Audio.Albums.ALBUM,
                MediaStore.Audio.Albums.ARTIST,
                MediaStore.Audio.Albums.ALBUM_ART,
                MediaStore.Audio.Albums.NUMBER_OF_SONGS,};

        Cursor cursor
                = context
                .getContentResolver()
                .query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                        projection,
                        null,
                        null,
                        MediaStore.Audio.Albums.ALBUM + " ASC");

        if (cursor != null && cursor.moveToFirst()) {
            do {
                long id = cursor.getLong
                        (cursor.getColumnIndex(MediaStore.Audio.Albums._ID));

                String album = cursor.getString
                        (cursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM));

                if (TextUtils.isEmpty(album)) {
                    album = "Unknown";
                }

                String artist = cursor.getString
                        (cursor.getColumnIndex
                                (MediaStore.Audio.Albums.ARTIST));

                if (TextUtils.isEmpty(artist)) {
                    artist = "Unknown";
                }

                String artPath = cursor.getString
                        (cursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM_ART));

                int numOfSong = cursor.getInt
                        (cursor.getColumnIndex
                                (MediaStore.Audio.Albums.NUMBER_OF_SONGS));

                // The last constructor argument is always 0 here.
                albums.add(new Album(id, album, artist, artPath, numOfSong, 0));

                // Later rows overwrite earlier ones, so an artist with albums "A" and "B" keeps
                // the id of "B". All albums whose artist defaulted to "Unknown" share one key.
                albumIdByArtist.put(artist, id);

            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }

        return albums;
    }

    /**
     * Returns artists in ascending name order, with "Unknown" for blank names and the track count
     * from NUMBER_OF_TRACKS.
     */
    public static List<Artist> loadArtists(Context context) {
        List<Artist> artists = new ArrayList<>();
        if (context == null) {
            return artists;
        }

        String[] projection = {MediaStore.Audio.Artists._ID,
                MediaStore.Audio.Artists.ARTIST,
                MediaStore.Audio.Artists.NUMBER_OF_TRACKS,};

        Cursor cursor
                = context
                .getContentResolver()
                .query(MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI,
                        projection,
                        null,
                        null,
                        MediaStore.Audio.Artists.ARTIST + " ASC");

        if (cursor != null && cursor.moveToFirst()) {
            do {
                long id = cursor.getLong
                        (cursor.getColumnIndex(MediaStore.Audio.Artists._ID));

                String artist = cursor.getString
                        (cursor.getColumnIndex
                                (MediaStore.Audio.Artists.ARTIST));

                if (TextUtils.isEmpty(artist)) {
                    artist = "Unknown";
                }

                int numOfSong = cursor.getInt
                        (cursor.getColumnIndex
                                (MediaStore.Audio.Artists.NUMBER_OF_TRACKS));

                artists.add(new Artist(id, artist, numOfSong, 0));

            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }

        return artists;
    }

    /**
     * Opens the album-art content URI for albumId read-only and decodes it at full size with
     * default options. Any Exception or Error, including OutOfMemoryError, ends in null, the same
     * result as for a null context or a missing descriptor.
     */
    public static Bitmap loadAlbumArt(Context context, long albumId) {
        if (context == null) {
            return null;
        }

        Bitmap bitmap = null;
        BitmapFactory.Options options = new BitmapFactory.Options();

        try {
            Uri artworkUri = Uri.parse("content://media/external/audio/albumart");
            Uri uri = ContentUris.withAppendedId(artworkUri, albumId);

            ParcelFileDescriptor parcelFileDescriptor =
                    context.getContentResolver().openFileDescriptor(uri, "r");

            if (parcelFileDescriptor != null) {
                FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
                bitmap = BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
                parcelFileDescriptor.close();
            }
        } catch (Error | Exception ex) {
            // No artwork available
        }

        return bitmap;
    }

    /**
     * Builds the same URI that loadAlbumArt opens, with albumId as the last path segment, but does
     * no I/O and needs no context.
     */
    public static Uri albumArtUri(long albumId) {
        Uri artworkUri = Uri.parse("content://media/external/audio/albumart");
        return ContentUris.withAppendedId(artworkUri, albumId);
    }

    /**
     * Finds a playlist by case-insensitive name, creating it if none exists, then appends the song
     * unless it is already a member. A toast is shown on each outcome, and true is returned only
     * after the member insert. An idSong of 0 is rejected before the context is used.
     */
    public static boolean addToPlaylist
            (Context context, String playlistName, long idSong) {
        if (idSong == 0) {
            ToastUtils.showToast(context, R.string.song_not_exist, Toast.LENGTH_LONG);
            return false;
        }

        ContentResolver resolver = context.getContentResolver();
        Uri membersUri = null;

        long playlistId = 0;

        Cursor cursor = resolver
                .query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                        new String[]{
                                MediaStore.Audio.Playlists._ID,
                                MediaStore.Audio.Playlists.NAME
                        },
                        null,
                        null,
                        null
                );

        if (cursor != null && cursor.moveToFirst()) {
            // Behaves like a do-while loop. It stops at the first case-insensitive name match, or
            // after the last row with playlistId still 0.
            while (true) {
                String name = cursor.getString(cursor.getColumnIndex(MediaStore.Audio
                        .Playlists.NAME));
                if (name.equalsIgnoreCase(playlistName)) {
                    playlistId = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio
                            .Playlists._ID));
                    break;
                }

                if (cursor.moveToNext()) {
                    continue;
                }
                break;
            }
        }
        if (cursor != null) {
            cursor.close();
        }

        if (playlistId == 0) {
            //Create playlist
            ContentValues values = new ContentValues();
            values.put(MediaStore.Audio.Playlists.NAME, playlistName);
            // Playlist DATE_MODIFIED is stored in seconds, so the milliseconds value is divided by
            // 1000.
            values.put(MediaStore.Audio.Playlists.DATE_MODIFIED, System.currentTimeMillis() / 1000);
            resolver.insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values);

            //Get id of the playlist
            playlistId = findPlaylistId(context, playlistName);

            membersUri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);
        } else {
            membersUri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);
        }

        if (membersUri != null) {

            //Check song is exist in this playlist
            Cursor c = resolver.query(membersUri,
                    null,
                    MediaStore.Audio.Playlists.Members.AUDIO_ID + "=?",
                    new String[]{
                            String.valueOf(idSong)
                    },
                    null
            );

            // A member row with this AUDIO_ID already exists, so nothing is inserted and false is
            // returned.
            if (c != null && c.getCount() > 0) {
                c.moveToFirst();
                ToastUtils.showToast(context, R.string.song_available_in_playlist, Toast.LENGTH_SHORT);
                c.close();
                return false;
            }
            if (c != null) {
                c.close();
            }

            // The current member count becomes the new PLAY_ORDER. A playlist with 3 members gets
            // play order 3, the zero-based slot after the last when existing orders run 0 to 2.
            Cursor cur = resolver.query
                    (membersUri, new String[]{"count(*)"}, null, null, null);
            if (cur != null && cur.moveToFirst()) {
                int numOfSong = cur.getInt(0);
                cur.close();

                ContentValues values = new ContentValues();
                values.put
                        (MediaStore.Audio.Playlists.Members.PLAY_ORDER, numOfSong);
                values.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, idSong);

                resolver.insert(membersUri, values);

                ToastUtils.showToast(
                        context,
                        context.getString(R.string.add_to_playlist_success)
                                + " " + playlistName
                                + " " + context.getString(R.string.success),
                        Toast.LENGTH_SHORT);

                return true;
            }
        }

        // Reached when the count query yields no cursor or no row.
        ToastUtils.showToast(context, R.string.add_to_playlist_failed, Toast.LENGTH_SHORT);
        return false;
    }

    /**
     * Returns the id of the first playlist whose name matches case-insensitively, or 0 when none
     * does or the context is null. The cursor is closed on both the match and no-match paths.
     */
    private static long findPlaylistId(Context context, String playlistName) {
        if (context == null) {
            return 0;
        }

        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = resolver
                .query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                        new String[]{
                                MediaStore.Audio.Playlists._ID,
                                MediaStore.Audio.Playlists.NAME
                        },
                        null,
                        null,
                        null
                );

        if (cursor != null && cursor.moveToFirst()) {
            while (true) {
                String name = cursor.getString(cursor.getColumnIndex(MediaStore.Audio
                        .Playlists.NAME));
                if (name.equalsIgnoreCase(playlistName)) {
                    long playlistId = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Playlists
                            ._ID));
                    cursor.close();
                    return playlistId;
                }

                if (cursor.moveToNext()) {
                    continue;
                }
                break;
            }
            cursor.close();
        }

        return 0;
    }

    /**
     * Deletes every member row of the playlist, because no selection is given. The playlist entry
     * itself stays.
     */
    public static void clearPlaylist(Context context, long playlistId) {
        if (context == null || playlistId == 0) {
            return;
        }

        ContentResolver resolver = context.getContentResolver();
        resolver.delete
                (MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId),
                        null,
                        null);
    }

    /**
     * Appends each song whose id is not already queued and adds its new queue index to
     * shuffleOrder, so the two lists stay aligned. With a queue of 4 songs, one new song lands at
     * index 4, and 4 is appended to shuffleOrder. A song repeated inside songs is skipped the
     * second time, because its first copy is already in the queue by then.
     */
    public static void addToQueue(Activity activity, List<Song> songs) {
        boolean hasOneSong = false;

        for (Song song : songs) {

            boolean isExist = false;
            //Check song is available in queue
            for (Song songQueue : PlaybackQueue.queue) {
                if (songQueue.getId() == song.getId()) {
                    isExist = true;
                    break;
                }
            }

            if (!isExist) {
                hasOneSong = true;
                PlaybackQueue.queue.add(song);
                //Build queue
                PlaybackQueue.shuffleOrder.add(PlaybackQueue.queue.size() - 1);
            }
        }

        // The MainActivity cast and UI refresh happen only when something was added. Otherwise
        // only the "already in queue" toast is shown.
        if (hasOneSong) {
            ((MainActivity) activity).updateSongInfo();
            ToastUtils.showToast(activity, R.string.msg_add_to_queue, Toast.LENGTH_SHORT);
        } else {
            ToastUtils.showToast(activity, R.string.msg_songs_in_queue, Toast.LENGTH_SHORT);
        }
    }

    /**
     * Moves each song except the playing one to the slot right after currentIndex. Each later song
     * is placed ahead of the earlier ones, so the last song in the list ends up playing next. The
     * toast and UI refresh run even if every song was skipped.
     */
    public static void playNext(Activity activity, List<Song> songs) {
        for (Song song : songs) {
            // The playing song is left where it is, so currentIndex keeps pointing at it.
            if (song.getId() == PlaybackQueue.currentSongId) {
                continue;
            }

            for (int i = 0; i < PlaybackQueue.queue.size(); i++) {
                if (PlaybackQueue.queue.get(i).getId() == song.getId()) {
                    // Removing a copy that sits before the playing song shifts the playing song
                    // down one. For example, currentIndex 5 with a copy at 2 becomes currentIndex
                    // 4.
                    if (i < PlaybackQueue.currentIndex) {
                        PlaybackQueue.currentIndex--;
                    }

                    // Removes the entry holding the last index, not the element at that position
                    PlaybackQueue.shuffleOrder.remove(Integer.valueOf(PlaybackQueue.queue.size() - 1));
                    // Here remove is given an int, so it removes by position. The Integer-typed
                    // call just above removes by value.
                    PlaybackQueue.queue.remove(i);
                }
            }

            // The song goes directly after the current one. Any earlier copies were removed above,
            // and currentIndex was shifted down if a copy sat before it, so currentIndex + 1
            // is still the slot after the playing song.
            PlaybackQueue.queue.add(PlaybackQueue.currentIndex + 1, song);

            // Inserting into the queue moved every later song up by one. Any shuffleOrder entry
            // pointing past currentIndex is bumped to match. For example, with currentIndex 2,
            // entries 3 and 5 become 4 and 6.
            for (int i = 0; i < PlaybackQueue.shuffleOrder.size(); i++) {
                Integer index = PlaybackQueue.shuffleOrder.get(i);
                if (index > PlaybackQueue.currentIndex) {
                    PlaybackQueue.shuffleOrder.set(i, index + 1);
                }
            }

            // The new slot goes to the front of shuffleOrder, so it is the next index taken from the
            // order. Songs handled later in the loop are pushed in front of earlier ones, both
            // here and in the queue.
            PlaybackQueue.shuffleOrder.add(0, PlaybackQueue.currentIndex + 1);
        }

        ((MainActivity) activity).updateSongInfo();
        // Shown unconditionally, including when songs was empty.
        ToastUtils.showToast(activity, R.string.msg_play_next, Toast.LENGTH_SHORT);
    }

    /**
     * Replaces the queue with songs and turns shuffle on, both in memory and in "pref_shuffle". It
     * then starts the list through PlaybackCommands and expands the sliding panel on the
     * MainActivity. songListId is compared here but not assigned.
     */
    public static void playShuffled(Activity activity, List<Song> songs, long id, int songListType) {
        PlaybackQueue.songType = songListType;
        PlaybackQueue.shuffle = true;
        // Keeps the stored preference in step with the in-memory flag set just above.
        PrefsUtils.getPreferences(activity).edit().putBoolean("pref_shuffle", true).apply();

        PlaybackQueue.queue.clear();
        PlaybackQueue.queue.addAll(songs);

        // shuffleOrder is kept when the same list is played again and cleared only when the list
        // id changes.
        if (PlaybackQueue.songListId != id) {
            PlaybackQueue.shuffleOrder.clear();
        }

        PlaybackCommands.playSongList(activity, id);
        ((MainActivity) activity).setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
    }

    /**
     * Works like playShuffled, but first records folderPath on PlaybackQueue and starts playback
     * through playFolderShuffle with that path.
     */
    public static void playShuffledFrom(Activity activity, List<Song> songs, long id,
                                        int songListType, String
                                                folderPath) {
        PlaybackQueue.folderPath = folderPath;
        PlaybackQueue.songType = songListType;
        PlaybackQueue.shuffle = true;
        PrefsUtils.getPreferences(activity).edit().putBoolean("pref_shuffle", true).apply();

        PlaybackQueue.queue.clear();
        PlaybackQueue.queue.addAll(songs);

        // As in playShuffled, the existing shuffleOrder is kept when the list id is unchanged.
        if (PlaybackQueue.songListId != id) {
            PlaybackQueue.shuffleOrder.clear();
        }
        PlaybackCommands.playFolderShuffle(activity, id,folderPath);
        ((MainActivity) activity).setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
    }
}
