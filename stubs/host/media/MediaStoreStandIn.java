// Stand-in for the device's media store under Robolectric: a ContentProvider for authority
// "media" that keeps songs, albums, artists, playlists, album art, videos and images in an
// in-memory SQLite database reached through JDBC (sqlite-jdbc), and a seed() helper that fills it
// with the sample media listed in samples.tsv (beside this file).
package media;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Answers content://media/external/... URIs for audio, albums, artists, playlists and their
 * members, album art, videos and images. Register it with
 * {@code Robolectric.setupContentProvider(MediaStoreStandIn.class, "media")}.
 *
 * <p>Selections and sort orders are pasted into the SQL as given; values from ContentValues and
 * selection arguments are bound as parameters.
 */
public class MediaStoreStandIn extends ContentProvider {

    private static final String[] SCHEMA = {
            "CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT,"
                    + " _display_name TEXT, album TEXT, artist TEXT, _data TEXT,"
                    + " album_id INTEGER, artist_id INTEGER, duration INTEGER,"
                    + " date_added INTEGER, mime_type TEXT, is_ringtone INTEGER DEFAULT 0)",
            "CREATE TABLE playlists (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, _data TEXT,"
                    + " date_added INTEGER, date_modified INTEGER)",
            "CREATE TABLE audio_playlists_map (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " playlist_id INTEGER, audio_id INTEGER, play_order INTEGER)",
            "CREATE TABLE albumart (album_id INTEGER PRIMARY KEY, _data TEXT)",
            "CREATE TABLE video (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT,"
                    + " _display_name TEXT, _data TEXT, duration INTEGER, resolution TEXT,"
                    + " width INTEGER, height INTEGER, date_added INTEGER, mime_type TEXT,"
                    + " bucket_display_name TEXT)",
            "CREATE TABLE images (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, title TEXT,"
                    + " _display_name TEXT, mime_type TEXT)",
            "CREATE VIEW album_info AS SELECT a.album_id AS _id, MAX(a.album) AS album,"
                    + " MAX(a.artist) AS artist, MAX(r._data) AS album_art,"
                    + " COUNT(*) AS numsongs"
                    + " FROM audio a LEFT JOIN albumart r ON r.album_id = a.album_id"
                    + " WHERE a.album_id IS NOT NULL GROUP BY a.album_id",
            "CREATE VIEW artist_info AS SELECT artist_id AS _id, MAX(artist) AS artist,"
                    + " COUNT(*) AS number_of_tracks,"
                    + " COUNT(DISTINCT album_id) AS number_of_albums"
                    + " FROM audio WHERE artist_id IS NOT NULL GROUP BY artist_id",
            "CREATE VIEW playlist_members AS SELECT m._id AS _id, m.audio_id AS audio_id,"
                    + " m.play_order AS play_order, m.playlist_id AS playlist_id,"
                    + " a.title AS title, a._display_name AS _display_name, a.album AS album,"
                    + " a.artist AS artist, a._data AS _data, a.album_id AS album_id,"
                    + " a.artist_id AS artist_id, a.duration AS duration,"
                    + " a.date_added AS date_added, a.mime_type AS mime_type,"
                    + " a.is_ringtone AS is_ringtone"
                    + " FROM audio_playlists_map m JOIN audio a ON a._id = m.audio_id",
    };

    private static final int AUDIO = 1;
    private static final int AUDIO_ID = 2;
    private static final int ALBUMS = 3;
    private static final int ARTISTS = 4;
    private static final int PLAYLISTS = 5;
    private static final int PLAYLIST_ID = 6;
    private static final int MEMBERS = 7;
    private static final int ALBUMART = 8;
    private static final int ALBUMART_ID = 9;
    private static final int VIDEO = 10;
    private static final int VIDEO_ID = 11;
    private static final int IMAGES = 12;
    private static final int IMAGE_ID = 13;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI("media", "external/audio/media", AUDIO);
        MATCHER.addURI("media", "external/audio/media/#", AUDIO_ID);
        MATCHER.addURI("media", "external/audio/albums", ALBUMS);
        MATCHER.addURI("media", "external/audio/artists", ARTISTS);
        MATCHER.addURI("media", "external/audio/playlists", PLAYLISTS);
        MATCHER.addURI("media", "external/audio/playlists/#", PLAYLIST_ID);
        MATCHER.addURI("media", "external/audio/playlists/#/members", MEMBERS);
        MATCHER.addURI("media", "external/audio/albumart", ALBUMART);
        MATCHER.addURI("media", "external/audio/albumart/#", ALBUMART_ID);
        MATCHER.addURI("media", "external/video/media", VIDEO);
        MATCHER.addURI("media", "external/video/media/#", VIDEO_ID);
        MATCHER.addURI("media", "external/images/media", IMAGES);
        MATCHER.addURI("media", "external/images/media/#", IMAGE_ID);
    }

    /**
     * What a URI stands for: the table or view read by query, the table written by
     * insert/update/delete (null when read-only), and the column/value a URI path pins down.
     */
    private static final class Target {
        final int match;
        final String readFrom;
        final String writeTo;
        final String keyColumn;
        final String keyValue;
        final Uri dirUri;

        Target(int match, String readFrom, String writeTo, String keyColumn, String keyValue,
               Uri dirUri) {
            this.match = match;
            this.readFrom = readFrom;
            this.writeTo = writeTo;
            this.keyColumn = keyColumn;
            this.keyValue = keyValue;
            this.dirUri = dirUri;
        }
    }

    private Connection db;

    @Override
    public boolean onCreate() {
        try {
            db = new org.sqlite.JDBC().connect("jdbc:sqlite::memory:", new Properties());
            try (Statement statement = db.createStatement()) {
                for (String sql : SCHEMA) {
                    statement.execute(sql);
                }
            }
            return true;
        } catch (SQLException e) {
            throw new IllegalStateException("Cannot open the media database", e);
        }
    }

    /**
     * The mime type of one song, video or image (RingtoneManager checks it); null otherwise.
     */
    @Override
    public String getType(Uri uri) {
        // Android's media provider answers collection URIs such as external/video/media with a
        // directory MIME type. This stub gives them none.
        int match = MATCHER.match(uri);
        if (match != AUDIO_ID && match != VIDEO_ID && match != IMAGE_ID) {
            return null;
        }
        try (Cursor cursor = query(uri, new String[]{MediaStore.MediaColumns.MIME_TYPE}, null, null,
                null)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection,
                                     String[] selectionArgs, String sortOrder) {
        Target target = target(uri);
        List<Object> args = new ArrayList<>();
        StringBuilder sql = new StringBuilder("SELECT ")
                .append(projection == null || projection.length == 0
                        ? "*" : String.join(", ", projection))
                .append(" FROM ").append(target.readFrom)
                .append(where(target, selection, selectionArgs, args));
        if (sortOrder != null && !sortOrder.trim().isEmpty()) {
            sql.append(" ORDER BY ").append(sortOrder);
        }
        try (PreparedStatement statement = prepare(sql.toString(), args);
             ResultSet rows = statement.executeQuery()) {
            ResultSetMetaData meta = rows.getMetaData();
            String[] columns = new String[meta.getColumnCount()];
            for (int i = 0; i < columns.length; i++) {
                columns[i] = meta.getColumnLabel(i + 1);
            }
            MatrixCursor cursor = new MatrixCursor(columns);
            while (rows.next()) {
                Object[] row = new Object[columns.length];
                for (int i = 0; i < columns.length; i++) {
                    row[i] = cursorValue(rows.getObject(i + 1));
                }
                cursor.addRow(row);
            }
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
            return cursor;
        } catch (SQLException e) {
            throw new IllegalArgumentException("Bad query on " + uri + ": " + e.getMessage(), e);
        }
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        Target target = writable(uri);
        ContentValues row = values == null ? new ContentValues() : new ContentValues(values);
        if (target.match == MEMBERS) {
            row.put(MediaStore.Audio.Playlists.Members.PLAYLIST_ID,
                    Long.parseLong(target.keyValue));
        }
        if ((target.match == PLAYLISTS || target.match == PLAYLIST_ID)
                && !row.containsKey(MediaStore.Audio.Playlists.DATE_ADDED)) {
            row.put(MediaStore.Audio.Playlists.DATE_ADDED, System.currentTimeMillis() / 1000);
        }
        // Rows hold only the columns given. Android's media provider fills in columns such as
        // bucket_display_name from _data on insert. This stub never does, so rows added without
        // them, like those of VideoTest.addVideo, keep them null.
        List<String> columns = new ArrayList<>(row.keySet());
        List<Object> args = new ArrayList<>();
        boolean replace = target.match == ALBUMART || target.match == ALBUMART_ID;
        StringBuilder sql = new StringBuilder(replace ? "INSERT OR REPLACE INTO " : "INSERT INTO ")
                .append(target.writeTo);
        if (columns.isEmpty()) {
            sql.append(" DEFAULT VALUES");
        } else {
            StringBuilder marks = new StringBuilder();
            for (String column : columns) {
                marks.append(marks.length() == 0 ? "?" : ", ?");
                args.add(row.get(column));
            }
            sql.append(" (").append(String.join(", ", columns)).append(") VALUES (")
                    .append(marks).append(")");
        }
        long rowId;
        try {
            try (PreparedStatement statement = prepare(sql.toString(), args)) {
                statement.executeUpdate();
            }
            try (Statement statement = db.createStatement();
                 ResultSet rows = statement.executeQuery("SELECT last_insert_rowid()")) {
                rows.next();
                rowId = rows.getLong(1);
            }
        } catch (SQLException e) {
            throw new IllegalArgumentException("Bad insert into " + uri + ": " + e.getMessage(), e);
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(target.dirUri, rowId);
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection,
                                   String[] selectionArgs) {
        Target target = writable(uri);
        if (values == null || values.size() == 0) {
            return 0;
        }
        List<Object> args = new ArrayList<>();
        StringBuilder set = new StringBuilder();
        for (String column : values.keySet()) {
            set.append(set.length() == 0 ? "" : ", ").append(column).append(" = ?");
            args.add(values.get(column));
        }
        String sql = "UPDATE " + target.writeTo + " SET " + set
                + where(target, selection, selectionArgs, args);
        return write(uri, sql, args);
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        Target target = writable(uri);
        List<Object> args = new ArrayList<>();
        String sql = "DELETE FROM " + target.writeTo
                + where(target, selection, selectionArgs, args);
        return write(uri, sql, args);
    }

    /**
     * Opens the image stored for an album (content://media/external/audio/albumart/ALBUM_ID)
     * read-only.
     */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Only album art can be opened here. Android's media provider also opens the file behind a
        // song, video or image item URI, which gives FileNotFoundException in this stub.
        Target target = target(uri);
        if (target.match != ALBUMART_ID) {
            throw new FileNotFoundException("No file behind " + uri);
        }
        String path = null;
        synchronized (this) {
            try (PreparedStatement statement =
                         db.prepareStatement("SELECT _data FROM albumart WHERE album_id = ?")) {
                statement.setLong(1, Long.parseLong(target.keyValue));
                try (ResultSet rows = statement.executeQuery()) {
                    if (rows.next()) {
                        path = rows.getString(1);
                    }
                }
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
        }
        if (path == null) {
            throw new FileNotFoundException("No album art for " + uri);
        }
        return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    /**
     * Creates every sample file of samples.tsv (an empty file) under root and inserts its row:
     * songs into audio/media, videos into video/media. Songs get album and artist ids numbered
     * by first appearance; date_added rises from row to row, ending just before now.
     */
    public static void seed(ContentResolver resolver, File root) {
        List<Map<String, String>> samples = readSamples();
        Map<String, Long> albumIds = new HashMap<>();
        Map<String, Long> artistIds = new HashMap<>();
        long dateAdded = System.currentTimeMillis() / 1000 - samples.size();
        for (Map<String, String> sample : samples) {
            File file = new File(root, sample.get("path"));
            createEmptyFile(file);
            String fileName = file.getName();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
            values.put(MediaStore.MediaColumns.DURATION, Long.parseLong(sample.get("duration")));
            values.put(MediaStore.MediaColumns.MIME_TYPE, sample.get("mime_type"));
            values.put(MediaStore.MediaColumns.DATE_ADDED, dateAdded++);
            if ("song".equals(sample.get("kind"))) {
                String album = sample.get("album");
                String artist = sample.get("artist");
                values.put(MediaStore.Audio.AudioColumns.TITLE, sample.get("title"));
                values.put(MediaStore.Audio.AudioColumns.ALBUM, album);
                values.put(MediaStore.Audio.AudioColumns.ARTIST, artist);
                values.put(MediaStore.Audio.AudioColumns.ALBUM_ID, idFor(albumIds, album));
                values.put(MediaStore.Audio.AudioColumns.ARTIST_ID, idFor(artistIds, artist));
                resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            } else {
                String resolution = sample.get("resolution");
                int x = resolution.indexOf('x');
                int dot = fileName.lastIndexOf('.');
                values.put(MediaStore.Video.VideoColumns.TITLE,
                        dot > 0 ? fileName.substring(0, dot) : fileName);
                values.put(MediaStore.Video.VideoColumns.RESOLUTION, resolution);
                values.put(MediaStore.Video.VideoColumns.WIDTH,
                        Integer.parseInt(resolution.substring(0, x)));
                values.put(MediaStore.Video.VideoColumns.HEIGHT,
                        Integer.parseInt(resolution.substring(x + 1)));
                values.put(MediaStore.Video.VideoColumns.BUCKET_DISPLAY_NAME,
                        file.getParentFile().getName());
                resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
            }
        }
    }

    private static Target target(Uri uri) {
        int match = MATCHER.match(uri);
        List<String> segments = uri.getPathSegments();
        String last = segments.isEmpty() ? null : segments.get(segments.size() - 1);
        Uri parent = match == AUDIO_ID || match == PLAYLIST_ID || match == ALBUMART_ID
                || match == VIDEO_ID || match == IMAGE_ID
                ? uri.buildUpon().path(uri.getPath().substring(0, uri.getPath().lastIndexOf('/')))
                        .build()
                : uri;
        switch (match) {
            case AUDIO:
            case AUDIO_ID:
                return new Target(match, "audio", "audio", match == AUDIO_ID ? "_id" : null, last,
                        parent);
            case ALBUMS:
                return new Target(match, "album_info", null, null, null, uri);
            case ARTISTS:
                return new Target(match, "artist_info", null, null, null, uri);
            case PLAYLISTS:
            case PLAYLIST_ID:
                return new Target(match, "playlists", "playlists",
                        match == PLAYLIST_ID ? "_id" : null, last, parent);
            case MEMBERS:
                return new Target(match, "playlist_members", "audio_playlists_map", "playlist_id",
                        segments.get(3), uri);
            case ALBUMART:
            case ALBUMART_ID:
                return new Target(match, "albumart", "albumart",
                        match == ALBUMART_ID ? "album_id" : null, last, parent);
            case VIDEO:
            case VIDEO_ID:
                return new Target(match, "video", "video", match == VIDEO_ID ? "_id" : null, last,
                        parent);
            case IMAGES:
            case IMAGE_ID:
                return new Target(match, "images", "images", match == IMAGE_ID ? "_id" : null,
                        last, parent);
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    private static Target writable(Uri uri) {
        Target target = target(uri);
        if (target.writeTo == null) {
            throw new UnsupportedOperationException("Read-only URI " + uri);
        }
        return target;
    }

    /**
     * Builds " WHERE ..." from the app's selection and the URI's key, adding their values to args
     * in the order of their '?' marks; empty when there is no condition.
     */
    private static String where(Target target, String selection, String[] selectionArgs,
                                List<Object> args) {
        List<String> conditions = new ArrayList<>();
        if (selection != null && !selection.trim().isEmpty()) {
            conditions.add("(" + selection + ")");
            if (selectionArgs != null) {
                for (String arg : selectionArgs) {
                    args.add(arg);
                }
            }
        }
        if (target.keyColumn != null) {
            conditions.add(target.keyColumn + " = ?");
            args.add(Long.parseLong(target.keyValue));
        }
        return conditions.isEmpty() ? "" : " WHERE " + String.join(" AND ", conditions);
    }

    private int write(Uri uri, String sql, List<Object> args) {
        int count;
        try (PreparedStatement statement = prepare(sql, args)) {
            count = statement.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalArgumentException("Bad write to " + uri + ": " + e.getMessage(), e);
        }
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    private PreparedStatement prepare(String sql, List<Object> args) throws SQLException {
        PreparedStatement statement = db.prepareStatement(sql);
        for (int i = 0; i < args.size(); i++) {
            Object value = args.get(i);
            int index = i + 1;
            if (value == null) {
                statement.setNull(index, java.sql.Types.NULL);
            } else if (value instanceof Boolean) {
                statement.setLong(index, (Boolean) value ? 1 : 0);
            } else if (value instanceof Float || value instanceof Double) {
                statement.setDouble(index, ((Number) value).doubleValue());
            } else if (value instanceof Number) {
                statement.setLong(index, ((Number) value).longValue());
            } else if (value instanceof byte[]) {
                statement.setBytes(index, (byte[]) value);
            } else {
                statement.setString(index, value.toString());
            }
        }
        return statement;
    }

    /** Maps a JDBC value to what MatrixCursor holds: Long, Double, String, byte[] or null. */
    private static Object cursorValue(Object value) {
        if (value instanceof Float || value instanceof Double) {
            return ((Number) value).doubleValue();
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return value;
    }

    private static long idFor(Map<String, Long> ids, String name) {
        Long id = ids.get(name);
        if (id == null) {
            id = (long) ids.size() + 1;
            ids.put(name, id);
        }
        return id;
    }

    private static void createEmptyFile(File file) {
        File parent = file.getParentFile();
        try {
            if (!parent.isDirectory() && !parent.mkdirs()) {
                throw new IOException("Cannot create " + parent);
            }
            if (!file.exists() && !file.createNewFile()) {
                throw new IOException("Cannot create " + file);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Reads samples.tsv (beside this class on the class path): one map per line, keyed by the
     * header line. Blank lines and lines starting with '#' are skipped.
     */
    private static List<Map<String, String>> readSamples() {
        List<Map<String, String>> samples = new ArrayList<>();
        InputStream in = MediaStoreStandIn.class.getResourceAsStream("samples.tsv");
        if (in == null) {
            throw new IllegalStateException("samples.tsv is not on the class path");
        }
        try (BufferedReader reader =
                     new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String[] header = null;
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.trim().isEmpty() || line.startsWith("#")) {
                    continue;
                }
                if (header == null) {
                    header = line.split("\t");
                    continue;
                }
                String[] fields = line.split("\t", -1);
                Map<String, String> sample = new HashMap<>();
                for (int i = 0; i < header.length && i < fields.length; i++) {
                    sample.put(header[i], fields[i]);
                }
                samples.add(sample);
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read samples.tsv", e);
        }
        return samples;
    }
}
