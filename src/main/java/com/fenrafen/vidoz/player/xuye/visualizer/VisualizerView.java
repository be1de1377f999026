package com.fenrafen.vidoz.player.xuye.visualizer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import com.fenrafen.vidoz.player.xuye.R;

/**
 * Draws the last waveform it got (unsigned 8-bit samples) as a line across its width, once
 * started.
 */
public class VisualizerView extends View {
    private final Paint paint = new Paint();
    private byte[] waveform;
    private float[] points;
    private boolean started;

    public VisualizerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStrokeWidth(3f);
        paint.setColor(ContextCompat.getColor(context, R.color.colorAccent));
    }

    public void start() {
        started = true;
        invalidate();
    }

    public void updateVisualizer(byte[] bytes) {
        waveform = bytes;
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!started || waveform == null || waveform.length < 2) {
            return;
        }
        if (points == null || points.length != (waveform.length - 1) * 4) {
            points = new float[(waveform.length - 1) * 4];
        }
        float middle = getHeight() / 2f;
        for (int i = 0; i < waveform.length - 1; i++) {
            points[i * 4] = getWidth() * i / (float) (waveform.length - 1);
            points[i * 4 + 1] = middle + ((waveform[i] & 0xFF) - 128) * middle / 128;
            points[i * 4 + 2] = getWidth() * (i + 1) / (float) (waveform.length - 1);
            points[i * 4 + 3] = middle + ((waveform[i + 1] & 0xFF) - 128) * middle / 128;
        }
        canvas.drawLines(points, paint);
    }
}
