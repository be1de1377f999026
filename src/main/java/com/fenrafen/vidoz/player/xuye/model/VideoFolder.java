/*
 * Pairs a folder's display name with its path; both are fixed once constructed.
 */
package com.fenrafen.vidoz.player.xuye.model;

public class VideoFolder {
    private String name;
    private String path;

    public VideoFolder(String name, String path) {
        this.name = name;
        this.path = path;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }
}
