/*
 * Keeps the newest waveform it was given and, once start() has been called, joins the samples into
 * one stroked line, with the first sample at the left edge and the last at the right edge. Samples
 * are read unsigned, so 128 is the vertical middle of the view.
 */
package com.fenrafen.vidoz.player.xuye.visualizer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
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
    private final Path line = new Path();
    private byte[] waveform;
    private boolean started;

    public VisualizerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3f);
        paint.setColor(ContextCompat.getColor(context, R.color.colorAccent));
    }

    public void start() {
        started = true;
        invalidate();
    }

    /**
     * Only the reference is kept, not a copy; postInvalidate asks for a redraw without having to
     * run on the main thread.
     */
    public void updateVisualizer(byte[] bytes) {
        waveform = bytes;
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // At least two samples are needed, because x is divided by length - 1.
        if (!started || waveform == null || waveform.length < 2) {
            return;
        }
        line.reset();
        float middle = getHeight() / 2f;
        for (int i = 0; i < waveform.length; i++) {
            float x = getWidth() * i / (float) (waveform.length - 1);
            // At a height of 200 the middle is 100: byte 0xFF reads as 255, which is 127 above
            // 128, giving 100 + 99.2 = 199.2, while 0 maps to the top at y = 0.
            float y = middle + ((waveform[i] & 0xFF) - 128) * middle / 128;
            if (i == 0) {
                line.moveTo(x, y);
            } else {
                line.lineTo(x, y);
            }
        }
        canvas.drawPath(line, paint);
    }
}
