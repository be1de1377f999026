/*
 * Holds one album's values from construction on, with read access to id, name, artist and song
 * count only.
 */
package com.fenrafen.vidoz.player.xuye.model;

public class Album {
    private long id;
    private String name;
    private String artist;
    private String artPath;
    private int songCount;
    private int year;

    /**
     * Stores each argument as given, with no null or range checks.
     */
    public Album(long id, String name, String artist, String artPath, int songCount, int year) {
        this.id = id;
        this.name = name;
        this.artist = artist;
        this.artPath = artPath;
        this.songCount = songCount;
        this.year = year;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getArtist() {
        return artist;
    }

    public int getSongCount() {
        return songCount;
    }
}
