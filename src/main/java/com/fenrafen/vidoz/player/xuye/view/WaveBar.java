/*
 * Draws three bars, each a fifth of the width and separated by gaps of the same size; while
 * playing, every draw moves a frame counter forward and schedules the next draw 120 ms later,
 * which produces the motion.
 */
package com.fenrafen.vidoz.player.xuye.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import com.fenrafen.vidoz.player.xuye.R;

/**
 * Three bars marking the playing song; they move while playing and stand still when paused.
 */
public class WaveBar extends View {
    private final Paint paint = new Paint();
    private boolean playing;
    private int frame;

    public WaveBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(ContextCompat.getColor(context, R.color.colorAccent));
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float barWidth = getWidth() / 5f;
        for (int i = 0; i < 3; i++) {
            // Playing bars reach from 30% to 100% of the height along a sine curve offset by the
            // bar index; at frame 0 the first bar is at 0.3. Paused bars all sit at half height.
            float level = playing ? 0.3f + 0.7f * Math.abs((float) Math.sin(frame * 0.5 + i)) : 0.5f;
            canvas.drawRect(2 * i * barWidth, getHeight() * (1 - level), (2 * i + 1) * barWidth,
                    getHeight(), paint);
        }
        // Once playing is false nothing schedules another draw, so the animation stops after the
        // next redraw.
        if (playing) {
            frame++;
            postInvalidateDelayed(120);
        }
    }
}
