/*
 * Holds one playlist's id, name, song count and add time; only the name can change afterwards.
 */
package com.fenrafen.vidoz.player.xuye.model;

public class Playlist {
    private long id;
    private String name;
    private int songCount;
    private long dateAdded;

    public Playlist(long id, String name, int songCount, long dateAdded) {
        this.id = id;
        this.name = name;
        this.songCount = songCount;
        this.dateAdded = dateAdded;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * A rename updates this object in place while its id stays the same.
     */
    public void setName(String name) {
        this.name = name;
    }

    public int getSongCount() {
        return songCount;
    }
}
