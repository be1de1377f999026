/*
 * Holds one video's id, name, path, duration and resolution text. Name and path have setters, so a
 * rename or move can update the object, while id, duration and resolution stay as loaded.
 */
package com.fenrafen.vidoz.player.xuye.model;

/**
 * One video of the media store. name is the file name with its extension.
 */
public class VideoItem {
    private long id;
    private String name;
    private String path;
    private long duration;
    /**
     * Kept as ready-made text rather than as separate numbers.
     */
    private String resolution;

    public VideoItem(long id, String name, String path, long duration, String resolution) {
        this.id = id;
        this.name = name;
        this.path = path;
        this.duration = duration;
        this.resolution = resolution;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public long getDuration() {
        return duration;
    }

    public String getResolution() {
        return resolution;
    }
}
