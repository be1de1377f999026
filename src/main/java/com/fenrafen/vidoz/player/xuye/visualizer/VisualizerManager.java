/*
 * A lazily created single instance that holds the visualizer view only weakly, so a closed
 * screen's view can be collected; waveforms that arrive with no view attached are dropped, and
 * attach replaces any earlier view.
 */
package com.fenrafen.vidoz.player.xuye.visualizer;

import java.lang.ref.WeakReference;

/**
 * Passes the waveforms that PlaybackService captures to the visualizer view on screen.
 */
public class VisualizerManager {
    private static VisualizerManager instance;

    private WeakReference<VisualizerView> viewRef = new WeakReference<>(null);

    public static VisualizerManager getInstance() {
        if (instance == null) {
            instance = new VisualizerManager();
        }
        return instance;
    }

    public void attach(VisualizerView view) {
        viewRef = new WeakReference<>(view);
    }

    public void update(byte[] waveform) {
        VisualizerView view = viewRef.get();
        if (view != null) {
            view.updateVisualizer(waveform);
        }
    }
}
