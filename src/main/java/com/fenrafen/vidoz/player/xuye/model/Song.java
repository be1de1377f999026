/*
 * Carries one song's store fields and defines its ordering and identity: compareTo reads two
 * shared static settings, so every sort in the process follows whichever values were set last,
 * while equals and hashCode look only at id.
 */
package com.fenrafen.vidoz.player.xuye.model;

/**
 * One song of the media store. Lists are sorted by the static sortBy (0 by title, 1 by date added)
 * and sortOrder (0 ascending, 1 descending), which the loaders set before Collections.sort.
 * Songs are equal when their ids are.
 */
public class Song implements Comparable<Song> {
    /**
     * Shared by every instance and unsynchronized; changing it between two sorts changes the order
     * the second one produces.
     */
    public static int sortBy = 0;
    public static int sortOrder = 0;

    private long id;
    private String title;
    private String album;
    private String artist;
    private String path;
    private long albumId;
    private long artistId;
    private long duration;
    private long dateAdded;

    public Song(long id, String title, String album, String artist, String path, long albumId,
                long artistId, long duration, long dateAdded) {
        this.id = id;
        this.title = title;
        this.album = album;
        this.artist = artist;
        this.path = path;
        this.albumId = albumId;
        this.artistId = artistId;
        this.duration = duration;
        this.dateAdded = dateAdded;
    }

    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getAlbum() {
        return album;
    }

    public String getArtist() {
        return artist;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public long getAlbumId() {
        return albumId;
    }

    public long getDuration() {
        return duration;
    }

    @Override
    public int compareTo(Song other) {
        // Case is ignored, so "abc" and "ABC" compare as 0, and equal dates also give 0.
        int result = sortBy == 0 ? title.compareToIgnoreCase(other.title)
                : Long.compare(dateAdded, other.dateAdded);
        // Descending just negates the result: if titles give -3, the result becomes 3, and a tie
        // stays 0.
        return sortOrder == 0 ? result : -result;
    }

    @Override
    public boolean equals(Object other) {
        // Songs with different titles or paths but the same id are equal, and a null argument
        // gives false.
        return other instanceof Song && ((Song) other).id == id;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(id);
    }
}
