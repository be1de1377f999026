/*
 * Holds the music playback state in static fields, so every screen and the playback service read
 * and change the same queue, current position, source and mode flags without passing objects
 * between them. Shuffle is kept as a list of queue indexes still to play. It is rebuilt by
 * rebuildShuffle and adjusted for the current song by applyShuffle.
 */
package com.fenrafen.vidoz.player.xuye.f;

import com.fenrafen.vidoz.player.xuye.model.Song;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The play queue and playback state, shared by the screens and PlaybackService.
 * shuffleOrder holds queue indexes still to be played while shuffle is on; the next song in
 * shuffle mode is its first entry.
 */
public class PlaybackQueue {
    public static final List<Song> queue = new ArrayList<>();
    public static final List<Integer> shuffleOrder = new ArrayList<>();

    /**
     * Index in queue of the current song, -1 when there is none.
     */
    public static int currentIndex = -1;
    /**
     * Tracked next to currentIndex. -1 means no song.
     */
    public static long currentSongId = -1;

    /**
     * Where the queue came from: the list type (1 favorites, 2 history, 3 playlist, 4 artist,
     * 5 album, 7 all songs, 8 folder), its id and, for a folder, its path.
     */
    public static int songType = 0;
    public static long songListId = 0;
    public static String folderPath = null;

    public static boolean shuffle = false;
    public static boolean repeatAll = false;
    public static boolean repeatOne = false;

    public static boolean isPlaying = false;
    public static boolean isPaused = false;
    public static boolean playbackStopped = true;
    /**
     * True while a whole list is played through PlaybackService's action_play_shuffle.
     */
    public static boolean isPlaylistMode = false;
    public static boolean restored = false;
    public static boolean useInAppEqualizer = false;

    /**
     * Refills shuffleOrder with every queue index in random order.
     */
    public static void rebuildShuffle() {
        // The list is cleared first, so repeated calls never hold an index twice.
        shuffleOrder.clear();
        for (int i = 0; i < queue.size(); i++) {
            shuffleOrder.add(i);
        }
        // For a queue of 4 songs the list becomes a permutation of 0 to 3, such as [2, 0, 3, 1].
        // An empty queue gives an empty list.
        Collections.shuffle(shuffleOrder);
    }

    /**
     * Follows the shuffle flag: on, the other songs get a new random order; off, the order is
     * dropped and songs play in queue order.
     */
    public static void applyShuffle() {
        if (shuffle) {
            rebuildShuffle();
            // Integer.valueOf makes this remove the value, not the element at that position. With
            // current index 2 and order [2, 0, 3, 1], the result is [0, 3, 1]. With currentIndex
            // -1, nothing is removed.
            shuffleOrder.remove(Integer.valueOf(currentIndex));
        } else {
            shuffleOrder.clear();
        }
    }
}
