/*
 * Holds one artist's id, name and counts, all fixed once constructed.
 */
package com.fenrafen.vidoz.player.xuye.model;

public class Artist {
    private long id;
    private String name;
    private int songCount;
    private int albumCount;

    /**
     * Counts are taken as the caller computed them; nothing is validated here.
     */
    public Artist(long id, String name, int songCount, int albumCount) {
        this.id = id;
        this.name = name;
        this.songCount = songCount;
        this.albumCount = albumCount;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getSongCount() {
        return songCount;
    }
}
